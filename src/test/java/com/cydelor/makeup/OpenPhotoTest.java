/*
 * Checks what the editor does right after opening. The first pack is applied only inside the
 * default face box, the mirror flag flips the picture, and a null or missing photo closes the
 * editor.
 */
package com.cydelor.makeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class OpenPhotoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void appliesTheFirstPackInsideTheFaceBox() throws Exception {
        File photo = EditorHost.photo(folder.getRoot());
        MakeupActivity editor = EditorHost.start(photo, false);
        Bitmap original = BitmapFactory.decodeFile(photo.getPath());
        Bitmap shown = EditorHost.shown(editor);

        int face = shown.getPixel(200, 150);
        assertTrue("rose pack tints the face", Color.red(face) > 190 && Color.green(face) < 80);
        // (300, 30) and (200, 70) lie outside the face box (125,75)-(275,225), to the right and
        // just above it, so they keep the original colour.
        assertEquals(original.getPixel(300, 30), shown.getPixel(300, 30));
        assertEquals(original.getPixel(200, 70), shown.getPixel(200, 70));
        assertFalse(editor.progressDialog.isShowing());
        assertTrue(editor.findViewById(R.id.makeup_btn_compare).isEnabled());
        assertTrue(editor.findViewById(R.id.makeup_seek).isEnabled());
        RecyclerView list = (RecyclerView) editor.findViewById(R.id.rv_makeup);
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(list.getChildAt(0).isSelected());
    }

    @Test
    public void mirrorFlipsThePicture() throws Exception {
        Bitmap shown = EditorHost.shown(EditorHost.start(EditorHost.photo(folder.getRoot()), true));
        // The black band drawn over x 0 to 39 must now sit at the right edge, near x 395, with
        // grey on the left.
        assertTrue(Color.red(shown.getPixel(395, 10)) < 30);
        assertTrue(Color.red(shown.getPixel(5, 10)) > 100);
    }

    @Test
    public void closesWithoutAReadablePhoto() {
        // Both an intent without data and a file that does not exist must finish the activity.
        assertTrue(EditorHost.start(null, false).isFinishing());
        assertTrue(EditorHost.start(new File(folder.getRoot(), "missing.jpg"), false).isFinishing());
    }
}
