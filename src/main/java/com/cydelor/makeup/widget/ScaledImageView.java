/*
 * Draws the watermark over the ImageView's picture at a size and place set as fractions of the
 * picture's width, and splits taps into watermark taps and picture taps. The same watermarkRect
 * serves the screen, through the image matrix, and drawWatermark on full-size bitmaps, so a saved
 * picture matches what was shown.
 */
package com.cydelor.makeup.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.cydelor.watermark.Watermark;

/**
 * Shows the photo with the watermark at its bottom right, and tells a tap on the watermark from
 * a tap on the photo.
 */
public class ScaledImageView extends ImageView {
    public interface OnViewClickListener {
        void onWatermarkClick(View v);

        void onImageClick(View v);
    }

    /** Watermark width and margin, as parts of the picture's width. */
    private static final float WATERMARK_WIDTH = 0.3f;
    private static final float MARGIN = 0.03f;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap watermark;
    private OnViewClickListener listener;

    public ScaledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWaterMark(Watermark watermark, int index) {
        // The resource is decoded anew on every call, and null removes the watermark.
        this.watermark = watermark == null ? null : BitmapFactory.decodeResource(getResources(), watermark.resId);
        invalidate();
    }

    public void setOnViewClickListener(OnViewClickListener listener) {
        this.listener = listener;
    }

    private RectF watermarkRect(RectF picture) {
        float width = picture.width() * WATERMARK_WIDTH;
        // Height keeps the watermark's aspect: e.g. a picture 1000 wide with a 300x100 watermark
        // gives a 300x100 box 30 in from the right and bottom edges.
        float height = width * watermark.getHeight() / watermark.getWidth();
        float margin = picture.width() * MARGIN;
        return new RectF(picture.right - margin - width, picture.bottom - margin - height,
                picture.right - margin, picture.bottom - margin);
    }

    /** Where the watermark shows in this view; null when there is none. */
    private RectF shownWatermark() {
        Drawable drawable = getDrawable();
        if (watermark == null || drawable == null) return null;
        RectF picture = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // The image matrix maps the drawable's bounds to the view's content area; adding the
        // padding gives view coordinates, the space that touch events and onDraw use.
        getImageMatrix().mapRect(picture);
        picture.offset(getPaddingLeft(), getPaddingTop());
        return watermarkRect(picture);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF rect = shownWatermark();
        if (rect != null) canvas.drawBitmap(watermark, null, rect, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the finger's lift counts, and returning true for every event keeps the up events
        // coming. With no listener set, taps are swallowed.
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            RectF rect = shownWatermark();
            if (rect != null && rect.contains(event.getX(), event.getY())) {
                listener.onWatermarkClick(this);
            } else {
                listener.onImageClick(this);
            }
        }
        return true;
    }

    /** A copy of the picture with the watermark as shown on screen, or the picture itself. */
    public Bitmap drawWatermark(Bitmap bitmap) {
        if (watermark == null || bitmap == null) return bitmap;
        // Draws on a mutable ARGB_8888 copy and leaves the given bitmap untouched.
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        // Uses the bitmap's own size as the picture box, so the watermark keeps its proportions at
        // any resolution.
        RectF rect = watermarkRect(new RectF(0, 0, result.getWidth(), result.getHeight()));
        new Canvas(result).drawBitmap(watermark, null, rect, paint);
        return result;
    }
}
