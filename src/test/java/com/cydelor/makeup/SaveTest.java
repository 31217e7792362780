/*
 * Robolectric tests that open MakeupActivity through EditorHost on a photo in a fresh temporary
 * folder, press its save and back controls, and check the toast, the files written, the media
 * store, the quit dialog, whether the activity finishes and what is sent to the share page.
 * AppConfig is a shared singleton, and its shareEnabled flag decides whether a save opens the
 * share page. Tests that turn the flag on rely on the @After method to turn it off again. Saved
 * photos land in the directory that holds PathUtil.getSavePath(0), which savedFiles lists.
 */
package com.cydelor.makeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;
import android.widget.TextView;

import com.cydelor.base.AppConfig;
import com.cydelor.util.PathUtil;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    /**
     * JUnit gives every test a new, empty root for the photo and deletes it after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void shareOff() {
        // Without this reset, a test that enabled sharing would make the next test's save open the
        // share page instead of only showing a toast.
        AppConfig.getInstance().shareEnabled = false;
    }

    /**
     * File.listFiles returns null when the directory does not exist, so the length checks would
     * then throw a NullPointerException instead of failing an assertion.
     */
    private static File[] savedFiles() {
        return new File(PathUtil.getSavePath(0)).getParentFile().listFiles();
    }

    @Test
    public void savesTheMadeUpPhotoWithItsWatermark() throws Exception {
        MakeupActivity editor = EditorHost.start(EditorHost.photo(folder.getRoot()), false);
        editor.findViewById(R.id.iv_makeup_save).performClick();

        assertEquals(editor.getString(R.string.edit_save_succeed), ShadowToast.getTextOfLatestToast());
        // Exactly one file shows that a single press writes one photo.
        assertEquals(1, savedFiles().length);
        Bitmap saved = BitmapFactory.decodeFile(savedFiles()[0].getPath());
        // A red channel above 190 at (200, 150) is taken as proof the makeup pass ran. Pink at
        // (380, 270), near the bottom-right corner, is taken as proof the first watermark was
        // drawn. Both rely on the picture size EditorHost.photo gives.
        assertTrue("made up", Color.red(saved.getPixel(200, 150)) > 190);
        assertTrue("first watermark is pink", Color.red(saved.getPixel(380, 270)) > 200 && Color.green(saved.getPixel(380, 270)) < 120);
        // The save must also add one entry to the media store; try-with-resources closes the
        // cursor.
        try (Cursor images = editor.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(1, images.getCount());
        }
    }

    @Test
    public void aSaveThatCannotBeWrittenSaysSoAndKeepsTheEdits() throws Exception {
        MakeupActivity editor = EditorHost.start(EditorHost.photo(folder.getRoot()), false);
        // A file stands where the photos' folder goes.
        File dir = new File(PathUtil.getSavePath(0)).getParentFile();
        dir.getParentFile().mkdirs();
        assertTrue(dir.createNewFile());

        editor.findViewById(R.id.iv_makeup_save).performClick();
        assertEquals(editor.getString(R.string.file_save_failed), ShadowToast.getTextOfLatestToast());
        // With sharing on, a second press still must not start the share page, because no photo
        // exists to share; getNextStartedActivityForResult returns null when nothing was started.
        AppConfig.getInstance().shareEnabled = true;
        EditorHost.registerSharePage(editor);
        editor.findViewById(R.id.iv_makeup_save).performClick();
        assertNull(shadowOf(editor).getNextStartedActivityForResult());
        // The edits still count as unsaved after the failed write, so back leaves the activity
        // running.
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
    }

    @Test
    public void backAsksOnlyWhileEditsAreUnsaved() throws Exception {
        MakeupActivity editor = EditorHost.start(EditorHost.photo(folder.getRoot()), false);
        editor.findViewById(R.id.iv_makeup_back).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(editor.getString(R.string.edt_lnl_quitmsg),
                ((TextView) dialog.findViewById(R.id.alter_dialog_main_text)).getText().toString());
        // Cancel closes the dialog and keeps the editor open.
        dialog.findViewById(R.id.back_dialog_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(editor.isFinishing());

        // The system back key takes the same route as the on-screen back button: it shows the quit
        // dialog, and confirming finishes the activity.
        editor.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.back_dialog_confirm).performClick();
        assertTrue(editor.isFinishing());

        // A new editor that has saved successfully finishes at once on back, with no dialog.
        MakeupActivity saved = EditorHost.start(EditorHost.photo(folder.getRoot()), false);
        saved.findViewById(R.id.iv_makeup_save).performClick();
        saved.onBackPressed();
        assertTrue(saved.isFinishing());
    }

    @Test
    public void sharesTheSavedPhotoAndHandsTheResultBack() throws Exception {
        AppConfig.getInstance().shareEnabled = true;
        MakeupActivity editor = EditorHost.start(EditorHost.photo(folder.getRoot()), false);
        ComponentName sharePage = EditorHost.registerSharePage(editor);

        editor.findViewById(R.id.iv_makeup_save).performClick();
        // The share page is started for a result, and its intent carries the saved photo's URI as
        // data.
        ShadowActivity.IntentForResult share = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(sharePage, share.intent.getComponent());
        assertNotNull(share.intent.getData());
        // A second press with no new edits sends the same URI again and writes no second file.
        editor.findViewById(R.id.iv_makeup_save).performClick();
        assertEquals(share.intent.getData(), shadowOf(editor).getNextStartedActivityForResult().intent.getData());
        assertEquals(1, savedFiles().length);

        // Returning RESULT_OK on request code 4354 must finish the editor and pass the
        // shareact_return_type extra on unchanged to its own caller.
        shadowOf(editor).callOnActivityResult(4354, Activity.RESULT_OK, new Intent().putExtra("shareact_return_type", 7));
        assertTrue(editor.isFinishing());
        assertEquals(7, shadowOf(editor).getResultIntent().getIntExtra("shareact_return_type", 0));
    }
}
