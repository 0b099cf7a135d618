/*
 * Drives audio capture for sharing. startCapture picks a capture source and a handler from a
 * MultiTrackAudioInfo and starts the handler with this object as its BufferProvider. The handler
 * acquires buffers from a fixed pool and returns them through submit, which forwards them to the
 * stream callback. The public control methods are synchronized on this object, while submit and
 * the acquire methods are not. Start and stop may repeat, and release ends the object's use by
 * dropping its sources, handlers and listener.
 */
package com.dornero.uvs.core.mediashare;

import android.content.Context;
import android.util.Log;

import com.dornero.uvs.core.mediashare.audio.as;
import com.dornero.uvs.core.mediashare.audio.AudioHookSource;
import com.dornero.uvs.core.mediashare.audio.AvChannelSource;
import com.dornero.uvs.core.mediashare.audio.DefaultHandler;
import com.dornero.uvs.core.mediashare.audio.Handler2;
import com.dornero.uvs.core.mediashare.audio.MediaHandler;
import com.dornero.uvs.core.mediashare.audio.NaviHandler;
import com.dornero.uvs.core.mediashare.audio.RemoteSubmixSource;
import com.dornero.uvs.core.mediashare.audio.Source;
import com.dornero.uvs.core.mediashare.buffer.BufferPool;
import com.dornero.uvs.core.mediashare.buffer.MediaBuffer;

/**
 * 오디오 송출 제어
 *     - 오디오 소스 선택
 *     - 오디오 핸들러 선택
 */
public class AudioWrapper implements BufferProvider {
    MediaShare.StreamCallback listener;
    Context context;

    /**
     * When true, submit recycles buffers that are not dirty instead of sending them.
     */
    boolean silenceMode = false;
    /**
     * The last requested enabled state, kept even when there is no handler so that the next start
     * can apply it.
     */
    boolean enabled = false;

    BufferPool recordConfig;

    Source mediaProjectionSource;
    Source remoteSubmixSource;
    Source audioHookSource = new AudioHookSource();
    Source avChannelSource = new AvChannelSource();

    Handler2 defaultHandler = new DefaultHandler();
    Handler2 navHandler = new NaviHandler();
    Handler2 mediaHandler = new MediaHandler();

    /**
     * Set by the first source selection that assigns one, and kept across stop and restart until
     * release.
     */
    Source activeSource = null;
    /**
     * Kept after stopInternal; the next start stops it only if a different handler is chosen.
     */
    Handler2 activeHandler = null;

    private boolean started = false;

    public AudioWrapper(MediaShare.StreamCallback listener, Context context) {
        // A fixed pool of 100 buffers of 8192 bytes each, set as not growable. It serves every
        // track because acquire(trackIndex, drop) is not supported.
        BufferPool.Builder bufferBuilder = new BufferPool.Builder();
        bufferBuilder.setType((byte) 0)
                .setPriority(0)
                .setCapacity(8192)
                .setCount(100)
                .setGrowable(false);
        recordConfig = bufferBuilder.build();

        this.listener = listener;
        this.context = context;

        remoteSubmixSource = new RemoteSubmixSource(context);
    }

    public synchronized boolean startCapture(MultiTrackAudioInfo mtAI) {
        return startInternal(mtAI);
    }

    public synchronized void stopCapture() {
        stopInternal();
    }

    /**
     * Stops a running handler, releases the selected source and clears all references. With
     * listener null, submit delivers nothing.
     */
    public synchronized void release() {
        stopInternal();
        if (activeSource != null) {
            activeSource.release();
            activeSource = null;
        }
        listener = null;
        audioHookSource = null;
        remoteSubmixSource = null;
        avChannelSource = null;
        mediaProjectionSource = null;
        defaultHandler = null;
        navHandler = null;
        mediaHandler = null;
    }

    /**
     * The source is picked once, and later starts reuse it even if mtAI names another. -1 throws,
     * and the audio hook also needs the audio hook (as) support. This method either returns true or
     * throws.
     */
    private boolean selectSource(MultiTrackAudioInfo mtAI) {
        if (activeSource != null) {
            return true;
        }

        int src = mtAI.getSrc();
        // For SOURCE_ALL no branch below assigns a source, so activeSource stays null and the next
        // start runs the selection again.
        if (src == AudioUtils.SOURCE_ALL)
            ;        // source = all
        else if (src == -1)
            throw new IllegalArgumentException("No Audio source was specified");
        else {
            if (src == AudioUtils.SOURCE_AUDIO_HOOK && !as.isSupported())
                throw new IllegalArgumentException(" No Audio source was available");
        }

        if (src == AudioUtils.SOURCE_AUDIO_HOOK)
            activeSource = audioHookSource;
        else if (src == AudioUtils.SOURCE_REMOTE_SUBMIX)
            activeSource = remoteSubmixSource;
        else if (src == AudioUtils.SOURCE_AVCHANNEL)
            activeSource = avChannelSource;
        else if( src == AudioUtils.SOURCE_MEDIA_PROJECTION)
            activeSource = mediaProjectionSource;

        return true;
    }

