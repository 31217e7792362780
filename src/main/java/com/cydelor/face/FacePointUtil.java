/*
 * Builds FaceInfo rectangles for the face, both eyes and the mouth. They come either from a fixed
 * layout centred in the image or are scaled from two eye points and a mouth point. ensureFace can
 * then intersect all four with the image bounds.
 */
package com.cydelor.face;

import android.graphics.Rect;

public class FacePointUtil {
    public static FaceInfo createDefaultFace(int imgWidth, int imgHeight) {
		FaceInfo faceInfo = new FaceInfo();

		// Centred square of half the shorter side, with integer division truncating each fraction.
		// Example: 400x300 gives faceSize 150, face (125,75,275,225), eyes 45x37 at (140,90) and
		// (215,90), and mouth (162,172,237,209).
		int faceSize = Math.min(imgWidth, imgHeight) / 2;
		int faceLeft = (imgWidth - faceSize) / 2;
		int faceTop = (imgHeight - faceSize) / 2;
		faceInfo.face = new Rect(faceLeft, faceTop, faceLeft + faceSize, faceTop + faceSize);

		int eyeWidth = 6 * faceSize / 20;
		int eyeHeight = 5 * faceSize / 20;
		int eyeX = faceLeft + 2 * faceSize / 20;
		int eyeY = faceTop + 2 * faceSize / 20;
		faceInfo.eye1 = new Rect(eyeX, eyeY, eyeX + eyeWidth, eyeY + eyeHeight);

		eyeX = faceLeft + 12 * faceSize / 20;
		faceInfo.eye2 = new Rect(eyeX, eyeY, eyeX + eyeWidth, eyeY + eyeHeight);

		int mouthWidth = faceSize / 2;
		int mouthHeight = faceSize / 4;
		int mouthX = faceLeft + faceSize / 4;
		int mouthY = faceTop + 13 * faceSize / 20;
		faceInfo.mouth = new Rect(mouthX, mouthY, mouthX + mouthWidth, mouthY + mouthHeight);
		return faceInfo;
	}
	
	public static FaceInfo createFace(int rx, int ry, int lx, int ly, int mx, int my) {
		// After the swap rx >= lx, so eye1 is built from the point whose x is not larger.
		if (rx <= lx) {
			int t1 = rx, t2 = ry;
			rx = lx; ry = ly;
			lx = t1; ly = t2;
		}

		FaceInfo faceInfo = new FaceInfo();

		// eye distance * 2
		final int faceWidth = 2 * (rx - lx);
		final int faceHeight = 2 * (my - ly);
		final int faceLeft = lx - faceWidth / 4;
		// Example: eyes (100,100) and (200,100), mouth (150,180) give faceWidth 200, faceHeight
		// 160, face (50,64,250,224), eye1 (70,80,130,120) and mouth (100,160,200,200). Only ly
		// feeds the height, so ry does not affect the face rect.
		final int faceTop = ly - 9 * (my - ly) / 20;
		faceInfo.face = new Rect(faceLeft, faceTop, faceLeft + faceWidth, faceTop + faceHeight);

		final int eyeWidth = 6 * faceWidth / 20;
		final int eyeHeight = 5 * faceHeight / 20;
		final int mouthWidth = faceWidth / 2;
		final int mouthHeight = faceHeight / 4;

		faceInfo.eye1 = new Rect(lx - eyeWidth / 2, ly - eyeHeight / 2, lx + eyeWidth / 2, ly + eyeHeight / 2);
		faceInfo.eye2 = new Rect(rx - eyeWidth / 2, ry - eyeHeight / 2, rx + eyeWidth / 2, ry + eyeHeight / 2);
		faceInfo.mouth = new Rect(mx - mouthWidth / 2, my - mouthHeight / 2, mx + mouthWidth / 2, my + mouthHeight / 2);

		return faceInfo;
	}

	public static void ensureFace(int imgWidth, int imgHeight, FaceInfo faceInfo) {
		// Bounds stop at imgWidth-1 and imgHeight-1; Rect.intersect leaves a rect unchanged when
		// it does not overlap, and its result is ignored here.
		Rect bounds = new Rect(0, 0, imgWidth - 1, imgHeight - 1);
		faceInfo.face.intersect(bounds);
		faceInfo.eye1.intersect(bounds);
		faceInfo.eye2.intersect(bounds);
		faceInfo.mouth.intersect(bounds);
	}
}
