/*
 * Holds one watermark's drawable resource id.
 */
package com.cydelor.watermark;

/** One watermark image, a drawable resource. */
public class Watermark {
    public final int resId;

    public Watermark(int resId) {
        this.resId = resId;
    }
}
