/*
 * Captures frames as RGBA images through an ImageReader and compresses each requested one with
 * native code into a MediaBuffer for a BufferSource. start sizes the reader to the preview
 * rectangle, creates the native compressor from the largest sink resolution and gives the reader's
 * surface to the VideoSink. It also starts a VideoRequestThread, passing this object as its
 * callback. Public requests only set updateRequested, and non-forced ones also notify the
 * callback. onFrame does the capture, reading the latest image only while a request is pending.
 * Public methods are synchronized, so capture and reconfiguration never overlap.
 */
package com.dornero.uvs.core.mediashare.codec;

import android.annotation.TargetApi;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.util.Log;

import com.dornero.uvs.core.SourceScreenManager;
import com.dornero.uvs.core.UVSNatives;
import com.dornero.uvs.core.mediashare.BufferSource;
import com.dornero.uvs.core.mediashare.CaptureConfig;
import com.dornero.uvs.core.mediashare.MirroringShotInfo;
import com.dornero.uvs.core.mediashare.VideoInfo;
import com.dornero.uvs.core.mediashare.buffer.MediaBuffer;
import com.dornero.uvs.core.utils.ImageSize;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ImageReaderVideoEncoder implements VideoEncoder, VideoRequestThread.RequestCallback {
    ImageReader imageReader;

    VideoRequestThread frameTimer;
    VideoSink videoSink;
    BufferSource sink;

    EncoderCallback callback;

    MirroringShotInfo shotInfo = null;
    boolean firstFrame = true;

    AtomicBoolean updateRequested = new AtomicBoolean(false);

    private void closeReader() {
        if (imageReader != null) {
            // Close previously opened image reader 
            imageReader.close();
            imageReader = null;
        }
    }

    private void recreateReader(int w, int h) {
        if (imageReader != null) {
            // Close previously opened image reader 
            imageReader.close();
            imageReader = null;
        }

        // A two-image limit lets acquireLatestImage hold the newest image while older ones are
        // discarded.
        imageReader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2);
    }

    private int getJpegQuality() {
        // Returns 16 while firstFrame is set, otherwise 3; the value is carried in each
        // CaptureConfig.
        return firstFrame ? 16 : 3;
    }

    @Override
    public void setCallback(EncoderCallback callback) {
    	this.callback = callback;
    }

    @Override
    public synchronized void start(VideoSink videoSink, VideoInfo videoInfo, MirroringShotInfo msi, BufferSource sink) {
        // A missing or empty preview rectangle returns without throwing, so the encoder stays in
        // whatever state it had.
        if (msi == null || msi.getPreviewRect().width() <= 0 || msi.getPreviewRect().height() <= 0) {
            Log.e("vejs", "***************************************************");
            Log.e("vejs", " start - invalid mirroring shot rect!!");
            Log.e("vejs", "***************************************************");
            return;
        }

    	shotInfo = msi;
        if (shotInfo == null) {
        	throw new IllegalStateException("msi is not setted!!!!!!!!!!!!!");
        }
        if (videoSink == null) {
        	throw new IllegalStateException("vs is not setted!!!!!!!!!!!!!");
        }
        recreateReader(msi.getPreviewRect().width(), msi.getPreviewRect().height());
        this.videoSink = videoSink;
        this.sink = sink;
        
        /*
         * initialize and start jpeg encoder
         */
        ImageSize maxSize = SourceScreenManager.getInstance().getMaxSinkResolution();
        // The native compressor is sized from the largest sink resolution, not from the preview
        // rectangle.
        UVSNatives.jcreate(maxSize.getWidth(), maxSize.getHeight(), 1);
        
        this.videoSink.setConfig(new CaptureConfig(msi.getPreviewRect().width(), msi.getPreviewRect().height(), msi.getMirrorRotation(), 80, getJpegQuality(), imageReader.getSurface()));

        // The timer is created once per start/stop cycle; a second start without a stop keeps the
        // existing thread.
        if (frameTimer == null) {
        	frameTimer = new VideoRequestThread("test", this);
        	frameTimer.start();
        	frameTimer.sendInit();
        }
        
        // running gates onFrame and decides whether setShotInfo may resize the reader.
        running = true;
    }

    @Override
    public synchronized void stop() {
        if (frameTimer != null) {
            frameTimer.stop();
            frameTimer = null;
        }

        if (videoSink != null) {
            videoSink.stop();
        }
        
        // With the reader gone, updateFrame returns at its null check.
        closeReader();
        running = false;
    }

    @Override
    public synchronized void pause() {
        if (frameTimer != null) {
            frameTimer.sendPause();
        }
        if (videoSink != null) {
            videoSink.pause();
        }
    }

    @Override
    public synchronized void resume() {
        if (frameTimer != null) {
            frameTimer.sendResume();
        }
        if (videoSink != null) {
            videoSink.resume();
        }
        // Marks a frame as wanted so the next onFrame captures one after resuming.
        requestSink(false);
    }

    @Override
    public synchronized void refresh() {
        requestSink(false);
    }

    @Override
    public synchronized void updateFrame(boolean forceUpdate) {
    	requestSink(forceUpdate);
    }

    @Override
    public synchronized void setShotInfo(MirroringShotInfo info) {
        if (!running) {
            Log.e("vejs", "***************************************************");
            Log.e("vejs", "setMirroringShotInfo - video encoder is not running!!");
            Log.e("vejs", "***************************************************");
        }
        // With the same preview, only the id and mirror rectangle used in headers change. A
        // different preview is rejected while running and keeps the old shotInfo; when stopped,
        // the reader is rebuilt and the sink reconfigured.
        if (shotInfo != null && shotInfo.hasSamePreview(info)) {
            shotInfo = info;
        } else {
            if (running) {
                Log.e("vejs", "this encoder cannot be reconfigured in running");
                return;
            } else {
                shotInfo = info;
                recreateReader(shotInfo.getPreviewRect().width(), shotInfo.getPreviewRect().height());
                if (videoSink != null) {
                	videoSink.updateConfig(new CaptureConfig(shotInfo.getPreviewRect().width(), shotInfo.getPreviewRect().height(), shotInfo.getMirrorRotation(), 80, getJpegQuality(), imageReader.getSurface()));
                }
            }
        }
        requestSink(false);
    }
    
    @Override
    public synchronized void onFrame() {
        if (!running) {
            Log.e("vejs", "***************************************************");
            Log.e("vejs", " onUpdateRequested - video encoder is not running!!");
            Log.e("vejs", "***************************************************");
            return;
        }
    	updateFrame();
    }

    private boolean running = false;

    private void requestSink(boolean forceUpdate) {
    	// Set on every call. Only a non-forced request also notifies the callback.
    	updateRequested.set(true);
    	if (forceUpdate == false) {
    		if (callback != null) {
    			callback.onMediaShareNewConnection(this);
    		}
    	}

    	// Only once start has set videoSink.
    	if (videoSink != null) {
    		videoSink.isRunning();
    	}
    }

    private void updateFrame() {
    	if (imageReader == null) {
    		Log.e("vejs", "image reader is null!!");
    		return;
    	}

        // Images rendered while no request is pending are not read or encoded.
        if (!updateRequested.get()) {
            Log.i("vejs", "ignored updateFrame by mUpdateRequest FALSE");
            return;
        }
        Image image = imageReader.acquireLatestImage();

        if (image != null) {
            // Cleared only once an image is acquired, so a request made before the sink renders
            // stays pending until a frame arrives.
            updateRequested.set(false);
            int width = image.getWidth();
            int height = image.getHeight();
            Image.Plane[] planes = image.getPlanes();

            ByteBuffer buffer = planes[0].getBuffer();
            if (buffer == null) {
                Log.e("vejs", "getBuffer() returns null.");
                image.close();
                return;
            }

            // Without a free buffer the frame is dropped, and since the request was already
            // cleared, a new request is needed.
            MediaBuffer mb = sink.acquireBuffer(0, true);
            if (mb == null) {
                image.close();
                Log.e("vejs", " no free MB");
                return;
            }

            // RGBA_8888 uses 4 bytes per pixel, so this turns the byte stride into pixels.
            // Example: 7,680-byte rows give 1,920.
            int row_stride = planes[0].getRowStride() / 4;

            ByteBuffer buf = mb.getBuffer();
            buf.clear();
            mb.getVideoInfo().setFps(shotInfo.getId());
            mb.getVideoInfo().setSize(width, height);
            mb.getVideoInfo().setMirrorRect(shotInfo.getMirrorRect());
            mb.getVideoInfo().setQuality(0);
            mb.getVideoInfo().setNalPriority((byte) 0);
            mb.packVideo();

            // The native code writes after a 4-byte slot that receives the compressed length.
            int dataOffset = buf.position() + 4;// for data length

            int bufferSize = UVSNatives.jcompress(buffer, width, height, row_stride, 80, buf, dataOffset);
            // A negative result is treated as failure, and the MediaBuffer goes back through
            // release.
            if (bufferSize < 0) {
                Log.e("vejs", "UVSNatives.getFramebuffer fails : return " + bufferSize);
                image.close();
                mb.release();
                return;
            }

            // The position is still at the length slot, so putInt fills it. Moving the position
            // past the native output then lets flip set the limit to dataOffset plus bufferSize.
            buf.putInt(bufferSize);
            buf.position(dataOffset + bufferSize);
            buf.flip();

            sink.onMediaShareNewConnection(mb);
            // Closing the image returns it to the reader for the next frame.
            image.close();
        }
    }
}
