/*
 * Robolectric test of the watermark picker in MakeupActivity. Taps on the shown image open and
 * close the watermark list. Picking an entry changes what drawWatermark paints in the corner and
 * stores the index in the AppConfig singleton. A new editor on the same photo then paints that
 * stored watermark. tap maps the drawable's bounds through the image matrix, so its touch points
 * follow however the view has scaled the picture.
 */
package com.cydelor.makeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.cydelor.base.AppConfig;
import com.cydelor.makeup.widget.ScaledImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WatermarkTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A tap near the bottom-right corner of the shown picture, where the watermark is. */
    private static void tap(ImageView view, boolean onWatermark) {
        RectF picture = new RectF(view.getDrawable().getBounds());
        view.getImageMatrix().mapRect(picture);
        // Both offsets scale with the picture's width. For a picture shown at 0..400 by 0..300, a
        // watermark tap lands at x = 400 − 20 = 380 and y = 300 − 30 = 270, the same point the
        // pixel checks read.
        float x = onWatermark ? picture.right - picture.width() * 0.05f : picture.centerX();
        float y = onWatermark ? picture.bottom - picture.width() * 0.075f : picture.centerY();
        // A down and an up at the same point make a tap.
        EditorHost.touch(view, MotionEvent.ACTION_DOWN, x, y);
        EditorHost.touch(view, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void aChosenWatermarkShowsIsSavedAndStaysForTheNextLaunch() throws Exception {
        File photo = EditorHost.photo(folder.getRoot());
        MakeupActivity editor = EditorHost.start(photo, false);
        ScaledImageView image = (ScaledImageView) editor.findViewById(R.id.iv_display);
        View list = editor.findViewById(R.id.watermark_list);
        assertEquals(View.GONE, list.getVisibility());
        // This is the first watermark's pixel, recorded before any choice so the later pick can be
        // compared against it.
        int first = image.drawWatermark(EditorHost.shown(editor)).getPixel(380, 270);

        tap(image, true);
        assertEquals(View.VISIBLE, list.getVisibility());
        tap(image, true);
        assertEquals(View.GONE, list.getVisibility());
        tap(image, true);
        // While the list is open, a tap in the middle of the picture also closes it.
        tap(image, false);
        assertEquals(View.GONE, list.getVisibility());

        tap(image, true);
        RecyclerView choices = (RecyclerView) list.findViewById(R.id.rv_watermark);
        // findViewHolderForAdapterPosition returns null for an item not yet laid out, so this
        // relies on the second entry being bound.
        choices.findViewHolderForAdapterPosition(1).itemView.performClick();
        Bitmap saved = image.drawWatermark(EditorHost.shown(editor));
        assertNotEquals(first, saved.getPixel(380, 270));
        // Far from the corner the pixel equals the unwatermarked picture, so a watermark changes
        // only its own area.
        assertEquals(EditorHost.shown(editor).getPixel(300, 30), saved.getPixel(300, 30));
        assertEquals(1, AppConfig.getInstance().getWatermarkIndex());
        list.findViewById(R.id.btn_watermark_hide).performClick();
        assertEquals(View.GONE, list.getVisibility());

        // The new editor reads the index back from AppConfig, so it draws the chosen watermark and
        // not the first one.
        MakeupActivity next = EditorHost.start(photo, false);
        ScaledImageView nextImage = (ScaledImageView) next.findViewById(R.id.iv_display);
        assertEquals(saved.getPixel(380, 270), nextImage.drawWatermark(EditorHost.shown(next)).getPixel(380, 270));
    }
}
