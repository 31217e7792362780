/*
 * Stand-in for the maker's native makeup engine, which can't be had: a Robolectric shadow
 * (registered in robolectric.properties) that answers MakeUpEngine's native methods in plain
 * Java, no library loaded. It finds no real face: it reports the number of faces in the system
 * property makeup.faces (default 1) and takes FacePointUtil.createDefaultFace's box, or the box
 * that setFace hands in. A pass draws each part image into the face box with the pack strength as
 * its opacity; LUTs, beautifying and alpha restoring do nothing.
 */
package com.cydelor.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.cydelor.face.FacePointUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(MakeUpEngine.class)
public class ShadowMakeUpEngine {
    private static final Map<Long, State> STATES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    private static class State {
        Bitmap original;
        Bitmap pass;
        Bitmap result;
        Rect face;
    }

    @Implementation
    protected long init(Bitmap bitmap) {
        State state = new State();
        state.original = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        long handle = NEXT_HANDLE.getAndIncrement();
        STATES.put(handle, state);
        return handle;
    }

    @Implementation
    protected int detectFace(long handle, Point[] fpRet, Rect faceRect) {
        State state = STATES.get(handle);
        if (faceRect != null) {
            state.face = new Rect(faceRect);
            return 1;
        }
        state.face = FacePointUtil.createDefaultFace(state.original.getWidth(), state.original.getHeight()).face;
        return Integer.getInteger("makeup.faces", 1);
    }

    @Implementation
    protected int unInit(long handle) {
        STATES.remove(handle);
        return 0;
    }

    @Implementation
    protected void makeupFirstLut(long handle, Bitmap lut) {
        State state = STATES.get(handle);
        state.pass = state.original.copy(Bitmap.Config.ARGB_8888, true);
    }

    @Implementation
    protected void makeupFacePart(long handle, Bitmap part, FaceEle faceEle) {
        if (part == null) return;
        State state = STATES.get(handle);
        // The engine reads parts decoded without premultiplied alpha, which Canvas can't draw.
        Bitmap drawable = Bitmap.createBitmap(part.getWidth(), part.getHeight(), Bitmap.Config.ARGB_8888);
        copy(part, drawable);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(Math.round(255 * faceEle.shapeMax));
        new Canvas(state.pass).drawBitmap(drawable, null, state.face, paint);
    }

    @Implementation
    protected void makeupLastLut(long handle, Bitmap picture, Bitmap lut) {
        State state = STATES.get(handle);
        state.result = state.pass;
        copy(state.result, picture);
    }

    @Implementation
    protected void faceBeaty(long handle) {
    }

    @Implementation
    protected static void restorepng(Bitmap bitmap) {
    }

    @Implementation
    protected static void getOri(long handle, Bitmap bitmap) {
        copy(STATES.get(handle).original, bitmap);
    }

    @Implementation
    protected static void getDst(long handle, Bitmap bitmap) {
        State state = STATES.get(handle);
        copy(state.result != null ? state.result : state.original, bitmap);
    }

    private static void copy(Bitmap from, Bitmap to) {
        int width = from.getWidth();
        int height = from.getHeight();
        int[] pixels = new int[width * height];
        from.getPixels(pixels, 0, width, 0, 0, width, height);
        to.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
