/*
 * Runs audio capture for media sharing. It picks one capture source and one processing stage from
 * a MultiTrackAudioInfo, starts the stage on that source, and forwards each buffer the stage hands
 * back to the callback. It also serves as the stage's BufferSource, handing out buffers from a
 * fixed pool. start leads to startCapture and stopCapture leads to halt, while release stops
 * capture and drops every reference. The enabled flag is remembered, so a newly started stage
 * picks up the last value given to setEnabled.
 */
package com.dornero.uvs.core.mediashare;

import android.content.Context;
import android.util.Log;

import com.dornero.uvs.core.mediashare.audio.AacEncoderStage;
import com.dornero.uvs.core.mediashare.audio.AdpcmEncoderStage;
import com.dornero.uvs.core.mediashare.audio.AudioProcessor;
import com.dornero.uvs.core.mediashare.audio.AudioRecordSource;
import com.dornero.uvs.core.mediashare.audio.AudioSource;
import com.dornero.uvs.core.mediashare.audio.AudioSourceStage;
import com.dornero.uvs.core.mediashare.audio.AudioStreamController;
import com.dornero.uvs.core.mediashare.audio.NativeAudioRecorder;
import com.dornero.uvs.core.mediashare.audio.SilenceFilterStage;
import com.dornero.uvs.core.mediashare.buffer.BufferPool;
import com.dornero.uvs.core.mediashare.buffer.MediaBuffer;

public class AudioWrapper implements BufferSource {

    BufferPool bufferConfig;
    /**
     * When true, buffers not marked dirty are released instead of being passed to the callback.
     */
    boolean dropWhenDisabled = false;

    Context context;

    /**
     * constructor param.
     */
    AudioControl.BufferCallback callback;

    AudioSource projectionSource;
    AudioSource remoteSubmixSource;
    AudioSource avChannelSource = new AudioRecordSource();
    AudioSource audioHookSource = new AudioSourceStage();

    AudioProcessor normalHandler = new AdpcmEncoderStage();
    AudioProcessor naviHandler = new SilenceFilterStage();
    AudioProcessor mediaHandler = new AacEncoderStage();
    AudioProcessor activeHandler;

    AudioSource activeSource = null;

    boolean enabled = false;

    private boolean running = false;

    public AudioWrapper(AudioControl.BufferCallback callback, Context context) {
        BufferPool.Builder builder = new BufferPool.Builder();

        // Builds a fixed pool of 100 buffers with capacity 8192, type 0 and priority 0, which
        // cannot expand; obtainBuffer draws from it.
        builder.setType((byte) 0)
                .setPriority(0)
                .setCapacity(8192)
                .setCount(100)
                .setExpandable(false);
        bufferConfig = builder.build();
        this.callback = callback;
        this.context = context;

        remoteSubmixSource = new AudioStreamController(context);

    }

    /**
     * Always returns true, even when capture was already running and startCapture did nothing.
     */
    public synchronized boolean start(MultiTrackAudioInfo info) {
        startCapture(info);
        return true;
    }

    public synchronized void stopCapture() {
        halt();
    }


    /**
     * After release the wrapper cannot be restarted, because the sources, stages and callback are
     * all null.
     */
    public synchronized void release() {
        halt();
        if (activeSource != null) {
            activeSource.pause();
            activeSource = null;
        }

        callback = null;

        audioHookSource = null;

        remoteSubmixSource = null;
        avChannelSource = null;
        projectionSource = null;

        normalHandler = null;
        naviHandler = null;
        mediaHandler = null;

    }


    /**
     * Chooses a source only on the first start, and later starts reuse that source even if ai
     * names a different one. It throws for -1, and for AUDIO_HOOK when the native recorder is not
     * supported.
     */
    private boolean resolveSource(MultiTrackAudioInfo ai) {

        if (activeSource == null) {
            int src = ai.getSrc();

            if (src == -1) {
                throw new IllegalArgumentException("No Audio source was specified");
            }
            if (src == AudioUtils.SOURCE_AUDIO_HOOK && !NativeAudioRecorder.isSupported()) {
                throw new IllegalArgumentException(" No Audio source was available");
            }

            if (src == AudioUtils.SOURCE_AUDIO_HOOK) {
                activeSource = audioHookSource;
            } else if (src == AudioUtils.SOURCE_REMOTE_SUBMIX) {
                activeSource = remoteSubmixSource;
            } else if (src == AudioUtils.SOURCE_AVCHANNEL) {
                activeSource = avChannelSource;
            } else if (src == AudioUtils.SOURCE_MEDIA_PROJECTION) {
                activeSource = projectionSource;
            }
        }
        return true;
    }