    private void selectHandler(MultiTrackAudioInfo mtAI) {
        Handler2 handler = activeHandler;

        // Only the media track's encoder decides the handler, so prepare or setEncoder must have
        // run first; the default encoder of 100 reaches the default case and throws. 101 (OGG) and
        // 102 (ADPCM) share the default handler, 103 (AAC) goes to the media handler and 104 (RAW)
        // to the navigation handler.
        switch (mtAI.getMediaAudioInfo().getEncoder()) {
            case 101:
            case 102:
                handler = defaultHandler;
                break;

            case 103:
                handler = mediaHandler;
                break;

            case 104:
                handler = navHandler;
                break;

            default:
                throw new IllegalArgumentException("invalid audio type");
        }

        // A previous, different handler is stopped before it is replaced; choosing the same
        // handler again keeps it without a stop.
        if (activeHandler != null && activeHandler != handler) {
            activeHandler.stop();
        }

        activeHandler = handler;
    }

    private boolean startInternal(MultiTrackAudioInfo mtAI) {
        if (isStarted())
            return false;
        if (!selectSource(mtAI))
            return false;
        selectHandler(mtAI);

        // Silent transfer off means blocking on, with the configured silent count as the
        // threshold; silent transfer on means no blocking and a threshold of 0. Example:
        // silentTransfer false and silentCount 10 give setSilentTransfer(true, 10).
        boolean initialBlocking = !mtAI.isSilentTransfer();
        int sizeThreshold = initialBlocking ? mtAI.getSilentCount() : 0;

        // started is set before start runs, so isStarted already reports true while the handler
        // starts.
        started = true;
        activeHandler.start(activeSource, mtAI, this);

        activeHandler.setSilentTransfer(initialBlocking, sizeThreshold);

        // Reapplies the stored enabled flag to the new handler, resuming or pausing it to match.
        setEnabled(enabled);
        return true;
    }

    private void stopInternal() {
        if (!isStarted())
            return;

        // Only the handler is stopped; the source stays selected for the next start.
        activeHandler.stop();

        started = false;
    }

    public synchronized void setEnabled(boolean enabled) {
        Log.i("ms-audio-wrapper", "setEnabled - " + enabled);
        this.enabled = enabled;
        if (activeHandler == null)
            return;

        // The handler is resumed or paused before its own enabled flag is updated.
        if (enabled)
            activeHandler.resume();
        else
            activeHandler.pause();

        activeHandler.setEnabled(enabled);
    }

    public synchronized void setSilenceMode(boolean silence) {
        this.silenceMode = silence;
    }

    public synchronized void restartHandler() {
        // Requires a handler chosen by an earlier start; it cycles pause and resume without
        // stopping the handler.
        activeHandler.pause();
        activeHandler.resume();
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Returns the chosen source's sample rate rather than a byte count; the AV channel and any
     * other value give 0.
     */
    public int getBufferSize(int src) {
        if (src == AudioUtils.SOURCE_AUDIO_HOOK)
            return audioHookSource.getSampleRate();
        else if (src == AudioUtils.SOURCE_REMOTE_SUBMIX)
            return remoteSubmixSource.getSampleRate();
        else if (src == AudioUtils.SOURCE_MEDIA_PROJECTION)
            return mediaProjectionSource.getSampleRate();
        return 0;
    }

    @Override
    public MediaBuffer acquire(boolean drop) {
        // Every buffer comes from the single pool built in the constructor.
        return recordConfig.acquire(drop);
    }

    @Override
    public MediaBuffer acquire(int trackIndex, boolean drop) {
        throw new UnsupportedOperationException("do not use");
    }

    @Override
    public void submit(MediaBuffer buffer) {
        if (silenceMode && !buffer.isDirty()) {
            buffer.recycle();
            return;
        }
        // Read once into a local, so a concurrent release that clears the field cannot null it
        // between the check and the call.
        MediaShare.StreamCallback listener = this.listener;
        if (listener != null)
            listener.sendBuffer(buffer);
    }
}
