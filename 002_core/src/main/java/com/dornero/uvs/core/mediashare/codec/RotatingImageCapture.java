/*
 * Runs the same per-frame path as ImageCapture (region detection, crop update, optional dump and
 * drawing) and inherits all of its setup and teardown, but it maps a locked rotation differently
 * and keeps no frame-rate log.
 */
package com.dornero.uvs.core.mediashare.codec;

import android.annotation.TargetApi;
import android.media.Image;
import android.os.Build;
import android.os.Environment;

import com.dornero.uvs.core.SystemFactory;
import com.dornero.uvs.core.utils.ImageUtil;

/**
 * Image capture that maps a locked rotation differently and keeps no fps log.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RotatingImageCapture extends ImageCapture {   

    /**
     * Holds the parent's lock for the whole frame, so setup and teardown cannot replace the reader
     * or renderer while a frame is being drawn.
     */
    @Override
    public void onFrame() {
        
        synchronized(lock) {           
            if(renderer == null || imageReader == null) {
                return;
            }
            
            Image image = imageReader.acquireLatestImage();

            if (image != null) {
                
                int currentRotation = rotation;
            
                int tempRotation = SystemFactory.getInstance().getRotationDegrees();
    
                boolean flag = updateRegion(image, tempRotation);
    
                if (flag || lastRotation != tempRotation) {
                    renderer.setCropRegion(getCaptureRegion(tempRotation));
                    
                    lastRotation = tempRotation;                
                }
                
                // fixed rotation
                if(rotationLocked) {                
    
                    // Locked mapping: device 270 turns a configured 270 into 90 and a configured
                    // 90 into 270; device 0 or 180 with configured 90 or 270 draws at 0; device 90
                    // has no case, so the configured rotation is kept.
                    switch (tempRotation) {
    
                    case 270:                    
                        if(rotation == 270) {
                            currentRotation = 90;
                        } else if(rotation == 90) {
                            currentRotation = 270;
                        }                        
                        break;
    
                    case 0:
                    case 180:                      
                        if(rotation == 270 || rotation == 90) {
                            currentRotation = 0;
                        }
                        break;
                    }
                }            
                
                // debug
                if (dumpFrames) {
                    // dumpFrames and frameCount are package fields inherited from the parent; the
                    // counter wraps back to 1 on overflow.
                    frameCount++;
                    if (frameCount < 0) {
                        frameCount = 1;
                    }
                    
                    ImageUtil.logImageInfo(image);
    
                    ImageUtil.saveImageAsPng(Environment.getExternalStorageDirectory().getAbsolutePath()
                            + "/capture/mediashare_" + frameCount + ".png", image);
                }
    
                // update image
                renderer.drawImage(image, imageRect.width(), imageRect.height(), captureWidth, captureHeight, currentRotation);
    
                image.close();
            }
        }       
    }
}
