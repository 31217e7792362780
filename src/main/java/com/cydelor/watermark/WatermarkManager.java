/*
 * Holds three watermarks built from drawable resources and returns that same shared fixed-size
 * list to every caller.
 */
package com.cydelor.watermark;

import com.cydelor.makeup.R;

import java.util.Arrays;
import java.util.List;

public class WatermarkManager {
    private static final List<Watermark> WATERMARKS = Arrays.asList(new Watermark(R.drawable.watermark_1),
            new Watermark(R.drawable.watermark_2), new Watermark(R.drawable.watermark_3));

    /** The watermarks on offer. */
    public static List<Watermark> getWatermarks() {
        return WATERMARKS;
    }
}
