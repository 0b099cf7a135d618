package com.dornero.uvs.core.mediashare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioRecord;

import com.dornero.uvs.core.mediashare.buffer.MediaBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The audio job of a media share: the remote submix is recorded and each PCM buffer goes through
 * the navigation handler's silence check (the native JNIUtilHelper stand-in) to the share's
 * stream callback, as MediaShareImpl starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioWrapperTest {
    private static final int LOUD_READS = 3;

    /**
     * The submix as this host records it: a tone for the first reads, then silence, in buffers
     * of 3840 bytes (20 ms of 48 kHz stereo, a phone's minimum buffer).
     */
    @Implements(AudioRecord.class)
    public static class ShadowSubmix {
        static int reads = 0;

        @Implementation
        protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
            return 3840;
        }

        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            return AudioRecord.SUCCESS;
        }

        @Implementation
        protected int native_read_in_byte_array(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            boolean loud;
            synchronized (ShadowSubmix.class) {
                loud = reads++ < LOUD_READS;
            }
            for (int i = 0; i < sizeInBytes; i++) {
                audioData[offsetInBytes + i] = loud ? (byte) (i % 2 == 0 ? 0x10 : 0x27) : 0;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return 0;
            }
            return sizeInBytes;
        }
    }

    /** A share with media and navigation tracks active tags each buffer it sends for the media track. */
    @Test
    public void aMultiTrackShareTagsItsBuffersForTheMediaTrack() {
        AudioPathManager paths = AudioPathManager.getInstance();
        paths.setEnabled(true);
        try {
            MediaBuffer buffer = new MediaBuffer(null, (byte) 0, 0, 3840);
            assertTrue(paths.determineTrack(buffer));
            assertEquals(1, buffer.getAudioMeta().getTrackIndex());
        } finally {
            paths.setEnabled(false);
        }
    }

    @Test
    @Config(shadows = ShadowSubmix.class)
    public void submixAudioReachesTheStreamUntilTheSilenceLimit() throws Exception {
        final List<byte[]> sent = new ArrayList<>();
        final CountDownLatch expected = new CountDownLatch(LOUD_READS + 10);
        Context context = RuntimeEnvironment.getApplication();
        AudioWrapper wrapper = new AudioWrapper(buffer -> {
            byte[] data = new byte[buffer.getBuffer().remaining()];
            buffer.getBuffer().get(data);
            buffer.recycle();
            synchronized (sent) {
                sent.add(data);
            }
            expected.countDown();
        }, context);

        MultiTrackAudioInfo info = new MultiTrackAudioInfo();
        info.setSource(AudioUtils.SOURCE_REMOTE_SUBMIX);
        info.setEncoder(104);
        assertTrue(wrapper.startCapture(info));
        wrapper.setEnabled(true);

        assertTrue("tone and the allowed silence are sent", expected.await(10, TimeUnit.SECONDS));
        // Reading goes on well past the ten silent buffers the handler may pass on.
        Thread.sleep(500);
        wrapper.stopCapture();
        wrapper.release();

        synchronized (sent) {
            assertEquals("3 tone buffers, then at most 10 silent ones", LOUD_READS + 10, sent.size());
            byte[] first = sent.get(0);
            assertEquals(0x10, first[0]);
            assertEquals(0x27, first[1]);
            assertArrayEquals(new byte[first.length], sent.get(LOUD_READS + 9));
        }
    }
}
