/*
 * Captures screen frames through a FramebufferSource on each VideoRequestThread tick, and hands
 * the newest captured buffer to a BufferSource. onFrame writes a header plus the captured image
 * into a MediaBuffer and parks it in a small BufferPool. deliverFrame passes the latest pooled
 * buffer on only while a request flag is set, and updateFrame, refresh and resume raise that flag.
 * start must run first, because it stores the shot info and buffer source that capture reads and
 * it marks the encoder running. The lock object serializes capture, delivery and shot changes
 * between the request thread and callers.
 */
package com.dornero.uvs.core.mediashare.codec;

import android.util.Log;

import com.dornero.uvs.core.jar.FramebufferSource;
import com.dornero.uvs.core.mediashare.BufferSource;
import com.dornero.uvs.core.mediashare.MirroringShotInfo;
import com.dornero.uvs.core.mediashare.VideoInfo;
import com.dornero.uvs.core.mediashare.buffer.MediaBuffer;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

public class FramebufferEncoder implements VideoEncoder, VideoRequestThread.RequestCallback {
	
	MirroringShotInfo shotInfo = null;
	private BufferPool framePool;
	
	private boolean running = false;
    private Object lock = new Object();
    BufferSource bufferSource;
    private VideoRequestThread requestThread;
    FramebufferSource capturer;
    /**
     * Raised by each frame request and cleared only when a buffer is actually delivered, so a
     * request made while the pool is empty is served by the next capture.
     */
    AtomicBoolean frameReady = new AtomicBoolean(false);

	public FramebufferEncoder(FramebufferSource fbc)
	{
		this.framePool = new BufferPool();
		this.capturer = fbc;
	}
	
	@Override
	public void setCallback(EncoderCallback cb) {
	}

