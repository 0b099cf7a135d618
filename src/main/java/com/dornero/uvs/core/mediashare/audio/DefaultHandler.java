/*
 * Transcodes source audio through a Converter and republishes the result. start sets up the
 * converter from the media track info and starts the source with this object as its consumer. Each
 * consumed packet is converted into a shared direct output buffer, copied into a buffer from the
 * provider, stamped with the media format and submitted. A lock makes consume and converter
 * shutdown take turns, and the started flag drops packets that arrive outside start and stop.
 */
package com.dornero.uvs.core.mediashare.audio;

import android.util.Log;

import com.dornero.uvs.core.mediashare.AudioInfo;
import com.dornero.uvs.core.mediashare.BufferProvider;
import com.dornero.uvs.core.mediashare.MultiTrackAudioInfo;
import com.dornero.uvs.core.mediashare.buffer.MediaBuffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class DefaultHandler implements Handler2, Source.PacketConsumer {
    private Source source;
    private BufferProvider bufferProvider;
    private Converter converter = new Converter();
    private boolean started = false;
    /**
     * Scratch output of 16384 bytes, cleared and reused for every packet while the lock is held.
     */
    private ByteBuffer outputBuffer = ByteBuffer.allocateDirect(16384);
    private AudioInfo audioInfo = null;
    /**
     * Guards outputBuffer and the converter between consume on the source's side and stop.
     */
    private Object lock = new Object();

    @Override
    public void consume(MediaBuffer packet) {
        synchronized (this.lock) {
            if (!this.started) {
                return;
            }
            ((Buffer) this.outputBuffer).clear();
            // convert returns the number of bytes written into outputBuffer; if that is zero or
            // less, nothing is emitted for this packet.
            int converted = this.converter.convert(packet.getBuffer(), 0, packet.getBuffer().limit(), this.outputBuffer, 0);
            if (converted > 0) {
                // When the provider has no free buffer, the converted data is dropped and the lock
                // is released.
                MediaBuffer buffer = this.bufferProvider.acquire(false);
                if (buffer == null) {
                    Log.e("aen", "no free MB");
                    return;
                }
                // Capping outputBuffer at the converted length makes put copy exactly those bytes.
                // For example, 1024 converted bytes leave data at position 1024, and the flip then
                // exposes bytes 0 to 1024.
                ByteBuffer data = buffer.getBuffer();
                ((Buffer) this.outputBuffer).limit(converted);
                ((Buffer) data).clear();
                data.put(this.outputBuffer);

                ((Buffer) data).flip();

                // The format comes from the media track info captured in start, not from the
                // incoming packet.
                buffer.getAudioMeta().setFormat(audioInfo.getChannels(), audioInfo.getSampleRate(), audioInfo.getBits());

                this.bufferProvider.submit(buffer);
            }
        }
    }

    @Override
    public void start(Source source, MultiTrackAudioInfo mtai, BufferProvider bufferProvider) {
        this.source = source;

        if (this.source == null) {
            throw new IllegalStateException("as is null");
        }
        // A repeated start replaces source but keeps the provider and converter setup from the
        // first start.
        if (started) {
            return;
        }

        this.audioInfo = mtai.getMediaAudioInfo();
        this.bufferProvider = bufferProvider;

        this.converter.start(this.audioInfo.getCodecId(), this.audioInfo.getChannels(), this.audioInfo.getSampleRate(), this.audioInfo.getBitrate(), this.audioInfo.getMinBitrate());
        this.source.start(this, mtai);

        started = true;
    }

    @Override
    public void stop() {
        if (this.source == null) {
            throw new IllegalStateException("as is null");
        }
        // started is cleared before the source stops. The converter is stopped under the lock, so
        // a consume already running finishes first and later ones return early.
        this.started = false;
        this.source.stop();
        synchronized (this.lock) {
            this.converter.stop();
        }
    }

    @Override
    public void pause() {
        if (source == null) {
            throw new IllegalStateException("as is null");
        }
        source.pause();
        this.converter.pause();
    }

    @Override
    public void resume() {
        if (source == null) {
            throw new IllegalStateException("as is null");
        }
        // The converter resumes before the source, so it is ready when packets flow again; pause
        // uses the reverse order.
        this.converter.resume();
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
        this.converter.setSilentTransfer(silentTransfer, silentLimit);
    }

    @Override
    public String toString() {
        return "aen";
    }
}
