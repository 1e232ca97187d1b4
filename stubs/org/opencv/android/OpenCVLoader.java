/*
 * Replacement for OpenCV's Android glue (org.opencv.android), which is not served for the JVM:
 * loads the native library of org.openpnp:opencv instead of the Android one.
 */
package org.opencv.android;

public class OpenCVLoader {
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
