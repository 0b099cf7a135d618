/*
 * Runs the same capture pipeline as ProjectionCapture but with its own onFrame, which has no
 * throughput logging and uses a different mirrored rotation table. Only onFrame is overridden;
 * setup, region measurement, cropping and the rest of the lifecycle are inherited.
 */
package com.dornero.uvs.core.mediashare.videoencoder;

import android.media.Image;
import android.os.Environment;

import com.dornero.uvs.core.SystemFactory;
import com.dornero.uvs.core.utils.ImageUtil;

public class SimpleCapture extends ProjectionCapture {

    /*
        Rendering internal-use
     */

    @Override
    public void onFrame() { // caller thread : handler thread.
        synchronized (lock) {
            if (renderer == null) return;
            if (imageReader == null) return;

            Image image = imageReader.acquireLatestImage();

            if (image != null) {

                int targetRotation = rotation;
                int rotation = SystemFactory.getInstance().getRotationDegrees();

                // The crop is re-sent when a region was just measured or the device rotation
                // differs from the one last applied.
                if (updateRegions(image, rotation) || lastRotation != rotation) { // image changed, so reconfigure it.
                    renderer.setCrop(getRegion(rotation));
                    lastRotation = rotation;
                }

                // Mirrored overrides: device 0 or 180 with configured 90 or 270 draws at 0; device
                // 270 turns configured 270 into 90 and configured 90 into 270. Device 90, and
                // every other pair, keeps the configured rotation.
                if (mirrored) {
                    switch (rotation) {
                        case 0:
                        case 180:
                            if (this.rotation == 270 || this.rotation == 90) {
                                targetRotation = 0;
                            }
                            break;
                        case 270:
                            if (this.rotation == 270) {
                                targetRotation = 90;
                            } else if (this.rotation == 90){
                                targetRotation = 270;
                            }
                            break;
                    }
                }

                if (saveFrames) {
                    frameCount++;

                    if (frameCount < 0) {
                        frameCount = 1;
                    }

                    ImageUtil.logImageInfo(image);
                    ImageUtil.saveImageAsPng(Environment.getExternalStorageDirectory().getAbsolutePath() + "/capture/mediashare_" + frameCount + ".png", image);
                }

                // Uses the stride-based frameRect size that updateRegions sets on the first frame.
                renderer.drawFrame(image, frameRect.width(), frameRect.height(), outWidth, outHeight, targetRotation);
                image.close();
            }
        }
    }
}
