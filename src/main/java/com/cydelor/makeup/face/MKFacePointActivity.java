/*
 * Lets the user correct face points. The picture is decoded as the editor decodes it, three
 * markers start on a default face, and confirm maps their centres back to picture pixels.
 * pictureToScreen builds the mapping from the ImageView's matrix and position, and confirm uses
 * its inverse, so both steps must use the same bitmap.
 */
package com.cydelor.makeup.face;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.cydelor.base.BaseActivity;
import com.cydelor.common.util.BitmapUtil;
import com.cydelor.common.util.DeviceUtil;
import com.cydelor.face.FaceInfo;
import com.cydelor.face.FacePointUtil;
import com.cydelor.makeup.R;

/**
 * The user drags markers onto both eyes and the mouth of the editor's picture; confirm returns
 * the face built from them in extra mk_face_info.
 */
public class MKFacePointActivity extends BaseActivity {
    private ImageView photo;
    /** Left eye, right eye, mouth. */
    private View[] markers;
    private Bitmap bitmap;
    /**
     * Set once the markers have their start positions, so later layouts keep the places the user
     * dragged them to.
     */
    private boolean placed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_point);
        // The picture comes from the Intent's data Uri and is mirrored when the extra mirror is
        // true; an unreadable picture closes the screen at once.
        bitmap = loadBitmap(getIntent().getData(), getIntent().getBooleanExtra("mirror", false));
        if (bitmap == null) {
            finish();
            return;
        }
        photo = (ImageView) findViewById(R.id.iv_face_photo);
        photo.setImageBitmap(bitmap);
        markers = new View[]{findViewById(R.id.iv_eye_left), findViewById(R.id.iv_eye_right), findViewById(R.id.iv_mouth)};
        for (View marker : markers) marker.setOnTouchListener(this::dragMarker);
        // The frame lays out the markers after the photo, so its own layout places them.
        ((View) photo.getParent()).addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> placeMarkers());
        findViewById(R.id.btn_face_cancel).setOnClickListener(v -> finish());
        findViewById(R.id.btn_face_confirm).setOnClickListener(v -> confirm());
    }

    /** Decodes the photo as the editor does, so that the coordinates agree. */
    private Bitmap loadBitmap(Uri uri, boolean mirror) {
        // Bounds by tier: 1024 below medium, 1200 on medium devices and 1600 on high ones.
        int maxSize = !DeviceUtil.isMediumDevice() ? 1024 : !DeviceUtil.isHighDevice() ? 1200 : 1600;
        Bitmap decoded = BitmapUtil.decodeBitmap(uri, getApplicationContext(), maxSize, maxSize);
        if (decoded == null) return null;
        Matrix matrix = new Matrix();
        if (mirror) matrix.postScale(-1, 1);
        decoded = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
        // Trims the width to an even number, e.g. 1023 to 1022, and keeps the full height.
        return Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth() / 2 * 2, decoded.getHeight());
    }

    /** Maps picture coordinates to this screen's. */
    private Matrix pictureToScreen() {
        Drawable drawable = photo.getDrawable();
        Matrix matrix = new Matrix(photo.getImageMatrix());
        // Bitmap pixels are first scaled to drawable units, since the drawable's intrinsic size
        // can differ from the bitmap's; the image matrix then takes them to the view's content.
        matrix.preScale((float) drawable.getIntrinsicWidth() / bitmap.getWidth(),
                (float) drawable.getIntrinsicHeight() / bitmap.getHeight());
        // Adds the view's position in its parent and its padding, giving coordinates in the frame
        // where the markers' x and y are measured.
        matrix.postTranslate(photo.getLeft() + photo.getPaddingLeft(), photo.getTop() + photo.getPaddingTop());
        return matrix;
    }

    private void placeMarkers() {
        if (placed) return;
        placed = true;
        // Start positions are the centres of the default face's eye and mouth boxes. Each marker
        // is centred on its point, so its size must already be laid out.
        FaceInfo face = FacePointUtil.createDefaultFace(bitmap.getWidth(), bitmap.getHeight());
        Rect[] parts = {face.eye1, face.eye2, face.mouth};
        Matrix pictureToScreen = pictureToScreen();
        for (int i = 0; i < markers.length; i++) {
            float[] point = {parts[i].exactCenterX(), parts[i].exactCenterY()};
            pictureToScreen.mapPoints(point);
            markers[i].setX(point[0] - markers[i].getWidth() / 2f);
            markers[i].setY(point[1] - markers[i].getHeight() / 2f);
        }
    }

    /** Keeps the dragged marker's centre under the finger. */
    private boolean dragMarker(View marker, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE || event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Event x is relative to the marker: a marker at x 100 and 40 wide, touched at 30,
            // moves to 110, which puts its centre at 130, under the finger.
            marker.setX(marker.getX() + event.getX() - marker.getWidth() / 2f);
            marker.setY(marker.getY() + event.getY() - marker.getHeight() / 2f);
        }
        // Consuming the down event is what lets the marker receive the move and up events.
        return true;
    }

    private void confirm() {
        float[] points = new float[6];
        for (int i = 0; i < markers.length; i++) {
            // Marker centres in frame coordinates, as x,y pairs: left eye, right eye, mouth.
            points[2 * i] = markers[i].getX() + markers[i].getWidth() / 2f;
            points[2 * i + 1] = markers[i].getY() + markers[i].getHeight() / 2f;
        }
        Matrix screenToPicture = new Matrix();
        pictureToScreen().invert(screenToPicture);
        screenToPicture.mapPoints(points);
        // The right-eye marker's point is passed first, then the left-eye one, then the mouth's.
        FaceInfo face = FacePointUtil.createFace(Math.round(points[2]), Math.round(points[3]),
                Math.round(points[0]), Math.round(points[1]), Math.round(points[4]), Math.round(points[5]));
        FacePointUtil.ensureFace(bitmap.getWidth(), bitmap.getHeight(), face);
        setResult(RESULT_OK, new Intent().putExtra("mk_face_info", face));
        finish();
    }
}
