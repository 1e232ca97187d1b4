/*
 * Replacement for OpenCV's Android glue (org.opencv.android), which is not served for the JVM:
 * converts between an ARGB_8888 Bitmap and a CV_8UC4 Mat in RGBA channel order.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        // getPixels gives unpremultiplied colours, while OpenCV's bitmapToMat copies ARGB_8888
        // premultiplied by default.
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            rgba[4 * i] = (byte) (pixels[i] >> 16);
            rgba[4 * i + 1] = (byte) (pixels[i] >> 8);
            rgba[4 * i + 2] = (byte) pixels[i];
            rgba[4 * i + 3] = (byte) (pixels[i] >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /** The Mat must be CV_8UC4 and of the bitmap's size. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        // OpenCV's matToBitmap also accepts CV_8UC1 and CV_8UC3 mats, which this stub rejects.
        if (mat.type() != CvType.CV_8UC4 || mat.cols() != bmp.getWidth() || mat.rows() != bmp.getHeight()) {
            throw new IllegalArgumentException("Mat is not CV_8UC4 of the bitmap's size");
        }
        byte[] rgba = new byte[(int) mat.total() * 4];
        mat.get(0, 0, rgba);
        int[] pixels = new int[rgba.length / 4];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (rgba[4 * i + 3] & 0xff) << 24 | (rgba[4 * i] & 0xff) << 16
                    | (rgba[4 * i + 1] & 0xff) << 8 | (rgba[4 * i + 2] & 0xff);
        }
        bmp.setPixels(pixels, 0, mat.cols(), 0, 0, mat.cols(), mat.rows());
    }
}
