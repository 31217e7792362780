/*
 * Wraps a native makeup engine behind a handle. initEngine creates the handle from a picture and
 * records its size. Face detection, face placement and effect calls then pass that handle to
 * native methods. makeupEffect reads material_pack.json from the effect folder and checks its ID
 * against the folder path. It then decodes a first LUT image, each face-part image and a last LUT
 * image, and hands them to the native side in that order, recycling each decoded bitmap right
 * after its native call.
 */
package com.cydelor.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;

import com.cydelor.common.util.CommonUtil;
import com.cydelor.face.FaceInfo;
import com.cydelor.util.f;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import me.everything.webp.WebPDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MakeUpEngine {
    private final static String TAG = MakeUpEngine.class.getSimpleName();

    private static final String MAKEUP_JSON_FILE_NAME = "material_pack.json";
    private static final String MAKEUP_JSON_ID = "ID";
    private static final String MAKEUP_JSON_FIRST_LUT = "FirstLut";
    private static final String MAKEUP_JSON_LAST_LUT = "LastLut";
    private static final String MAKEUP_JSON_FACE_PART = "FacePart";
    private static final String WEBP_SUFFIX = ".webp";
    /**
     * Smallest face-rect side that setFace leaves unchanged; a narrower or shorter side is widened
     * by this amount on each end.
     */
    private static final int FEAT_MIN_DIST = 10;

    /**
     * Native engine handle; 0 means initEngine has not run, which isAvailable reports and the
     * mHandle != 0 checks guard against.
     */
    private long mHandle = 0;
    /**
     * Picture size captured in initEngine; setFace clamps face rects to mWidth-1 and mHeight-1, so
     * these follow the most recent picture passed to initEngine.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    private f mReadHelper;

    /*constructor*/
    public MakeUpEngine(Context context) {
        mReadHelper = new f(context);
    }

    public native long init(Bitmap bitmap);

    public native int detectFace(long handle, Point[] fpRet, Rect faceRect);

    public native int unInit(long handle);

    public native void makeupFirstLut(long handle, Bitmap picBitmap);

    public native void makeupFacePart(long handle, Bitmap picBitmap, FaceEle faceEle);

    public native void makeupLastLut(long handle, Bitmap srcBitmap, Bitmap picBitmap);

    public native void faceBeaty(long handle);

    private static native void setFace(long handle, Rect face, int[] eyesMouthPoint);

    public static native void restorepng(Bitmap bitmap);

    private static native void getOri(long handle, Bitmap bitmap);

    private static native void getDst(long handle, Bitmap bitmap);

    /**
     * Must run before any handle-based call; each call replaces the handle and both size fields.
     */
    public long initEngine(Bitmap picBmp) {
        mHandle = init(picBmp);
        mWidth = picBmp.getWidth();
        mHeight = picBmp.getHeight();
        return mHandle;
    }

    public int detectFacePoint(Point[] fpRet) {
        CommonUtil.a(mHandle != 0);
        // A null rect is passed here, while setFace passes its adjusted face rect to the same
        // native call; faceBeaty runs after detection and before ret is returned.
        int ret = detectFace(mHandle, fpRet, null);
        faceBeaty(mHandle);

        return ret;
    }

    /*是否可用*/
    public boolean isAvailable() {
        return mHandle != 0;
    }

    public void unInit() {
        // mHandle keeps its value after this call, so isAvailable still reports true afterwards.
        unInit(mHandle);
    }

    /**
     * 应用相应的滤镜效果
     * @param shapeMax 应用特效缩放因子
     */
    public Bitmap makeupEffect(String filterpath, int imageWidth, int imageHeight, float shapeMax, Bitmap pic) {
        // The descriptor sits inside filterpath, while the images it names are resolved against
        // filterpath's parent directory (file_path below).
        final String json_file_name = filterpath + File.separator + MAKEUP_JSON_FILE_NAME;
        InputStream is = null;
        Bitmap filter_lut = null;
        Bitmap filter_png = null;

        // True means the decoder could not be told to skip premultiplication, so decoded images go
        // through restorepng afterwards.
        boolean bPremulAlpha = true;
        try {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = -1;

            is = mReadHelper.a(json_file_name);
            // Reads the whole descriptor into memory in 1 KB chunks before parsing it as JSON.
            while ((len = is.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
            String result = new String(outStream.toByteArray());
            JSONObject jsonObj = new JSONObject(result);
            String matchID = jsonObj.optString(MAKEUP_JSON_ID);
            /*检查是否匹配相应的美妆*/
            if (filterpath.trim().contains(matchID.trim())) {
                // Cuts at the last '/', e.g. "a/b/c" gives "a/b"; a path with no '/' makes
                // substring throw, and neither catch below handles that exception.
                String file_path = filterpath.substring(0, filterpath.lastIndexOf("/"));

                BitmapFactory.Options options = new BitmapFactory.Options();
                try {
                    // Asks for unpremultiplied pixels; on platforms without inPremultiplied the
                    // NoSuchFieldError branch leaves bPremulAlpha true, so restorepng is applied
                    // instead.
                    options.inPremultiplied = !bPremulAlpha; // Set/unset premultiplication flag
                    bPremulAlpha = false;
                } catch (NoSuchFieldError e) {
                    Log.e(TAG, "NoSuchFieldError " + e.getMessage());
                    bPremulAlpha = true;
                }
                // Decode at the stored pixel size in ARGB_8888, with no density scaling.
                options.inScaled = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                final String jFirstLut = jsonObj.optString(MAKEUP_JSON_FIRST_LUT);
                if (!TextUtils.isEmpty(jFirstLut.trim())) {
                    if (jFirstLut.endsWith(WEBP_SUFFIX)) {
                        InputStream iFirstLutStream = mReadHelper.a(file_path + File.separator + jFirstLut);
                        // WebP files are decoded by WebPDecoder from a byte array, so options do
                        // not apply to them; isToBytes closes the stream.
                        filter_lut = WebPDecoder.getInstance().decodeWebP(isToBytes(iFirstLutStream));
                    } else {
                        InputStream iFirstLutStream = mReadHelper.a(file_path + File.separator + jFirstLut);
                        filter_lut = BitmapFactory.decodeStream(iFirstLutStream, null, options);
                        iFirstLutStream.close();
                    }
                    if (bPremulAlpha) {
                        restorepng(filter_lut);
                    }
                }

                CommonUtil.a(mHandle != 0);
                // Called even when the pack names no first LUT, in which case filter_lut is null;
                // the bitmap is recycled as soon as native code returns, so it must not be kept
                // past this call.
                makeupFirstLut(mHandle, filter_lut);
                if (filter_lut != null && !filter_lut.isRecycled()) {
                    filter_lut.recycle();
                }
                filter_lut = null;

                JSONArray jFacePartJSONArray = jsonObj.optJSONArray(MAKEUP_JSON_FACE_PART);
                // A missing FacePart array skips the loop. Each entry is parsed with shapeMax as
                // the effect scale, decoded like the LUTs, passed to native code and recycled
                // before the next one.
                for (int index = 0; jFacePartJSONArray != null && index < jFacePartJSONArray.length(); index++) {
                    String faceEleStr = jFacePartJSONArray.optString(index);
                    FaceEle faceEle = FaceEle.createByJson(faceEleStr, shapeMax);

                    String jFaceScImg = faceEle.scImg;
                    if (!TextUtils.isEmpty(jFaceScImg)) {
                        if (jFaceScImg.endsWith(WEBP_SUFFIX)) {
                            InputStream iFaceStream = mReadHelper.a(file_path + File.separator + jFaceScImg);
                            filter_png = WebPDecoder.getInstance().decodeWebP(isToBytes(iFaceStream));
                        } else {
                            InputStream iFaceStream = mReadHelper.a(file_path + File.separator + jFaceScImg);
                            filter_png = BitmapFactory.decodeStream(iFaceStream, null, options);
                            iFaceStream.close();
                        }
                        if (bPremulAlpha) {
                            restorepng(filter_png);
                        }
                    }

                    CommonUtil.a(mHandle != 0);
                    makeupFacePart(mHandle, filter_png, faceEle);
                    if (filter_png != null && !filter_png.isRecycled()) {
                        filter_png.recycle();
                    }
                    // Reset so an entry without scImg passes null instead of the previous, already
                    // recycled bitmap.
                    filter_png = null;
                }

                final String jLastLut = jsonObj.optString(MAKEUP_JSON_LAST_LUT);
                if (!TextUtils.isEmpty(jLastLut.trim())) {
                    if (jLastLut.endsWith(WEBP_SUFFIX)) {
                        InputStream iLastLutStream = mReadHelper.a(file_path + File.separator + jLastLut);
                        filter_lut = WebPDecoder.getInstance().decodeWebP(isToBytes(iLastLutStream));
                    } else {
                        InputStream iLastLutStream = mReadHelper.a(file_path + File.separator + jLastLut);
                        filter_lut = BitmapFactory.decodeStream(iLastLutStream, null, options);
                        iLastLutStream.close();
                    }
                    if (bPremulAlpha) {
                        restorepng(filter_lut);
                    }
                }

                CommonUtil.a(mHandle != 0);
                // The last LUT step is the only one given pic; filter_lut is null here when no
                // LastLut is named.
                makeupLastLut(mHandle, pic, filter_lut);
                if (filter_lut != null && !filter_lut.isRecycled()) {
                    filter_lut.recycle();
                }
            }
            outStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "IOException" + e.getMessage());
        } catch (JSONException ee) {
            ee.printStackTrace();
            Log.e(TAG, "JSONException" + ee.getMessage());
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The same pic object is returned on every path that completes.
        return pic;
    }

    /**
     * Modifies faceInfo.face in place. Requires initEngine, since it clamps to mWidth and
     * mHeight.
     */
    public void setFace(FaceInfo faceInfo) {
        CommonUtil.a(mHandle != 0);

        Rect face = faceInfo.face;
        /*防止出现脸框边长小于FEAT_MIN_DIST的情况;*/
        if (face.width() < FEAT_MIN_DIST) {
            face.left -= FEAT_MIN_DIST;
            face.right += FEAT_MIN_DIST;
        }

        if (face.height() < FEAT_MIN_DIST) {
            face.top -= FEAT_MIN_DIST;
            face.bottom += FEAT_MIN_DIST;
        }
        // Clamping runs after widening, so a rect at an image edge can end up shorter than
        // FEAT_MIN_DIST again.
        face.left = Math.max(face.left, 0);
        face.right = Math.min(face.right, mWidth - 1);
        face.top = Math.max(face.top, 0);
        face.bottom = Math.min(face.bottom, mHeight - 1);

        // Local array sized for 77 points; whatever detectFace writes is discarded, and only the
        // adjusted face rect is passed on by this call.
        Point[] fpRet = new Point[77];

        /*set face*/
        detectFace(mHandle, fpRet, face);
    }

    /**
     * 获取文件imageBuffer
     */
    private byte[] isToBytes(InputStream inputStream) {
        // Reads to end of stream in 16 KB chunks; on a read error it prints the trace and returns
        // the bytes read so far, and the stream is closed in every case.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int length = -1;
        try {
            while ((length = inputStream.read(buffer, 0, buffer.length)) != -1) {
                byteArrayOutputStream.write(buffer, 0, length);
            }
            byteArrayOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return byteArrayOutputStream.toByteArray();
    }

    public void getOriBmp(Bitmap picBmp) {
        // Requires initEngine; the bitmap goes straight to the static native method together with
        // the handle.
        CommonUtil.a(mHandle != 0);
        getOri(mHandle, picBmp);
    }

    public void getDstBmp(Bitmap picBmp) {
        CommonUtil.a(mHandle != 0);
        getDst(mHandle, picBmp);
    }
}
