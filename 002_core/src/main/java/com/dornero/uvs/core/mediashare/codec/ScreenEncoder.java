/*
 * Gives a VideoSink an RGBA ImageReader surface through a CaptureConfig, and on each
 * VideoRequestThread tick compresses the latest rendered image with UVSNatives.jcompress into a
 * MediaBuffer from the BufferSource, behind a header. start sizes the reader and native buffer
 * from the shot's preview rect through configureSize and applyEncoderConfig. setShotInfo rebuilds
 * them through reconfigure when the preview rect or mirror rotation changes. A frame is encoded
 * only after notifyFrame has raised newFrame, and refresh, resume, updateFrame and setShotInfo all
 * call it. stop shuts the thread down and frees the reader, but the native allocation is kept and
 * only grows.
 */
package com.dornero.uvs.core.mediashare.codec;

import android.annotation.TargetApi;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.dornero.uvs.core.SystemFactory;
import com.dornero.uvs.core.UVSNatives;
import com.dornero.uvs.core.mediashare.BufferSource;
import com.dornero.uvs.core.mediashare.CaptureConfig;
import com.dornero.uvs.core.mediashare.MirroringShotInfo;
import com.dornero.uvs.core.mediashare.VideoInfo;
import com.dornero.uvs.core.mediashare.buffer.MediaBuffer;
import com.dornero.uvs.core.utils.ImageUtil;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenEncoder implements VideoEncoder, VideoRequestThread.RequestCallback {

    // control
    private MirroringShotInfo shotInfo = null;
    private EncoderCallback listener;

    // capture configuration
    private boolean preferSixteen = true;
    /**
     * Compression quality passed both to the capture config and to jcompress.
     */
    private int quality = 80;
    /**
     * Size of the ImageReader after any landscape swap in configureSize.
     */
    private int width = 0;
    private int height = 0;
    /**
     * Size sent to the sink in the CaptureConfig; configureSize always sets it equal to width and
     * height.
     */
    private int rotatedWidth = 0;
    private int rotatedHeight = 0;
    private int rotation = 0;
    /**
     * Passed to sink.setPaused; changed only when the device is not in portrait, to true for a
     * shot rotation of 0 or 180.
     */
    private boolean portrait = true;
    
    // native
    private int allocWidth = 0;
    private int allocHeight = 0;
    private int pixelFormat = 1;
    
    /**
     * Raised by notifyFrame and cleared only when an image is actually taken from the reader.
     */
    AtomicBoolean newFrame = new AtomicBoolean(false);
    /**
     * True from applyEncoderConfig until releaseResources; onFrame and encodeLatestFrame do
     * nothing while it is false.
     */
    private boolean running = false;
    
    ImageReader imageReader;
    VideoSink sink;
    BufferSource buffer;
    private VideoRequestThread requestThread;
    
    /**
     * When set, each encoded frame is also written as PNG and JPEG files under external storage,
     * numbered by index, which restarts at 1 if it overflows.
     */
    private boolean save = false;
    private long index;

    @Override
    public void setCallback(EncoderCallback cb) { listener = cb; }

    /**
     * Returns without changes when msi is null or its preview rect is empty. The reader and sink
     * are configured only when the shot differs from the stored one or the encoder is not running.
     */
    @Override
    public synchronized void start(VideoSink vs, VideoInfo mi, MirroringShotInfo msi, BufferSource bs)
    {
        // A valid MirroringShotInfo is required for the vds to work.
        if ( msi == null || 
                msi.getPreviewRect().width() <= 0 || msi.getPreviewRect().height() <= 0 ) {
            Log.e("vejss", "***************************************************");
            Log.e("vejss", " start - invalid mirroring shot rect!!");
            Log.e("vejss", "***************************************************");
            return;
        } else if(msi == null) {
            throw new IllegalStateException("msi is not setted!!!!!!!!!!!!!");
        }
            
        // A sink is required because applyEncoderConfig and reconfigure configure it directly.
        if(vs == null) {
            throw new IllegalStateException("vs is not setted!!!!!!!!!!!!!");
        }
        this.sink = vs;
        this.buffer = bs;
        
        if(!this.isSameShot(msi) || !running)
        {
            this.shotInfo = msi;
            this.configureSize(shotInfo.getPreviewRect().width(), shotInfo.getPreviewRect().height(), shotInfo.getMirrorRotation());
            applyEncoderConfig();
        }
        // The thread survives repeated start calls and is replaced only after stop; it must be
        // started before sendInit so its handler exists.
        if( requestThread == null ){
            requestThread = new VideoRequestThread("test", this);
            requestThread.startAndWait();
            requestThread.sendInit();
        }
    }

    @Override
    public synchronized void stop() {
        if( requestThread != null ) {
            requestThread.shutdown();
            requestThread = null;
        }
        // running goes false here, so the next start reconfigures even for the same shot.
        releaseResources();
    }

    @Override
    public synchronized void pause() {
        if( requestThread != null ) {
            requestThread.sendPause();
        }
        if( sink != null ) {
            sink.pause();
        }
    }

    @Override
    public synchronized void resume() {
        if( requestThread != null ) {
            requestThread.sendResume();
        }
        if( sink != null ){
            sink.resume();
        }
        // Raises the frame flag so the first tick after resuming encodes.
        notifyFrame(false);
    }

    @Override
    public synchronized void refresh() {
        notifyFrame(false);
    }

    @Override
    public synchronized void updateFrame(boolean newCaptureStart) {
        notifyFrame(newCaptureStart);
    }

    @Override
    public synchronized void setShotInfo(MirroringShotInfo shotInfo) {

        if(!running)
        {
            Log.e("vejss", "***************************************************");
            Log.e("vejss", "setMirroringShotInfo - video encoder is not running!!");
            Log.e("vejss", "***************************************************");
        }
        
        // With the same preview and rotation, only the stored shot is replaced, so a new id or
        // mirror rect reaches later headers without touching the reader or sink.
        if( this.shotInfo != null && this.shotInfo.hasSamePreview(shotInfo) 
                && this.shotInfo.getMirrorRotation() == shotInfo.getMirrorRotation()) {
            this.shotInfo = shotInfo;
        } else if(!this.isSameShot(shotInfo)) {
            this.shotInfo = shotInfo;
            this.configureSize(this.shotInfo.getPreviewRect().width(), this.shotInfo.getPreviewRect().height(), this.shotInfo.getMirrorRotation());
            reconfigure();
        } 
        
        // The flag is raised in every case, so the next tick encodes with the new shot.
        notifyFrame(false);
    }

    @Override
    public synchronized void onFrame() {
        if(!running)
        {
            Log.e("vejss", "***************************************************");
            Log.e("vejss", " onUpdateRequested - video encoder is not running!!");
            Log.e("vejss", "***************************************************");
            return;
        } else {
            encodeLatestFrame();
        }
    }
    
    private void applyEncoderConfig()
    {
        // The reader is reused when its size already matches; otherwise it is closed and replaced
        // by one holding up to 2 images.
        if(imageReader != null && (imageReader.getWidth() != width || imageReader.getHeight() != height))
        {
            imageReader.close();
            imageReader = null;
        }
        if(imageReader == null) {
            imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        }
        CaptureConfig config = new CaptureConfig(rotatedWidth, rotatedHeight, rotation, quality, getPixelFormat(), imageReader.getSurface());
        sink.setConfig(config);
        sink.setActive(true);
        sink.setPaused(portrait);
        running = true;
    }

    private void releaseResources() {
        if(sink != null) {
            sink.stop();
        }
        if(imageReader != null)
        {
            imageReader.close();
            imageReader = null;
        }
        width = height = rotatedWidth = rotatedHeight = rotation = 0;
        //Don't release native resources!
        running = false;
    }
    
    private void reconfigure() {
        if(sink != null) {
            // the old image reader is closed only after the sink got the new surface
            ImageReader oldImageReader = null;
            if(imageReader != null && (imageReader.getWidth() != width || imageReader.getHeight() != height)) {
                oldImageReader = imageReader;
                imageReader = null;
            }
            if(imageReader == null) {
                imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
            }
            if(sink != null) {
                // The sink is paused while it takes the new surface, and it gets its paused flag
                // from portrait before it resumes.
                sink.pause();
                CaptureConfig config = new CaptureConfig(rotatedWidth, rotatedHeight, rotation, quality, getPixelFormat(), imageReader.getSurface());
                sink.updateConfig(config);
                sink.setPaused(portrait);
                sink.resume();
            }
            if(oldImageReader != null) oldImageReader.close();
        }
    }
    
    private boolean isRunning() { return running; }
    
    private void configureSize(int _width, int _height, int _rotation)
    {
        this.width = _width;
        this.height = _height;
        
        // In portrait the shot size and rotation pass through. Otherwise, for a 1080x1920 shot,
        // rotation 0 or 180 keeps 1080x1920 with output rotation 270, while 90 or 270 swaps it to
        // 1920x1080 with rotation 0.
        if( SystemFactory.getInstance().isPortrait() ) {
            rotatedWidth = _width;
            rotatedHeight = _height;
            rotation = _rotation;
        } else {
            // shots rotated by 90 or 270 degrees get their dimensions swapped

            if(_rotation != 0 && _rotation != 180)
                portrait = false;
            else
                portrait = true;

            if(portrait) {
                this.width = _width;
                this.height = _height;
                rotatedWidth = _width;
                rotatedHeight = _height;
                rotation = 270;
            }
            else {
                this.width = _height;
                this.height = _width;
                rotatedWidth = _height;
                rotatedHeight = _width;
                rotation = 0;
            }
        }
        
        // Each dimension grows on its own: 1080x1920 followed by 1920x1080 gives 1920x1920, and
        // jcreate runs again whenever either side grows.
        if(allocWidth < rotatedWidth || allocHeight < rotatedHeight)
        {
            allocWidth = allocWidth < rotatedWidth ? rotatedWidth : allocWidth;
            allocHeight = allocHeight < rotatedHeight ? rotatedHeight : allocHeight;
            UVSNatives.jcreate(allocWidth, allocHeight, pixelFormat);
        }
    }
    
    /**
     * Compares only the preview rect and mirror rotation; with no stored shot it never matches.
     */
    private boolean isSameShot(MirroringShotInfo other)
    {
        return shotInfo != null && shotInfo.getPreviewRect().equals(other.getPreviewRect())
            && shotInfo.getMirrorRotation() == other.getMirrorRotation();
    }

    // pixel format code handed to the capture configuration
    private int getPixelFormat() { return this.preferSixteen ? 16 : 3; }
    
    /**
     * With newCaptureStart true only the flag is raised; with false this encoder is also passed to
     * the listener's onMediaShareNewConnection.
     */
    private void notifyFrame(boolean newCaptureStart)
    {
        // Mark the new frame...
        newFrame.set(true);
        if(!newCaptureStart && listener != null)
            listener.onMediaShareNewConnection(this);
        if(sink != null)
            sink.isRunning();
    }
    
    private void encodeLatestFrame()
    {
        if(!isRunning())
        {
            Log.e("vejss", "Encoder is not ready!!");
            return;
        }
        
        if(imageReader == null)
        {
            Log.e("vejss", "image reader is null!!");
            return;
        }
        
        if(newFrame.get() == false)
        {
            return;
        } 
        
        Image image = null;
        // acquireLatestImage skips older queued images; on a null result newFrame stays set, so
        // the next tick tries again.
        image = imageReader.acquireLatestImage();
        if(image == null) {
            return;
        }
        newFrame.set(false);
        
        int w = image.getWidth();
        int h = image.getHeight();
        
        Image.Plane[] planes = image.getPlanes();
        if (planes[0].getBuffer() == null) {
            Log.e("vejss", "getBuffer() returns null.");
            image.close();
            return;
        }
        
        ByteBuffer byteBuffer = planes[0].getBuffer();
        int pixelStride = planes[0].getPixelStride();
        int rowStride = planes[0].getRowStride();
        // Row length in pixels including padding, e.g. a 4352-byte row stride with 4-byte pixels
        // gives 1088 for a 1080-pixel-wide image.
        int scanline = rowStride / pixelStride;
        
        BufferSource bs = buffer;
        // Each exit below closes the image; the reader holds at most 2, and unclosed images would
        // make acquireLatestImage fail.
        MediaBuffer mediaBuffer = bs.acquireBuffer(0, true);
        if(mediaBuffer == null) {
            // media buffer is full
            Log.e("vejss", "buffer is full!!");
            image.close();
            return;
        }
        
        ByteBuffer destBuffer = mediaBuffer.getBuffer();
        destBuffer.clear();
        
        // The legacy header is 16 bytes; the non-legacy VideoInfo always carries rotation 0 here.
        if(shotInfo.isLegacy()) 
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
            videoInfo.setRotation(0);
            videoInfo.setFlags( (byte)0 );
            mediaBuffer.packVideo();
        }
        
        // Four bytes after the header hold the length; with the legacy header the offset is 20,
        // and 5000 compressed bytes give a limit of 5020 after flip.
        int offset = destBuffer.position();
        offset += 4;
        
        int bytes = UVSNatives.jcompress(byteBuffer, w, h, scanline, quality, destBuffer, offset);
        
        // A negative result is a failure, and the media buffer is released rather than delivered.
        if(bytes < 0)
        {
            Log.e("vejss", "UVSNatives.getFramebuffer fails : return " + bytes);
            image.close();
            mediaBuffer.release();
            return;
        }
        
        // data length
        destBuffer.putInt(bytes);
        destBuffer.position(offset + bytes);
        destBuffer.flip();
        
        if(save) {
            index++;
            if(index < 0) index = 1;
            ImageUtil.saveImageAsPng(Environment.getExternalStorageDirectory().getAbsolutePath() + "/capture/encoding_"+index+".png", image);
            ImageUtil.saveJpegBuffer(Environment.getExternalStorageDirectory().getAbsolutePath() + "/capture/encoding_"+index+".jpg", destBuffer, offset, destBuffer.limit());
        }
        // The image is closed only after the optional dump has read it.
        bs.onMediaShareNewConnection(mediaBuffer);

        image.close();
    }


}