    private void resolveHandler(MultiTrackAudioInfo ai) {
        final AudioProcessor previous = activeHandler;
        final AudioProcessor candidate;

        // encoder ids are codec id + 100
        switch (ai.getMediaAi().getEncoder()) {
            case 101:
            case 102:
                candidate = normalHandler;
                break;
            case 103:
                candidate = mediaHandler;
                break;
            case 104:
                candidate = naviHandler;
                break;
            default:
                throw new IllegalArgumentException("invalid audio type");
        }

        // Stops the old stage only when a different one is chosen; if the same stage is reused,
        // startCapture restarts it.
        if (previous != null && previous != candidate) {
            previous.stop();
        }

        activeHandler = candidate;
    }


    /**
     * Does nothing and returns false while capture is already running. The order matters: the
     * stage must be chosen before it is started, and the silence settings and enabled state are
     * applied after the start.
     */
    private boolean startCapture(MultiTrackAudioInfo ai) {
        boolean result = false;
        if (!isRunning() && resolveSource(ai)) {
            resolveHandler(ai);

            boolean silenceDetection = !ai.isSilentTransfer();
            int silenceFilterCount = ai.getSilentCount();

            // With silent transfer on, silence detection is off and the filter count is forced to
            // 0; otherwise the silent count from ai is used.
            if (!silenceDetection) {
                silenceFilterCount = 0;
            }

            running = true;

            activeHandler.start(activeSource, ai, this);
            activeHandler.setSilenceDetection(silenceDetection, silenceFilterCount);
            // Reapplies the stored enabled value, so the fresh stage is paused or resumed to match
            // the last setEnabled call.
            setEnabled(enabled);

            result = true;
        }
        return result;
    }


    private void halt() {
        if (isRunning()) {
            activeHandler.stop();
            running = false;
        }
    }


    /**
     * Stores the flag even when no stage is active, so that startCapture can apply it later.
     */
    public synchronized void setEnabled(boolean enabled) {
        Log.i("ms-audio-wrapper", "setEnabled - " + enabled);
        this.enabled = enabled;
        if (activeHandler != null) {
            if (enabled) {
                activeHandler.resume();
            } else {
                activeHandler.pause();
            }
            activeHandler.setEnabled(enabled);
        }
    }


    public synchronized void setDropWhenDisabled(boolean drop) {
        this.dropWhenDisabled = drop;
    }


    /**
     * Needs a stage chosen by an earlier start; before that, activeHandler is null.
     */
    public synchronized void resetHandler() {
        activeHandler.pause();
        activeHandler.resume();
    }


    public boolean isRunning() {
        return running;
    }


    /**
     * buffer 사이즈 조회
     */
    public int getBufferSize(int src) {

        int ret = 0;

        // Returns the sample rate reported by the chosen source; AVCHANNEL and any other value
        // give 0.
        if (src == AudioUtils.SOURCE_AUDIO_HOOK) {
            ret = audioHookSource.getSampleRate();
        } else if (src == AudioUtils.SOURCE_REMOTE_SUBMIX) {
            ret = remoteSubmixSource.getSampleRate();
        } else if (src == AudioUtils.SOURCE_MEDIA_PROJECTION) {
            ret = projectionSource.getSampleRate();
        }

        return ret;
    }


    @Override
    public MediaBuffer obtainBuffer(boolean forced) {
        return bufferConfig.acquire(forced);
    }


    @Override
    public MediaBuffer acquireBuffer(int waitMode, boolean forced) {
        throw new UnsupportedOperationException("do not use");
    }


    @Override
    public void onMediaShareNewConnection(MediaBuffer buffer) {
        if (dropWhenDisabled && !buffer.isDirty()) {
            buffer.release();
        } else {
            AudioControl.BufferCallback callback = this.callback;
            if (callback != null) {
                callback.onBufferReady(buffer);
            }
        }
    }



}
