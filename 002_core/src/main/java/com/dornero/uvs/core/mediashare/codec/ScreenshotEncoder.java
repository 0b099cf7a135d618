/*
 * Captures the screen through a FramebufferSource once per VideoRequestThread tick and hands each
 * captured buffer straight to the BufferSource. There is no pool or request flag, so the tick rate
 * alone sets how often frames go out. start must come before the ticks, because it stores the shot
 * info and buffer source and marks the encoder running. refresh and updateFrame do nothing, and
 * the lock object serializes capture against shot changes.
 */
package com.dornero.uvs.core.mediashare.codec;

import android.util.Log;

import com.dornero.uvs.core.jar.FramebufferSource;
import com.dornero.uvs.core.mediashare.BufferSource;
import com.dornero.uvs.core.mediashare.MirroringShotInfo;
import com.dornero.uvs.core.mediashare.VideoInfo;
import com.dornero.uvs.core.mediashare.buffer.MediaBuffer;

import java.nio.ByteBuffer;

public class ScreenshotEncoder implements VideoEncoder, VideoRequestThread.RequestCallback {
	
	MirroringShotInfo shotInfo = null;
	
	private boolean running = false;
    private Object lock = new Object();
    BufferSource bufferSource;
    private VideoRequestThread requestThread;
    FramebufferSource capturer;

	public ScreenshotEncoder(FramebufferSource fbc)
	{
		this.capturer = fbc;
	}
	
	@Override
	public void setCallback(EncoderCallback cb) {
	}

    @Override
	public synchronized void start(VideoSink vs, VideoInfo videoInfo, MirroringShotInfo msi, BufferSource bs) {
		this.shotInfo = msi;
		if(shotInfo == null) {
	        throw new IllegalStateException("msi is not setted!!!!!!!!!!!!!");
	    }
		// The sink argument is ignored.
		if(vs != null) {
			Log.e("VEScreenshotD", "cannot use vs");
		}
		
		bufferSource = bs;
		// Created once and kept across start calls until stop; startAndWait returns only once the
		// handler exists, which sendInit needs.
		if( requestThread == null ){
            requestThread = new VideoRequestThread("test", this);
            requestThread.startAndWait();
            requestThread.sendInit();
        }
        running = true;
	}

    @Override
	public synchronized void stop() {
        running = false;
        if( requestThread != null ) {
            requestThread.shutdown();
            requestThread = null;
        }
		
	}

    @Override
	public void pause() {
	    if( requestThread != null ) {
            requestThread.sendPause();
        }
	}

    @Override
	public void resume() {
	    if( requestThread != null ) {
            requestThread.sendResume();
        }
	}

    @Override
	public void refresh() {
	}

    @Override
    public void updateFrame(boolean newCaptureStart) {
    }

	@Override
	public void setShotInfo(MirroringShotInfo shotInfo) {
		synchronized (lock) {
			this.shotInfo = shotInfo;
			int w, h;
			int rotation;

			if (shotInfo.isLegacy()) {
				w = shotInfo.getPreviewRect().width();
				h = shotInfo.getPreviewRect().height();
				rotation = shotInfo.getSourceRotation();
			} else {
				w = shotInfo.getMirrorRect().width();
				h = shotInfo.getMirrorRect().height();
				rotation = shotInfo.getSourceRotation();

				// Mirror rotations of 90 or 270 swap the capture size, e.g. a 1920x1080 mirror
				// rect at 90 becomes 1080x1920.
				if (shotInfo.getMirrorRotation() % 180 != 0) {
					int temp = w;
					w = h;
					h = temp;
				}
			}
			capturer.setCaptureInfo(w, h, rotation);
		}
	}
	
	@Override
    public void onFrame() {
	    synchronized (lock) {
            int w, h;
            int rotation;
            int quality = 80;

            MirroringShotInfo shot = this.shotInfo;
            // Non-legacy frames use the mirror rect size as it stands and the mirror rotation.
            if (shot.isLegacy()) {
                w = shot.getPreviewRect().width();
                h = shot.getPreviewRect().height();
                rotation = shot.getSourceRotation();
            } else {
                w = shot.getMirrorRect().width();
                h = shot.getMirrorRect().height();
                rotation = shot.getMirrorRotation();
            }
            
            MediaBuffer mbuf = captureFramebuffer(w, h, quality, rotation, shot.isLegacy());
            // A null result means the encoder is not running, has no capturer or found no free
            // buffer, and the tick is skipped.
            if( mbuf != null ){
                bufferSource.onMediaShareNewConnection(mbuf);
            }
        }
    }

	private MediaBuffer captureFramebuffer(int w, int h, int quality,
			int rotation, boolean legacy){

        // Returns null on any failure; on success the buffer is flipped, ready to read, and handed
        // to the caller.
        MediaBuffer mediaBuffer = null;
	    if(this.running){
	        if(this.capturer == null){
	            Log.e("VEScreenshotD", "captureFramebuffer - fbc is null ");
	        }else{
                mediaBuffer = bufferSource.acquireBuffer(0, true);
                if(mediaBuffer == null){
                    Log.e("VEScreenshotD", "captureFramebuffer - no free MB");
                }else{
                    ByteBuffer destBuffer = mediaBuffer.getBuffer();
                    destBuffer.clear();
                    
                    // Legacy header: two bytes, five shorts ending with width and height, and an
                    // int, 16 bytes in all.
                    if(legacy){ 
                        destBuffer.put((byte)0);
                        destBuffer.put((byte)0);
                        destBuffer.putShort((short)1);
                        destBuffer.putShort((short)0);       
                        destBuffer.putShort((short)0);
                        destBuffer.putShort((short)w);
                        destBuffer.putShort((short)h);
                        destBuffer.putInt(9);
                    }else{
                        VideoInfo videoInfo = mediaBuffer.getVideoInfo();
                        videoInfo.setFps( shotInfo.getId() );
                        videoInfo.setSize(w, h);
                        videoInfo.setCropRect( shotInfo.getMirrorRect() );
                        videoInfo.setRotation( rotation );
                        videoInfo.setFlags( (byte)0 );
                        mediaBuffer.packVideo();
                    }
                    
                    // With the 16-byte legacy header the data starts at 20, and 3000 captured
                    // bytes give a limit of 3020 after flip. The length is written at the current
                    // position, so the capturer must leave the position at the header's end.
                    int idxOffset = destBuffer.position() + 4;// 4 for length
                    int bytes = capturer.getFramebuffer(destBuffer, idxOffset, w, h, quality);
        
                    destBuffer.putInt(bytes);
                    destBuffer.position(bytes + idxOffset);
                    destBuffer.flip();  
	            }
            }
        }
        
        return mediaBuffer;
	}

}
