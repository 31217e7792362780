/*
 * Covers the path taken when no face is found. makeup.faces set to 0 makes the editor show its
 * no-face dialog, and confirming it starts the face-point screen for a result, which the test then
 * hands back by hand. One test drags both eye markers inward and checks that the narrower box
 * returned is the area that gets tinted. The other cancels and checks that the photo stays
 * unchanged and that the next pack tap asks again.
 */
package com.cydelor.makeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cydelor.face.FaceInfo;
import com.cydelor.makeup.face.MKFacePointActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FacePointTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void facesFound() {
        // Runs after every test, so the zero-faces setting cannot reach other test classes in the
        // same JVM.
        System.clearProperty("makeup.faces");
    }

    /** Opens the editor on a photo where no face is found, and the face-point screen from its dialog. */
    private MKFacePointActivity openFacePoints(MakeupActivity editor) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(editor.getString(R.string.edt_lbl_noface),
                ((TextView) dialog.findViewById(R.id.alter_dialog_main_text)).getText().toString());
        dialog.findViewById(R.id.back_dialog_confirm).performClick();
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        // The editor uses this request code, and the result is handed back under the same code
        // further down.
        assertEquals(4353, started.requestCode);
        // The face-point screen receives the same photo Uri the editor was opened with.
        assertEquals(editor.getIntent().getData(), started.intent.getData());
        return Robolectric.buildActivity(MKFacePointActivity.class, started.intent).setup().get();
    }

    private static void drag(View marker, float dx) {
        // Touch coordinates are relative to the marker, so the move shifts it dx px sideways from
        // where the finger went down.
        EditorHost.touch(marker, MotionEvent.ACTION_DOWN, marker.getWidth() / 2f, marker.getHeight() / 2f);
        EditorHost.touch(marker, MotionEvent.ACTION_MOVE, marker.getWidth() / 2f + dx, marker.getHeight() / 2f);
    }

    @Test
    public void theFaceMarkedByHandGetsThePack() throws Exception {
        System.setProperty("makeup.faces", "0");
        File photo = EditorHost.photo(folder.getRoot());
        MakeupActivity editor = EditorHost.start(photo, false);
        Bitmap original = BitmapFactory.decodeFile(photo.getPath());
        assertEquals(original.getPixel(200, 150), EditorHost.shown(editor).getPixel(200, 150));
        MKFacePointActivity points = openFacePoints(editor);

        // The left eye moves right and the right eye moves left, so the eyes end 20 px closer. The
        // face box derived from them then falls below the default 150 px width.
        drag(points.findViewById(R.id.iv_eye_left), 10);
        drag(points.findViewById(R.id.iv_eye_right), -10);
        points.findViewById(R.id.btn_face_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(points).getResultCode());
        FaceInfo face = shadowOf(points).getResultIntent().getParcelableExtra("mk_face_info");
        assertTrue("eyes moved closer, so a narrower face than the default 150", face.face.width() < 140);
        assertTrue(face.face.contains(face.mouth.centerX(), face.mouth.centerY()));

        // Results are not delivered between activities here, so the result intent is passed to the
        // editor directly.
        shadowOf(editor).callOnActivityResult(4353, Activity.RESULT_OK, shadowOf(points).getResultIntent());
        EditorHost.settle(editor);
        Rect box = face.face;
        assertTrue(Color.red(EditorHost.shown(editor).getPixel(box.centerX(), box.centerY())) > 190);
        // Five pixels left of the box still matches the original, so the pack stays inside the
        // hand-marked face.
        assertEquals(original.getPixel(box.left - 5, box.centerY()), EditorHost.shown(editor).getPixel(box.left - 5, box.centerY()));
    }

    @Test
    public void cancelLeavesThePhotoAsItWas() throws Exception {
        System.setProperty("makeup.faces", "0");
        File photo = EditorHost.photo(folder.getRoot());
        MakeupActivity editor = EditorHost.start(photo, false);
        MKFacePointActivity points = openFacePoints(editor);
        points.findViewById(R.id.btn_face_cancel).performClick();
        assertTrue(points.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(points).getResultCode());

        // With no face applied, compare stays disabled and the centre pixel still equals the
        // decoded file.
        assertFalse(editor.findViewById(R.id.makeup_btn_compare).isEnabled());
        assertEquals(BitmapFactory.decodeFile(photo.getPath()).getPixel(200, 150), EditorHost.shown(editor).getPixel(200, 150));

        ((RecyclerView) editor.findViewById(R.id.rv_makeup)).getChildAt(1).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        openFacePoints(editor);
    }
}