	@Override
	public synchronized void start(VideoSink vs, VideoInfo mi, MirroringShotInfo msi, BufferSource bs) {
		this.shotInfo = msi;
		if(shotInfo == null) {
	        throw new IllegalStateException("msi is not setted!!!!!!!!!!!!!");
	    }
		// The sink argument is ignored; frames go only to the BufferSource.
		if(vs != null) {
			Log.e("vess", "cannot use vs");
		}
		
		bufferSource = bs;
		framePool.start();
		// The thread is created once and reused across start calls until stop; startAndWait must
		// return before sendInit so the thread's handler exists.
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
		// Releases every pooled buffer and makes the pool release any later buffer at once instead
		// of keeping it.
		framePool.stop();
		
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
            updateFrame(false);
        }
	}

    @Override
	public void refresh() {
	    updateFrame(false);
	}

    private void deliverFrame() {
        // acquireLatest returns the newest buffer and releases the older ones; if the pool is
        // empty the flag stays set for the next capture.
        if( running && frameReady.get() ){
            MediaBuffer mediaBuffer = framePool.acquireLatest();
            if( mediaBuffer != null ){
                bufferSource.onMediaShareNewConnection(mediaBuffer);
                frameReady.set(false);
            }
        }
    }

    @Override
    public void updateFrame(boolean newCaptureStart) {
        synchronized (lock) {
            frameReady.set(true);
            deliverFrame();
        } 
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

				// A mirror rotation of 90 or 270 swaps the capture size, e.g. a 1920x1080 mirror
				// rect at rotation 90 gives capture info of 1080x1920.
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
            if (shot.isLegacy()) {
                w = shot.getPreviewRect().width();
                h = shot.getPreviewRect().height();
                rotation = shot.getSourceRotation();
            } else {
                w = shot.getMirrorRect().width();
                h = shot.getMirrorRect().height();
                rotation = shot.getMirrorRotation();
            }
            
            captureFramebuffer(w, h, quality, rotation, shot.isLegacy());
            deliverFrame();
        }
    }

	public boolean captureFramebuffer(int w, int h, int quality,
			int rotation, boolean legacy)
	{
        if(!this.running)
            return false;
        
        if(this.capturer == null)
	    {
	        Log.e("vess", "captureFramebuffer - fbc is null ");
	        return false;
	    }
	    
        MediaBuffer mediaBuffer = obtainBuffer();
        if(mediaBuffer == null)
        {
            Log.e("vess", "captureFramebuffer - no free MB");
            return false;
        }
        ByteBuffer destBuffer = mediaBuffer.getBuffer();
        destBuffer.clear();
        
        // The legacy header is two bytes, five shorts ending with width and height, and an int, 16
        // bytes in all; width and height are cast to short, so they must fit in 16 bits.
        if(legacy) 
        {
            destBuffer.put((byte)0);
            destBuffer.put((byte)0);
            destBuffer.putShort((short)1);
            destBuffer.putShort((short)0);       
            destBuffer.putShort((short)0);
            destBuffer.putShort((short)w);
            destBuffer.putShort((short)h);
            destBuffer.putInt(9);
        }
        else
        {
            VideoInfo videoInfo = mediaBuffer.getVideoInfo();
            videoInfo.setFps( shotInfo.getId() );
            videoInfo.setSize(w, h);
            videoInfo.setCropRect( shotInfo.getMirrorRect() );
            videoInfo.setRotation( rotation );
            videoInfo.setFlags( (byte)0 );
            mediaBuffer.packVideo();
        }
        
        // With the legacy header the position is 16, so the data starts at 20; 5000 captured bytes
        // give a length written at 16, a position of 5020 and, after flip, a frame of bytes 0 to
        // 5019. putInt writes at the current position, so the capturer must leave it at the
        // header's end.
        int idxOffset = destBuffer.position() + 4;// 4 for length
        int bytes = capturer.getFramebuffer(destBuffer, idxOffset, w, h, quality);

        destBuffer.putInt(bytes);
        destBuffer.position(bytes + idxOffset);
        destBuffer.flip();  
        // The filled buffer goes into the pool, where deliverFrame picks it up, rather than
        // straight to the buffer source.
        framePool.release(mediaBuffer);
        
        return true;
	}

    private MediaBuffer obtainBuffer() {
        MediaBuffer mediaBuffer = this.framePool.acquire();
        if( mediaBuffer == null ){
            mediaBuffer = bufferSource.acquireBuffer(0, true);
        }
        return mediaBuffer;
    }
	
	/**
	 * Holds captured buffers oldest first. Its flag named stopped is true while the pool keeps
	 * buffers: start sets it and stop clears it. With MAX_BUFFERS at 2, the first two captures
	 * take buffers from the source, and from the third on acquire hands back the oldest pooled
	 * buffer for reuse.
	 */
	static final class BufferPool
	{
		private LinkedList<MediaBuffer> buffers = new LinkedList<MediaBuffer>();
		private boolean stopped = false;
		private final int MAX_BUFFERS = 2; 
		public BufferPool()
		{
		}
		
		public void start()
		{
			stopped = true;
		}
		
		private void recycleAll()
		{
			MediaBuffer buffer = null;
			while(null != (buffer = buffers.pollFirst())){
				buffer.release();
			}
		}

		public synchronized void stop()
		{
			stopped = false;
			recycleAll();
		}
		
		public synchronized void release(MediaBuffer buffer)
		{
			if(!stopped)
			{
				Log.e("vess", "stopped : finish immediately");
				buffer.release();
			}
			else
				buffers.add(buffer);
		}
		
		public synchronized MediaBuffer acquire()
		{
		    if( buffers.size() >= MAX_BUFFERS ){
		        return buffers.pollFirst();
		    }else{
		        return null;
		    }
		}

		public synchronized MediaBuffer acquireLatest() {
		    if( buffers.size() == 0 ){
		        return null;
		    }
			MediaBuffer buffer = buffers.pollLast();
			// clear remaining old data
			recycleAll();
			return buffer;
		}

	}

}
