/*
 * Tests choosing and tuning packs. Tapping another pack reapplies the photo and is remembered at
 * the next launch, and releasing the slider runs a new pass at its strength. A pack on disk
 * holding only a LUT still completes its pass, and holding compare shows the original. The pixel
 * (200, 150) is the centre of the photo's default face box.
 */
package com.cydelor.makeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PickPackTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static RecyclerView list(MakeupActivity editor) {
        return (RecyclerView) editor.findViewById(R.id.rv_makeup);
    }

    @Test
    public void aTappedPackIsAppliedAndKeptForTheNextLaunch() throws Exception {
        File photo = EditorHost.photo(folder.getRoot());
        MakeupActivity editor = EditorHost.start(photo, false);
        int rose = EditorHost.shown(editor).getPixel(200, 150);
        ((SeekBar) editor.findViewById(R.id.makeup_seek)).setProgress(30);

        list(editor).findViewHolderForAdapterPosition(1).itemView.performClick();
        EditorHost.settle(editor);

        int coral = EditorHost.shown(editor).getPixel(200, 150);
        assertNotEquals(rose, coral);
        assertTrue("coral pack tints the face orange", Color.green(coral) > 90 && Color.blue(coral) < 100);
        assertEquals(80, ((SeekBar) editor.findViewById(R.id.makeup_seek)).getProgress());
        assertTrue(list(editor).getChildAt(1).isSelected());

        // A new editor on the same photo starts with the coral pack, giving the same pixel without
        // any tap.
        MakeupActivity next = EditorHost.start(photo, false);
        assertEquals(coral, EditorHost.shown(next).getPixel(200, 150));
        assertTrue(list(next).getChildAt(1).isSelected());
    }

    @Test
    public void releasingTheSliderReappliesAtItsStrength() throws Exception {
        MakeupActivity editor = EditorHost.start(EditorHost.photo(folder.getRoot()), false);
        int strong = Color.red(EditorHost.shown(editor).getPixel(200, 150));
        SeekBar seek = (SeekBar) editor.findViewById(R.id.makeup_seek);

        seek.setProgress(40);
        TextView progress = (TextView) editor.findViewById(R.id.tv_showProgress);
        assertEquals("40%", progress.getText().toString());
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Called directly rather than through a touch. The processing flag must already be set on
        // return, before settle lets the pass run.
        editor.onStopTrackingTouch(seek);
        assertTrue("a tap now waits for this pass", editor.processing);
        EditorHost.settle(editor);

        int weak = Color.red(EditorHost.shown(editor).getPixel(200, 150));
        assertTrue("grey's red is 128, the rose's 233", weak > 140 && weak < strong - 20);
        // The percentage label shown while the slider moved is hidden once the pass ends.
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void aPackOfLutsOnlyIsApplied() throws Exception {
        File photo = EditorHost.photo(folder.getRoot());
        Context app = RuntimeEnvironment.getApplication();
        // Writes an installed pack by hand: a material_pack.json naming only a LUT, plus a lut.png
        // copied from a bundled pack's assets, in the folder the download test checks.
        File pack = new File(app.getFilesDir(), "makeup/Plum_201");
        pack.mkdirs();
        Files.write(new File(pack, "material_pack.json").toPath(), "{\"ID\":\"201\",\"LastLut\":\"Plum_201/lut.png\"}".getBytes());
        try (InputStream lut = app.getAssets().open("makeup/Coral_102/lut.png")) {
            Files.copy(lut, new File(pack, "lut.png").toPath());
        }
        MakeupActivity editor = EditorHost.start(photo, false);

        list(editor).findViewHolderForAdapterPosition(2).itemView.performClick();
        EditorHost.settle(editor);
        // The pass must end and close its progress dialog even for a pack with nothing but a LUT.
        assertFalse(editor.progressDialog.isShowing());
        Bitmap shown = EditorHost.shown(editor);
        // Points inside and beside the face box match, so nothing was drawn on the face.
        assertEquals("the engine stand-in draws no LUT", shown.getPixel(300, 150), shown.getPixel(200, 150));
    }

    @Test
    public void holdingCompareShowsTheOriginal() throws Exception {
        MakeupActivity editor = EditorHost.start(EditorHost.photo(folder.getRoot()), false);
        Bitmap shown = EditorHost.shown(editor);
        int result = shown.getPixel(200, 150);
        View compare = editor.findViewById(R.id.makeup_btn_compare);

        // The bitmap fetched before the touch is read throughout. Holding compare therefore
        // changes that same bitmap's pixels to the original, and releasing restores the result.
        EditorHost.touch(compare, MotionEvent.ACTION_DOWN, 5, 5);
        assertEquals(shown.getPixel(300, 150), shown.getPixel(200, 150));
        EditorHost.touch(compare, MotionEvent.ACTION_UP, 5, 5);
        assertEquals(result, shown.getPixel(200, 150));
    }
}
