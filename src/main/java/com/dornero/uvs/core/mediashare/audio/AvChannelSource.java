/*
 * Takes audio from a remote channel by registering this object under id 1 as a BufferProvider.
 * acquire hands out buffers from a fixed pool, and submit takes them back filled. Each submitted
 * buffer is assigned to a track by AudioPathManager, is downmixed to mono if needed, goes to the
 * consumer set in start, and is recycled. start and stop bracket both the registration and the
 * running flag, and that flag gates acquire and delivery.
 */
package com.dornero.uvs.core.mediashare.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import com.dornero.uvs.core.JNIUtilHelper;
import com.dornero.uvs.core.jar.channel.Channel;
import com.dornero.uvs.core.mediashare.AudioPathManager;
import com.dornero.uvs.core.mediashare.BufferProvider;
import com.dornero.uvs.core.mediashare.MultiTrackAudioInfo;
import com.dornero.uvs.core.mediashare.buffer.BufferPool;
import com.dornero.uvs.core.mediashare.buffer.MediaBuffer;
import com.dornero.uvs.core.remote.RemoteEngineManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AvChannelSource implements Source, BufferProvider {
    /**
     * 48000 Hz, stereo input, 16-bit PCM; pool buffers are sized to this minimum.
     */
    private static final int minBufferSize = AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
    PacketConsumer consumer;
    Channel channel;
    private boolean enabled = true;
    private boolean running = false;
    /**
     * Channel count per track index, filled in start: index 1 from the media track and index 2
     * from the navi track, while index 0 stays 0.
     */
    int[] channelCounts = new int[3];
    /**
     * A fixed set of 20 buffers of minBufferSize bytes each, shared by every acquire call.
     */
    BufferPool pool = new BufferPool.Builder()
            .setType((byte) 0)
            .setCount(20)
            .setCapacity(minBufferSize)
            .build();

    @Override
    public void start(PacketConsumer consumer, MultiTrackAudioInfo mtai) {
        boolean multiTrack = mtai.hasMultipleActive();
        this.channelCounts[1] = mtai.getMediaAudioInfo().getChannels();
        this.channelCounts[2] = mtai.getNaviAudioInfo().getChannels();
        // Track routing in AudioPathManager is switched on only when mtai reports more than one
        // active track.
        AudioPathManager.getInstance().setEnabled(multiTrack);
        // Registered on start while channel is null; stop() clears it.
        if (channel == null) {
            channel = RemoteEngineManager.getInstance().getChannelProvider().getChannel();
            channel.register(1, this);
        }
        this.consumer = consumer;
        // running is set last, so acquire and submit take effect only once the consumer is in
        // place.
        this.running = true;
    }

    @Override
    public void stop() {
        // running is cleared before unregistering, so buffers submitted meanwhile are logged and
        // recycled instead of reaching the consumer.
        this.running = false;
        if (channel != null) {
            channel.unregister(1, this);
            channel = null;
        }
    }

    @Override
    public void release() {
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public int getSampleRate() {
        Log.e("asac", "invalid value======================");
        return 0;
    }

    @Override
    public MediaBuffer acquire(boolean positional) {
        if (this.running) {
            // A pooled buffer is returned only while running; otherwise the result is null, and
            // callers must handle that.
            return pool.acquire(positional);
        }
        Log.e("asac", "not running 1");
        return null;
    }

    @Override
    public MediaBuffer acquire(int capacity, boolean positional) {
        throw new UnsupportedOperationException("do not use");
    }

    @Override
    public void submit(MediaBuffer buffer) {
        // A buffer the path manager rejects is recycled and dropped before running is even
        // checked.
        if (!AudioPathManager.getInstance().determineTrack(buffer)) {
            buffer.recycle();
            return;
        }
        if (this.running) {
            boolean push = true;
            // Per-track changes apply only in forced mode; trackIndex must be 0, 1 or 2 to index
            // channelCounts.
            if (AudioPathManager.getInstance().isForced()) {
                int audioMode = buffer.getAudioMeta().getChannelMode();
                int trackIndex = buffer.getAudioMeta().getTrackIndex();
                // Example: a stereo packet (mode 2) for a track set up with 1 channel is downmixed
                // in place before delivery.
                if (this.channelCounts[trackIndex] == 1 && audioMode == 2) {
                    downmixToMono(buffer);
                }
                // In forced mode, track 1 packets are held back while the path manager is not
                // running; they are still recycled below.
                if (trackIndex == 1 && !AudioPathManager.getInstance().isRunning()) {
                    push = false;
                }
            }
            if (push) {
                this.consumer.consume(buffer);
            }
        } else {
            Log.e("asac", "not running 2");
        }
        // Every submitted buffer is recycled once consume returns, so the consumer must not keep a
        // reference to it.
        buffer.recycle();
    }

    @Override
    public String toString() {
        return "asac";
    }

    /**
     * Runs the native mono conversion over the buffer's bytes, then halves the limit, so a
     * 4096-byte stereo block ends with limit 2048. The ByteBuffer must be array-backed, because
     * arrayOffset is read.
     */
    private void downmixToMono(MediaBuffer buffer) {
        ByteBuffer bb = buffer.getBuffer();
        JNIUtilHelper.makeToMono(bb, bb.arrayOffset(), bb.limit());
        ((Buffer) bb).limit(bb.limit() / 2);
    }
}
