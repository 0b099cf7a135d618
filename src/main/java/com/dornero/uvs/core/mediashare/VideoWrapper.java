/*
 * Drives video capture and encoding. It builds every frame source and encoder up front. start()
 * then uses VideoInfo.getEncoder() to pick one source and one encoder, and starts that encoder on
 * the source with this wrapper passed as the last argument. Encoders draw output buffers from two
 * fixed pools through acquire(), and submit() forwards finished buffers to the StreamCallback,
 * while media and video-update events go to the EncoderListener. The paused flag, and any
 * mirroring info applied before start, are kept in fields and applied to whichever encoder starts
 * next.
 */
package com.dornero.uvs.core.mediashare;

import android.content.Context;
import android.util.Log;

import com.dornero.uvs.core.jar.EntryCallbacks;
import com.dornero.uvs.core.mediashare.buffer.BufferPool;
import com.dornero.uvs.core.mediashare.buffer.BufferPoolManager;
import com.dornero.uvs.core.mediashare.buffer.MediaBuffer;
import com.dornero.uvs.core.mediashare.videoencoder.AvcVideoEncoder;
import com.dornero.uvs.core.mediashare.videoencoder.EncoderListener;
import com.dornero.uvs.core.mediashare.videoencoder.FixedDisplayCapture;
import com.dornero.uvs.core.mediashare.videoencoder.FixedSourceCapture;
import com.dornero.uvs.core.mediashare.videoencoder.ForwardingController;
import com.dornero.uvs.core.mediashare.videoencoder.FrameProcessor;
import com.dornero.uvs.core.mediashare.videoencoder.FramebufferEncoder;
import com.dornero.uvs.core.mediashare.videoencoder.ImageReaderCaptureEncoder;
import com.dornero.uvs.core.mediashare.videoencoder.ImageReaderEncoder;
import com.dornero.uvs.core.mediashare.videoencoder.MediaEvent;
import com.dornero.uvs.core.mediashare.videoencoder.ProjectionCapture;
import com.dornero.uvs.core.mediashare.videoencoder.ScreenshotEncoder;
import com.dornero.uvs.core.mediashare.videoencoder.SimpleCapture;
import com.dornero.uvs.core.mediashare.videoencoder.VideoEncoderChannel;

public class VideoWrapper implements BufferProvider, EncoderListener, FrameProcessor.FrameProcessorListener {

    MediaShare.StreamCallback listener;
    EncoderListener frameListener;

    boolean paused;

    MediaEvent streamEncoder;
    MediaEvent rtpEncoder;
    MediaEvent localEncoder;
    MediaEvent jarEncoder;
    MediaEvent nullEncoder;
    MediaEvent jarStreamEncoder;

    FrameProcessor rawSource;
    FrameProcessor blankSource;
    FrameProcessor defaultSource;
    FrameProcessor filteredSource;
    FrameProcessor fixedSource;

    MediaEvent activeEncoder;
    FrameProcessor activeSource;

    private MirroringInfo pendingInfo;

    private boolean started;

    BufferPoolManager bufferPools;
    private Context context;

    public VideoWrapper(Context context, MediaShare.StreamCallback listener, EncoderListener frameListener) {
        pendingInfo = null;
        started = false;
        paused = false;

        streamEncoder = new ImageReaderEncoder();
        rtpEncoder = new ImageReaderCaptureEncoder();
        jarEncoder = null;
        nullEncoder = new VideoEncoderChannel();
        jarStreamEncoder = null;

        rawSource = new ProjectionCapture();
        blankSource = new SimpleCapture();
        defaultSource = new FixedDisplayCapture();
        filteredSource = new ForwardingController();
        fixedSource = new FixedSourceCapture();

        activeEncoder = null;
        activeSource = null;

        bufferPools = new BufferPoolManager();

        this.context = context;
        this.localEncoder = new AvcVideoEncoder(this.context);

        BufferPool.Builder poolBuilder;
        poolBuilder = new BufferPool.Builder();
        // Both pools are non-growable, with type 1 and priority 100: five 1 MiB buffers and thirty
        // 10 KiB buffers. The pool manager rejects any request above 1 MiB.
        poolBuilder.setType((byte) 1).setPriority(100).setCapacity(1024 * 1024).setCount(5).setGrowable(false);
        this.bufferPools.addPool(poolBuilder.build());

        poolBuilder = new BufferPool.Builder();
        poolBuilder.setType((byte) 1).setPriority(100).setCapacity(10 * 1024).setCount(30).setGrowable(false);
        this.bufferPools.addPool(poolBuilder.build());

        this.listener = listener;
        this.frameListener = frameListener;
    }

    public boolean start(VideoInfo vi) {
        // An inactive VideoInfo starts nothing and returns false. An active one returns true even
        // when encoding was already running and the call changes nothing.
        if (vi.isActive()) {
            startEncoding(vi);

            return true;
        }

        return false;
    }

    public void stop() {
        stopEncoding();
        // Mirroring info saved before start is dropped as well, even when encoding was not
        // running.
        pendingInfo = null;
    }

    public void release() {
        // Only drops references; activeEncoder and activeSource are neither cleared nor stopped
        // here. Once listener and frameListener are null, submit and the event callbacks do
        // nothing.
        listener = null;
        frameListener = null;
        streamEncoder = null;
        rtpEncoder = null;
        localEncoder = null;
        jarEncoder = null;
        nullEncoder = null;
        jarStreamEncoder = null;
        rawSource = null;
        blankSource = null;
        defaultSource = null;
        filteredSource = null;
        fixedSource = null;
    }

