package com.dornero.uvs.core.capture;

import android.graphics.Bitmap;

/**
 * One screen capture request of the head unit (ScreenCapture/SingleShot), as ScreenCaptureHandler
 * reads it.
 */
public class ScreenCaptureInfo {
    public String requestId;
    public int displayId;
    public boolean fullRegion;
    /**
     * Bitmap.CompressFormat ordinal: 0 JPEG, 1 PNG.
     */
    public int format;
    public int quality;
    public boolean saveOnSource;
    public boolean saveOnSink;

    /**
     * "JPG"/"JPEG" and "PNG" in any case; -1 for any other file type.
     */
    public static int parseFormat(String fileType) {
        if (fileType.equalsIgnoreCase("JPG") || fileType.equalsIgnoreCase("JPEG")) {
            return Bitmap.CompressFormat.JPEG.ordinal();
        }
        if (fileType.equalsIgnoreCase("PNG")) {
            return Bitmap.CompressFormat.PNG.ordinal();
        }
        return -1;
    }

    @Override
    public String toString() {
        return "capture=[id=" + requestId + ",display=" + displayId + ",full=" + fullRegion + ",format=" + format
                + ",quality=" + quality + ",source=" + saveOnSource + ",sink=" + saveOnSink + "]";
    }
}
