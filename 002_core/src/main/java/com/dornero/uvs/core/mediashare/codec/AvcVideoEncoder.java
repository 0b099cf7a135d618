/*
 * Encodes frames that the VideoSink renders into an H.264 encoder's input surface, and hands each
 * encoded frame to a BufferSource. start reads bitrate, frame rate and GOP from the default shared
 * preferences, configures the encoder at the preview size and gives its input surface to the
 * VideoSink as the capture target. Encoder output reaches listener.onBuffer and is copied into
 * pool buffers from outputQueue. EncodeThread repeatedly calls drainEncoder, which wraps each
 * pooled frame in a MediaBuffer with packed video info, length, frame index and NAL type. After a
 * delivery failure, frames are dropped until a key frame, and the EncoderCallback hears each start
 * and stop.
 */
package com.dornero.uvs.core.mediashare.codec;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodecInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dornero.uvs.carlink.CarLinkManager;
import com.dornero.uvs.core.logging.Logger;
import com.dornero.uvs.core.media.CodecListenerHolder;
import com.dornero.uvs.core.mediashare.BufferSource;
import com.dornero.uvs.core.mediashare.CaptureConfig;
import com.dornero.uvs.core.mediashare.MirroringShotInfo;
import com.dornero.uvs.core.mediashare.VideoInfo;
import com.dornero.uvs.core.mediashare.buffer.MediaBuffer;
import com.dornero.uvs.core.mediashare.vd.avc.AvcCodec;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class AvcVideoEncoder implements VideoEncoder, VideoRequestThread.RequestCallback {
    private EncoderCallback callback;

    private final int frameRate = 25;
    private final int offsetX = 0;
    private final int offsetY = 0;

    VideoRequestThread avChannel;
    Image lastImage;
    ImageReader imageReader;
    com.dornero.uvs.core.media.VideoEncoder avcEncoder;
    BufferSource frameSink;
    VideoSink videoSink;
    MirroringShotInfo shotInfo;

    ComponentName componentName;

    /**
     * Bytes reserved in each MediaBuffer ahead of the payload. They must cover what packVideo
     * writes plus the 9 bytes of length, index and NAL type.
     */
    private final int headerSize = 128;

    /**
     * Pool layout passed to AvcCodec.createBufferPool in start: two 1,000,000-byte, three
     * 200,000-byte and three 50,000-byte buffers.
     */
    private final int largeSize = 1000000;
    private final int mediumSize = 200000;
    private final int smallSize = 50000;
    private final int largeBuffers = 2;
    private final int mediumBuffers = 3;
    private final int smallBuffers = 3;
    private AvcCodec.BufferPool outputQueue = null;
    private int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;

    private int avcGopSize = 1;
    private int avcFrameRate;
    private int avcBitrate;

    /**
     * Once false, drainEncoder drops every frame except key frames until one MediaBuffer is filled
     * successfully.
     */
    private boolean syncOk = true;
    /**
     * frameIndex counts delivered frames and is written into each header. syncCount counts encoder
     * outputs since startAvcEncoder and drives the listener's repeat check.
     */
    private int frameIndex;
    private int syncCount;
    /**
     * While true, listener.onEnd does not count encoder timeouts toward exiting the app.
     */
    private boolean paused = false;
    int repeatCount = 0;

    private Context context;
    private final boolean pendingRestart = false;

    private final boolean dumpFrames = false;
    private FileOutputStream dumpStream = null;
    private final boolean verboseLog = false;
    private final boolean restartOnStall = false;
    private final boolean watchdogEnabled = true;

    private final boolean stopped = false;
    AvcCodec.FpsCounter frameStats = new AvcCodec.FpsCounter();

    AvcCodec.StallWatchdog stallWatchdog = null;

    public AvcVideoEncoder(Context context) {
        this.context = context;
    }

    @Override
    public void setCallback(EncoderCallback callback) {
        this.callback = callback;
    }

    @Override
    public void start(VideoSink videoSink, VideoInfo videoInfo, MirroringShotInfo msi, BufferSource sink) {
        Log.i("veav", "+ start  with " + videoSink + " " + videoInfo);
        shotInfo = msi;

        if (shotInfo == null) {
            throw new IllegalStateException("msi is not setted!!!!!!!!!!!!!");
        }

        // stop runs first, so a repeated start tears down the previous encoder, thread and pool,
        // and reports false to the callback before the new session reports true.
        stop();

        this.videoSink = videoSink;
        this.frameSink = sink;

        // The stop above sets outputQueue to null, so a fresh pool is built here on every start.
        if (outputQueue == null) {
            outputQueue = AvcCodec.createBufferPool(largeSize, largeBuffers,
                    mediumSize, mediumBuffers, smallSize, smallBuffers);
        }

        repeatCount = 0;

        // updateAvcSettings below overwrites this with the avc_fps preference, and that preference
        // value is what configure receives.
        avcFrameRate = videoInfo.getFps();

        paused = false;

        updateAvcSettings();

        startAvcEncoder();

        // stop clears encodeThread, so each start gets a new Thread, since a Thread object cannot
        // be started twice.
        if (encodeThread == null) {
            encodeThread = new EncodeThread();
        }

        encodeThread.start();

        frameStats.start(2000, 1000);

        if (!pendingRestart) {
            notifyCallback(true);
        }

        Log.i("veav", "- start");
    }

    @Override
    public void stop() {
        Log.i("veav", "+ stop ");

        if (avChannel != null) {
            avChannel.stop();
            avChannel = null;
        }

        if (!pendingRestart) {
            notifyCallback(false);
        }

        frameStats.stop();
        // Releasing the encoder makes isEncoderRunning false, so drainEncoder's loop ends after
        // the buffer it is handling.
        stopAvcEncoder();

        if (encodeThread != null) {
            encodeThread.requestStop();
            // The interrupt breaks takeReady out of its wait; requestStop alone would not wake a
            // thread blocked there.
            encodeThread.interrupt();

            try {
                encodeThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            encodeThread = null;
        }

        // The pool is released only after join, so the drain thread is no longer touching its
        // buffers.
        if (outputQueue != null) {
            outputQueue.releaseAll();
            outputQueue = null;
        }
        if (videoSink != null) {
            videoSink.stop();
        }

        Log.i("veav", "- stop");
    }

    @Override
    public void pause() {
        Log.i("veav", "pause +");
        paused = true;

        if (avChannel != null) {
            avChannel.sendPause();
        }

        if (videoSink != null) {
            videoSink.pause();
        }

        Log.i("veav", "pause -");
    }

    @Override
    public void resume() {
        Log.i("veav", "resume +");

        if (avChannel != null) {
            avChannel.sendResume();
        }

        if (videoSink != null) {
            videoSink.resume();
        }

        paused = false;

        Log.i("veav", "resume -");
    }

    @Override
    public void refresh() {
        Log.i("veav", "+ refresh");

        // Rebuilds the encoder with the current shotInfo and preferences, keeping the pool, the
        // drain thread and the sink.
        restartEncoder();

        Log.i("veav", "- refresh");
    }

    @Override
    public void updateFrame(boolean forceUpdate) {
    }

    @Override
    public void setShotInfo(MirroringShotInfo info) {
        // A new preview size appears in frame headers at once, but the encoder is configured with
        // it only on the next startAvcEncoder.
        shotInfo = info;
        if (!shotInfo.hasSamePreview(info)) {
        }
    }

    void updateAvcSettings() {
        // Values are stored as strings, and a non-numeric one makes Integer.parseInt throw
        // NumberFormatException. The defaults give 1,800,000 bits per second, 10 frames per second
        // and GOP 1.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String sbitrate = sharedPref.getString("avc_bitrate", "1800000");
        String sfps = sharedPref.getString("avc_fps", "10");
        String sgop = sharedPref.getString("avc_gop", "1");

        avcBitrate = Integer.parseInt(sbitrate);
        avcFrameRate = Integer.parseInt(sfps);
        avcGopSize = Integer.parseInt(sgop);

        Log.i("veav", String.format("updateAvcSettings [b:%d, f:%d, I:%d] ", avcBitrate,
                avcFrameRate, avcGopSize));
    }

    void restartEncoder() {
        // The callback sees false before teardown and true afterwards, whether or not the new
        // encoder actually started.
        notifyCallback(false);
        stopAvcEncoder();

        startAvcEncoder();
        notifyCallback(true);
    }

    void startAvcEncoder() {
        Log.i("veav", "+ startAvcEncoder ");

        // Does nothing while an encoder exists; stopAvcEncoder must clear it first.
        if (avcEncoder == null) {
            avcEncoder = new com.dornero.uvs.core.media.VideoEncoder();
            Log.i("veav", String.format("startAvcEncoder [w:%d, h:%d, b:%d, f:%d, C:%d, I:%d] ",
                    shotInfo.getPreviewRect().width(), shotInfo.getPreviewRect().height(),
                    avcBitrate, avcFrameRate, colorFormat, avcGopSize));
            avcEncoder.configure(shotInfo.getPreviewRect().width(), shotInfo.getPreviewRect().height(),
                    avcBitrate, avcFrameRate, colorFormat, avcGopSize);

            avcEncoder.prepare();

            // Only when both calls return true is the sink pointed at the input surface and the
            // encoder started. Otherwise avcEncoder stays set but unstarted, and later calls skip
            // this block until stopAvcEncoder.
            if (avcEncoder.setRateControl(3000000, 3000000, 6, 6000000) && avcEncoder.setListener(listener)) {
                videoSink.setConfig(new CaptureConfig(shotInfo.getPreviewRect().width(), shotInfo.getPreviewRect().height(),
                        0, 0, 25, avcEncoder.getInputSurface()));

                onEncoderStarted();

                // The counters are reset before start so that the first output is frame 0, which
                // drainEncoder handles specially, and syncCount begins at 0.
                frameIndex = 0;
                syncCount = 0;
                outputQueue.drainReady();
                // On failure the sink stops rendering into the surface and the encoder is dropped,
                // so the next call configures a new one.
                if (!avcEncoder.start()) {
                    videoSink.stop();
                    avcEncoder.release();
                    avcEncoder = null;
                }
            }
        }
        Log.i("veav", "- startAvcEncoder ");
    }

    void stopAvcEncoder() {
        Log.i("veav", "+ stopAvcEncoder ");
        if (videoSink != null) {
            videoSink.stop();
        }

        if (avcEncoder != null) {
            avcEncoder.release();
            avcEncoder = null;
        }

        onEncoderStopped();
        Log.i("veav", "- stopAvcEncoder ");
    }

    void onEncoderStarted() {
    }

    void onEncoderStopped() {
    }

    void onFrameReady(ByteBuffer buffer) {
    }

    /**
     * Copies limit bytes from the current position of buffer, so callers must have that position
     * at 0. When acquire returns null, the frame is dropped without a log.
     */
    void queueOutput(ByteBuffer buffer) {
        ByteBuffer avcBuffer = outputQueue.acquire(buffer.limit());
        if (avcBuffer != null) {
            buffer.get(avcBuffer.array(), avcBuffer.arrayOffset(), buffer.limit());

            avcBuffer.position(0);
            avcBuffer.limit(buffer.limit());
            if (!outputQueue.offerReady(avcBuffer)) {
                Log.e("veav", "avc: output buffer is full...");
            }
        }
    }

    @Override
    public void onFrame() {
    }

    private boolean isEncoderRunning() {
        com.dornero.uvs.core.media.VideoEncoder encoder = avcEncoder;
        return encoder != null && encoder.isRunning();
    }

    /**
     * EncodeThread passes false, blocking in takeReady for each frame. With true, the loop returns
     * as soon as no ready buffer remains.
     */
    synchronized void drainEncoder(boolean sync) {
        while (isEncoderRunning()) {
            ByteBuffer avcBuffer = null;
            if (sync) {
                avcBuffer = outputQueue.pollReady();
            } else {
                try {
                    avcBuffer = outputQueue.takeReady();
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                    return;
                }
            }

            if (avcBuffer == null) {
                break;
            }

            avcBuffer.position(0);

            byte nalType = AvcCodec.getNalType(avcBuffer);

            // out of sync: drop frames that are not key frames (NAL type 5)
            if (!syncOk && nalType != 5 && frameIndex != 0) {
                Log.i("veav", String.format(
                        "avc: incorrect frame ##[num:%d,type:%d] - sync[%d,%d]",
                        frameIndex, nalType, frameIndex, syncCount));
                // break hands control back to EncodeThread, which calls again; frameIndex does not
                // advance for dropped frames.
                outputQueue.recycle(avcBuffer);
                break;
            }

            {
                MediaBuffer mediaBuffer = frameSink.acquireBuffer(headerSize + avcBuffer.remaining(), false);
                // Example: a 40,000-byte frame needs a MediaBuffer of at least 40,128 bytes.
                if (mediaBuffer == null
                        || mediaBuffer.getBuffer().capacity() < headerSize + avcBuffer.remaining()) {
                    if (frameIndex == 0) {
                        Log.i("veav", String.format(
                                "avc: failed first frame ##[num:%d,type:%d] - sync[%d,%d]",
                                frameIndex, nalType, frameIndex, syncCount));
                        // Frame 0 goes back to the head of the ready queue so the continue below
                        // retries it; later frames are recycled and lost.
                        outputQueue.requeueFirst(avcBuffer);
                    } else {
                        outputQueue.recycle(avcBuffer);
                    }

                    syncOk = false;
                    if (mediaBuffer != null) {
                        Log.e("veav", "avc: requestFrame failed... !("
                                + mediaBuffer.getBuffer().capacity()
                                + ">=" + avcBuffer.remaining()
                                + ")");
                    } else {
                        Log.e("veav", "avc: requestFrame ... (NULL) "
                                + avcBuffer.remaining());
                    }
                    continue;
                } else {
                    syncOk = true;
                }

                int width = shotInfo.getPreviewRect().width();
                int height = shotInfo.getPreviewRect().height();

                ByteBuffer buffer = mediaBuffer.getBuffer();
                buffer.clear();
                mediaBuffer.getVideoInfo().setFps(shotInfo.getId());
                mediaBuffer.getVideoInfo().setSize(width, height);
                mediaBuffer.getVideoInfo().setMirrorRect(shotInfo.getMirrorRect());
                mediaBuffer.getVideoInfo().setQuality(0);
                mediaBuffer.getVideoInfo().setNalPriority((byte) 0);
                // packVideo writes the video info at the buffer start and leaves the position
                // where the frame length goes.
                mediaBuffer.packVideo();

                int dataOffset = buffer.position() + 4; // for data length

                onFrameReady(avcBuffer);

                // Layout after the packed info: a 4-byte payload length, a 4-byte frame index, a
                // 1-byte NAL type, then the payload.
                buffer.putInt(avcBuffer.remaining());
                buffer.putInt(frameIndex);

                // for NAL Type
                buffer.put(nalType);

                buffer.put(avcBuffer);

                // Sets the limit to the end of the payload and the position to 0 for the receiver.
                buffer.flip();

                frameIndex++;

                // The MediaBuffer now belongs to frameSink and is not touched again here.
                frameSink.onMediaShareNewConnection(mediaBuffer);

                frameStats.onFrame();
            }

            // The pool copy goes back to the pool once its bytes are in mediaBuffer.
            outputQueue.recycle(avcBuffer);
        }
    }

    void notifyCallback(boolean ready) {
        if (callback == null) {
            Log.e("veav", "VER IS NOT AVALIABLE!!!!!!!!!!!!!");
        } else {
            callback.onEncoderStateChanged(this, ready);
        }
    }

    LongRefreshTimer longTimer = new LongRefreshTimer();

    /**
     * Restarts the encoder every 7 seconds until interrupted; ShortRefreshTimer does the same
     * every 5 seconds.
     */
    class LongRefreshTimer extends Thread {
        public void run() {
            while (!this.isInterrupted()) {
                try {
                    sleep(7000);

                    restartEncoder();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    ShortRefreshTimer shortTimer = new ShortRefreshTimer();

    class ShortRefreshTimer extends Thread {
        public void run() {
            while (!this.isInterrupted()) {
                try {
                    sleep(5000);

                    restartEncoder();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    AvcCodec.BufferCallback bufferCallback = new AvcCodec.BufferCallback() {

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onStall(ByteBuffer buffer) {
            // Rebinds the sink to the current encoder's input surface; this relies on avcEncoder
            // being set.
            videoSink.stop();
            videoSink.setConfig(new CaptureConfig(shotInfo.getPreviewRect().width(),
                    shotInfo.getPreviewRect().height(), 0, 0, 25, avcEncoder.getInputSurface()));
        }

    };

    CodecListenerHolder.Listener listener = new CodecListenerHolder.Listener() {
        // outputCount and ts drive an output log every 10 seconds. timeout holds the time of the
        // first onEnd since the last output, or -1 if output has arrived since.
        int outputCount = 0;
        long ts = 0;
        long timeout = -1;

        @Override
        public synchronized void onBuffer(ByteBuffer buffer) {
            long now = System.currentTimeMillis();
            timeout = -1;
            outputCount++;
            if (ts == 0) {
                Log.i("veav", "[video_dbg] encoder output - first frame");
                ts = System.currentTimeMillis();

            } else {
                if (now - ts > 10000) {
                    Log.i("veav", String.format("[video_dbg] encoder output - count : %d, elapsed : %d ms", outputCount, (now - ts)));
                    ts = System.currentTimeMillis();
                    outputCount = 0;
                }
            }
            if (syncCount == 1 && repeatCount < 0) {
                // Example: with repeatCount -2 at the second output (syncCount 1), the buffer is
                // queued twice and repeatCount ends at 1. position is reset each time because
                // queueOutput advances it.
                while (repeatCount++ < 0) {
                    buffer.position(0);
                    queueOutput(buffer);
                }
            } else {
                queueOutput(buffer);
            }

            syncCount++;
        }

        @Override
        public void onEnd() {
            if (!paused) {
                Logger.verbose("veav", "onTimeout");
                long now = System.currentTimeMillis();
                // Example: a first onEnd at 0 ms stamps timeout; an onEnd at 5,001 ms with no
                // onBuffer in between exits the app, while any onBuffer resets the count.
                if (timeout < 0) {
                    timeout = now;
                } else if (now - timeout > 5000) {
                    Logger.verbose("veav", "onTimeout: continuously timeout. Exit app!!");
                    CarLinkManager.getInstance().exitApp();
                }
            }
        }
    };

    EncodeThread encodeThread = null;

    /**
     * requestStop sets running, and a true value ends the loop. run resets the flag to false when
     * it begins.
     */
    class EncodeThread extends Thread {
        boolean running = false;

        void requestStop() {
            running = true;
        }

        public void run() {
            running = false;
            // The loop also ends on interrupt or once stop has cleared outputQueue.
            while (!this.isInterrupted() && !running && outputQueue != null) {
                drainEncoder(false);
            }
        }

    }

}
