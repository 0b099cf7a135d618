/*
 * Passes source audio through unchanged, except for long silent runs. start hooks this object to
 * the source as its consumer. Each consumed packet that isSilentBuffer does not reject is copied
 * into a provider buffer and submitted. setSilentTransfer sets whether silent packets are dropped
 * and after how many in a row; the other calls forward to the source.
 */
package com.dornero.uvs.core.mediashare.audio;

import android.util.Log;

import com.dornero.uvs.core.JNIUtilHelper;
import com.dornero.uvs.core.mediashare.BufferProvider;
import com.dornero.uvs.core.mediashare.MultiTrackAudioInfo;
import com.dornero.uvs.core.mediashare.buffer.MediaBuffer;

public class NaviHandler implements Handler2, Source.PacketConsumer {
    private Source source;
    private BufferProvider bufferProvider;
    private boolean started;
    private boolean silentTransfer = false;
    private int silentLimit = 0;
    private int silentFrames = 0;

    @Override
    public void consume(MediaBuffer packet) {
        // consume does not check started, so packets keep flowing for as long as the source
        // delivers them.
        if (!isSilentBuffer(packet)) {
            MediaBuffer buffer = this.bufferProvider.acquire(false);
            if (buffer == null) {
                Log.e("aerw", "no free MB");
                return;
            }
            // A copy is submitted, and the incoming packet stays with whoever called consume.
            buffer.copyFrom(packet);
            this.bufferProvider.submit(buffer);
        }
    }

    @Override
    public void start(Source source, MultiTrackAudioInfo mtai, BufferProvider bufferProvider) {
        this.source = source;

        if (this.source == null) {
            throw new IllegalStateException("as is null");
        }
        // A repeated start replaces source but keeps the first provider.
        if (started) {
            return;
        }

        this.bufferProvider = bufferProvider;
        this.source.start(this, mtai);

        started = true;
    }

    @Override
    public void stop() {
        if (this.source == null) {
            throw new IllegalStateException("as is null");
        }
        if (started) {
            started = false;
        }
        this.source.stop();
    }

    @Override
    public void pause() {
        if (source == null) {
            throw new IllegalStateException("as is null");
        }
        source.pause();
    }

    @Override
    public void resume() {
        if (source == null) {
            throw new IllegalStateException("as is null");
        }
        source.resume();
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (source == null) {
            throw new IllegalStateException("as is null");
        }
        source.setEnabled(enabled);
    }

    @Override
    public void setSilentTransfer(boolean silentTransfer, int silentLimit) {
        this.silentTransfer = silentTransfer;
        this.silentLimit = silentLimit;
    }

    @Override
    public String toString() {
        return "aerw";
    }

    // True when the buffer should be dropped: silent transfer is on and the silent-frame limit is reached.
    private boolean isSilentBuffer(MediaBuffer mb) {
        // If the native library is not loaded, no packet counts as silent and the counter is left
        // alone.
        if (JNIUtilHelper.isLoaded()) {
            if (JNIUtilHelper.isAllSilent(mb.getBuffer(), 0, mb.getBuffer().limit())) {
                // With silent transfer off, silent packets pass and the counter does not change.
                if (this.silentTransfer) {
                    // Example with silentLimit 3: the first three silent packets pass and raise
                    // silentFrames to 3, and the fourth and later ones are dropped. Any non-silent
                    // packet resets the count to 0.
                    if (this.silentFrames >= this.silentLimit) {
                        return true;
                    }
                    this.silentFrames++;
                }
            } else {
                this.silentFrames = 0;
            }
        }
        return false;
    }
}
