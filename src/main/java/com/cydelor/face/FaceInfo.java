/*
 * Carries a face box and its eye and mouth boxes between components as a Parcelable. The four
 * rectangles are written in a fixed order, and the reading constructor repeats that order.
 */
package com.cydelor.face;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

/** A face box with its eyes and mouth, in picture coordinates. */
public class FaceInfo implements Parcelable {
    public Rect face;
    public Rect eye1;
    public Rect eye2;
    public Rect mouth;

    public FaceInfo() {
    }

    private FaceInfo(Parcel in) {
        // Reads in the same order that writeToParcel writes; changing one order without the other
        // swaps the boxes. Typed reads keep a null box null.
        face = in.readTypedObject(Rect.CREATOR);
        eye1 = in.readTypedObject(Rect.CREATOR);
        eye2 = in.readTypedObject(Rect.CREATOR);
        mouth = in.readTypedObject(Rect.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedObject(face, flags);
        dest.writeTypedObject(eye1, flags);
        dest.writeTypedObject(eye2, flags);
        dest.writeTypedObject(mouth, flags);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, hence 0.
        return 0;
    }

    public static final Creator<FaceInfo> CREATOR = new Creator<FaceInfo>() {
        @Override
        public FaceInfo createFromParcel(Parcel in) {
            return new FaceInfo(in);
        }

        @Override
        public FaceInfo[] newArray(int size) {
            return new FaceInfo[size];
        }
    };
}
