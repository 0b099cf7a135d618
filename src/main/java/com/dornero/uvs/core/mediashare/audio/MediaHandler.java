/*
 * Encodes source audio to AAC and emits framed packets. start reads sample rate, channels, bitrate
 * and profile from the media track, builds and starts an AacEncoder, then starts the source with
 * this object as its consumer. Each consumed PCM packet is copied into a free encoder input buffer
 * on the caller's thread. Each encoded frame the encoder gives to the listener goes to emitPacket,
 * which puts a frame index in front and submits it to the buffer provider. stop shuts down the
 * source, then the encoder, then any helper threads and queues that are set.
 */
package com.dornero.uvs.core.mediashare.audio;

import android.util.Log;

import com.dornero.uvs.core.codec.AacEncoder;
import com.dornero.uvs.core.codec.Relay;
import com.dornero.uvs.core.mediashare.AudioUtils;
import com.dornero.uvs.core.mediashare.BufferProvider;
import com.dornero.uvs.core.mediashare.MultiTrackAudioInfo;
import com.dornero.uvs.core.mediashare.buffer.MediaBuffer;
import com.dornero.uvs.core.mediashare.vd.avc.AvcNalUtils.ByteBufferQueuePair;

import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MediaHandler implements Handler2, Source.PacketConsumer {
    private final boolean useSilence = false;
    private final boolean useLoopback = false;
    private final int minChannels = 1;
    private final int retryCount = 5;
    private final int bufferSize = 8192;
    private final int defaultProfileIndex = 1;
    private final int defaultRetries = 5;
    private final int defaultBufferSize = 8192;
    private Source source;
    private boolean started;
    private BufferProvider bufferProvider;
    private ByteBufferQueuePair packetQueue = null;
    private ByteBufferQueuePair audioQueue = null;
    /**
     * Null whenever no encoder is running; consume checks it before each packet.
     */
    AacEncoder encoder = null;
    private int sampleRate = 0;
    private int channels = 0;
    private int bitrate = 0;
    /**
     * Counter written at the head of each emitted packet; startEncoder resets it to 0.
     */
    private int frameIndex = 0;
    /**
     * Default profile, replaced in start by the media track's profile before the encoder is
     * configured.
     */
    private String profile = "HE";
    EncoderThread encoderThread;
    WriterThread writerThread;
    RestartThread restartThread;
    private final boolean paused = false;
    private FileOutputStream outputStream = null;

    public MediaHandler() {
        encoderThread = null;
        writerThread = null;
        restartThread = new RestartThread();
    }

    @Override
    public void consume(MediaBuffer packet) {
        // Packets that arrive before start finishes or after stop are dropped.
        if (!started) {
            return;
        }

        // Without a started encoder the packet is dropped, for example after startEncoder has
        // failed.
        if (encoder != null && encoder.isStarted()) {
            encodeInput(packet.getBuffer());
        } else {
            return;
        }
    }

    @Override
    public void start(Source source, MultiTrackAudioInfo multiTrackAudioInfo, BufferProvider bufferProvider) {
        this.source = source;

        if (this.source == null) {
            throw new IllegalStateException("as is null");
        }
        if (started) {
            return;
        }

        // Clears any encoder, threads and queues left from an earlier run. source was assigned
        // above, so stop does not throw, but it does call stop on the new source.
        stop();

        this.bufferProvider = bufferProvider;
        this.sampleRate = multiTrackAudioInfo.getMediaAudioInfo().getSampleRate();
        this.channels = multiTrackAudioInfo.getMediaAudioInfo().getChannels();
        this.bitrate = multiTrackAudioInfo.getMediaAudioInfo().getBitrate();
        this.profile = multiTrackAudioInfo.getMediaAudioInfo().getProfile();
        // The encoder starts before the source, so the first packets find it ready. If it fails,
        // the source still starts, and consume drops the packets.
        startEncoder();
        this.source.start(this, multiTrackAudioInfo);

        started = true;
    }

    @Override
    public void stop() {
        if (this.source == null) {
            throw new IllegalStateException("as is null");
        }
        if (started) {
            // started is cleared first, so consume stops feeding the encoder while the rest is
            // shut down.
            started = false;
        }
        this.source.stop();

        stopEncoder();

        if (writerThread != null) {
            // requestStop plus interrupt lets the thread leave a blocking take or sleep; join
            // waits for it to end before the queues are cleared below.
            writerThread.requestStop();
            writerThread.interrupt();
            try {
                writerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            writerThread = null;
        }

        if (encoderThread != null) {
            encoderThread.requestStop();
            encoderThread.interrupt();
            try {
                encoderThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            encoderThread = null;
        }

        try {
            if (audioQueue != null) {
                // Buffers are recycled before the queue is cleared. An InterruptedException from
                // either call is logged, and the shutdown goes on to packetQueue.
                audioQueue.recycleAll();
                audioQueue.clearAll();
                audioQueue = null;
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (packetQueue != null) {
            packetQueue.clearAll();
            packetQueue = null;
        }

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

    void onEncoderStarted() {
    }

    void onEncoderStopped() {
    }

    /**
     * Builds an output packet from a 4-byte frame index followed by size bytes copied from data,
     * beginning at start. Example: frameIndex 0 with size 200 gives a dirty packet with limit 204,
     * and frameIndex becomes 1. The packet's buffer must be array-backed, and data is left at its
     * new position after the copy. If the provider has no free buffer, the frame is dropped and
     * frameIndex does not advance.
     */
    void emitPacket(ByteBuffer data, int start, int size) {
        MediaBuffer packet = bufferProvider.acquire(false);

        if (packet == null) {
            Log.e("aea", "Audio encoder(for aac) : no free MB.");
            return;
        }
        ByteBuffer buf = packet.getBuffer();
        // Only the first packet after an encoder start or restart is marked dirty.
        packet.setDirty(frameIndex == 0);
        ((Buffer) buf).position(0);
        buf.putInt(frameIndex++);
        int pos = buf.position();
        ((Buffer) data).position(start);
        data.get(buf.array(), buf.arrayOffset() + pos, size);
        ((Buffer) buf).position(0);
        ((Buffer) buf).limit(pos + size);

        bufferProvider.submit(packet);
    }

    void stopEncoder() {
        onEncoderStopped();
        // Setting encoder to null makes consume drop packets until startEncoder builds a new one.
        if (encoder != null) {
            encoder.stop();
            encoder = null;
        }
    }

    void startEncoder() {
        // Does nothing while an encoder exists, so a restart needs stopEncoder first.
        if (encoder == null) {
            frameIndex = 0;
            encoder = new AacEncoder();

            int profileIndex = AudioUtils.parseProfile(profile);
            encoder.configure(profileIndex, sampleRate, bitrate, channels);

            // If buffer setup or start fails, encoder is left null, and every consumed packet is
            // dropped until a later startEncoder succeeds.
            if (encoder.configureBuffers(5, 16384) == false) {
                encoder = null;
                return;
            }

            encoder.setListener(new Relay.Listener() {
                @Override
                public void onStop() {

                }

                @Override
                public void onData(ByteBuffer aacFrame) {
                    // Each encoded frame is emitted whole, from 0 to its limit, on whatever thread
                    // the encoder calls back on.
                    emitPacket(aacFrame, 0, aacFrame.limit());
                }
            });

            if (encoder.start() == false) {
                encoder.stop();
                encoder = null;
                return;
            }
            onEncoderStarted();
        }
    }

    void encodeInput(ByteBuffer packet) {
        try {
            ByteBuffer buf = encoder.pollFreeBuffer();
            // Copies packet.limit() bytes from the packet's current position, so the packet is
            // expected at position 0, and buf must be array-backed. A packet larger than the input
            // buffer's capacity is logged and dropped; for example, 4096 bytes against a capacity
            // of 2048.
            if (buf != null && packet.remaining() <= buf.capacity()) {
                packet.get(buf.array(), buf.arrayOffset(), packet.limit());
                ((Buffer) buf).position(0);
                ((Buffer) buf).limit(packet.limit());
                encoder.submitInput(buf);
            } else if (buf == null) {
                Log.e("aea", "aac encoder error: codec buffer is null.");
            } else {
                Log.e("aea", "aac encoder error: input data size is too big. " + packet.remaining() + " > " + buf.capacity());
                return;
            }

        } catch (Exception e) {
            // Any exception, such as a buffer underflow during the copy, is logged and the packet
            // is lost.
            Log.e("aea", e.toString());
        }
    }

    @Override
    public void setSilentTransfer(boolean silentTransfer, int silentLimit) {

    }

    /**
     * Worker that drains owner.packetQueue: each filled buffer is fed to the encoder and then
     * returned to the free side. run loops while the thread is not interrupted, no stop has been
     * requested and owner.audioQueue is non-null; any exception ends the thread.
     */
    class EncoderThread extends Thread {
        MediaHandler owner;
        boolean stopped;

        void requestStop() {
            this.stopped = true;
        }

        void encodeOne() {
            try {
                if (this.owner.packetQueue != null) {
                    ByteBuffer packet = this.owner.packetQueue.takeFilled();
                    if (packet != null && this.owner.encoder != null && this.owner.encoder.isStarted()) {
                        this.owner.encodeInput(packet);
                        this.owner.packetQueue.putFree(packet);
                        return;
                    }
                    return;
                }
                // With no packet queue it waits 50 ms before the next pass of the loop.
                sleep(50);
                Log.i("aea", "nothing to do, encoder was stopped...");
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }

        @Override
        public void run() {
            this.stopped = false;
            while (!isInterrupted()) {
                try {
                    if (!this.stopped && this.owner.audioQueue != null) {
                        encodeOne();
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * While running, rebuilds the encoder every 9 seconds with the settings saved in start.
     * startEncoder resets frameIndex, so the next packet is numbered 0 again and marked dirty. An
     * interrupt during the sleep ends the thread.
     */
    class RestartThread extends Thread {
        @Override
        public void run() {
            while (!isInterrupted()) {
                try {
                    sleep(9000);
                    stopEncoder();
                    startEncoder();

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * Worker that sends each filled buffer from owner.audioQueue to emitPacket, from position 0 to
     * its limit, and then returns the buffer to the free side. It leaves its loop under the same
     * conditions as EncoderThread.
     */
    class WriterThread extends Thread {
        MediaHandler owner;
        boolean stopped;

        void requestStop() {
            this.stopped = true;
        }

        void writeOne() throws InterruptedException {
            ByteBuffer data = null;
            try {
                data = this.owner.audioQueue.takeFilled();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (data != null) {
                ((Buffer) data).position(0);
                this.owner.emitPacket(data, 0, data.limit());
                this.owner.audioQueue.putFree(data);
            }
        }

        @Override
        public void run() {
            this.stopped = false;
            while (!isInterrupted()) {
                try {
                    if (!this.stopped && this.owner.audioQueue != null) {
                        writeOne();
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

}