    public void setJarSource(EntryCallbacks cb) {
        if (cb != null) {
            // Encoder codes 100 and 105 use these two encoders. Without a non-null callback here
            // they stay null, and selecting those codes leaves activeEncoder null.
            jarEncoder = new FramebufferEncoder(cb);
            jarStreamEncoder = new ScreenshotEncoder(cb);
        }
    }

    public boolean isStarted() {
        return started;
    }

    public void refresh() {
        if (activeEncoder != null) {
            // After forcing an update, the encoder's pause state is set again from the paused
            // flag.
            activeEncoder.forceUpdate();
            if (paused) {
                activeEncoder.pause();
            } else {
                activeEncoder.resume();
            }
        } else {
            Log.e("ms-video-wrapper", "  refresh - null encoder");
        }
    }

    private void selectSource(VideoInfo vi) {
        switch (vi.getEncoder()) {
        case 100:
        case 101:
        case 105:
            activeSource = defaultSource;
            break;
        case 102:
            activeSource = rawSource;
            break;
        case 103:
            FrameProcessor extraSettings = vi.getExtraSettings();
            if (extraSettings != null) {
                // Code 103 puts the VideoInfo's FrameProcessor behind the forwarding source as its
                // delegate. When there is none, it falls back to the blank source.
                activeSource = filteredSource;
                activeSource.setDelegate(extraSettings);
            } else {
                activeSource = blankSource;
            }
            break;
        case 104:
            activeSource = fixedSource;
            break;
        default:
            // Unknown codes throw before activeSource is assigned, so the previously selected
            // source stays in place.
            throw new IllegalArgumentException("invalid video type : " + vi.getEncoder());
        }
        activeSource.setListener(this);
    }

    private void selectEncoder(VideoInfo vi) {
        MediaEvent active;

        switch (vi.getEncoder()) {
        case 100:
            active = jarEncoder;
            break;

        case 101:
            active = streamEncoder;
            // Only codes 101, 102 and 103 register this wrapper as the encoder's listener here.
            active.setListener(this);
            break;

        case 102:
            active = rtpEncoder;
            active.setListener(this);
            break;

        case 103:
            active = localEncoder;
            active.setListener(this);
            break;

        case 104:
            active = nullEncoder;
            break;

        case 105:
            active = jarStreamEncoder;
            break;

        default:
            throw new IllegalArgumentException("invalid video type : " + vi.getEncoder());
        }

        // A different encoder that was active before is stopped before it is replaced; the same
        // instance is left running.
        if (activeEncoder != null && activeEncoder != active) {
            activeEncoder.stop();
        }

        activeEncoder = active;
    }

    private void startEncoding(VideoInfo vi) {
        // Repeated starts are ignored until stopEncoding runs, so applying a new VideoInfo needs a
        // stop first.
        if (isStarted()) {
            return;
        }

        // The source is chosen first because the encoder's start call below receives it. An
        // invalid code throws here, before any encoder changes.
        selectSource(vi);
        selectEncoder(vi);

        activeEncoder.start(activeSource, vi, pendingInfo, this);

        if (paused) {
            activeEncoder.pause();
        } else {
            activeEncoder.resume();
        }

        // Pending info is used once; applyInfo calls made after this go straight to the encoder.
        pendingInfo = null;
        started = true;
    }

    private void stopEncoding() {
        if (!isStarted()) {
            return;
        }

        if (activeEncoder != null) {
            activeEncoder.stop();
            activeEncoder = null;
        }

        started = false;
    }

    /**
     * The flag is stored even when encoding is not running, and startEncoding applies it to the
     * next encoder.
     */
    public void setPaused(boolean mute) {
        paused = mute;

        if (isStarted() && activeEncoder != null) {
            if (paused) {
                activeEncoder.pause();
            } else {
                activeEncoder.resume();
            }
        }
    }

    // Buffer Managing

    @Override
    public MediaBuffer acquire(boolean cancelable) {
        throw new UnsupportedOperationException("do not use");
    }

    @Override
    public MediaBuffer acquire(int capacity, boolean cancelable) {
        // The pool manager picks the smallest pool that fits. For example, 5000 bytes come from
        // the 10 KiB pool, 200000 bytes from the 1 MiB pool, and a request of 0 from the largest
        // pool. An exhausted pool returns null.
        return bufferPools.acquire(capacity, cancelable);
    }

    @Override
    public void submit(MediaBuffer b) {
        // Buffers submitted after release() are not forwarded.
        if (listener != null) {
            listener.sendBuffer(b);
        }
    }

    public void setTracing(boolean enable) {
    }

    public void setActiveState(boolean state) {
        if (activeEncoder != null) {
            activeEncoder.requestUpdate(state);
        }
    }

    public void applyInfo(MirroringInfo mi) {
        if (activeEncoder != null) {
            activeEncoder.setMirrorInfo(mi);
        } else {
            // With no encoder yet, the result of mi.copy() is kept and handed to the next start().
            pendingInfo = mi.copy();
        }
    }
    
    @Override
    public void onMediaEvent(MediaEvent event) {
        if (frameListener != null) {
            frameListener.onMediaEvent(event);
        }
    }
    
    @Override
    public void onVideoUpdate(MediaEvent event, boolean isSkippable) {
        if (frameListener != null) {
            frameListener.onVideoUpdate(event, isSkippable);
        }
    }

    @Override
    public void onProjectionStopped(FrameProcessor p) {
        // Only the source that reported is paused; the encoder keeps running and started stays
        // true.
        p.pause();
    }
}
