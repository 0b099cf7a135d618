/*
 * Chooses, for each captured audio buffer, which track the buffer belongs to and whether it
 * carries an initial-blocking mark. A single shared instance keeps the streaming state between
 * calls. When disabled, every buffer goes to track 1; otherwise the track comes from the current
 * stream type, and for the navigation type silent buffers start and stop a stream. determineTrack
 * is synchronized, so buffers from several threads see one consistent state.
 */
package com.dornero.uvs.core.mediashare;

import android.util.Log;

import com.dornero.uvs.core.JNIUtilHelper;
import com.dornero.uvs.core.mediashare.buffer.MediaBuffer;

import java.nio.ByteBuffer;

/**
 * 오디오 버퍼의 트랙(미디어/내비게이션)을 결정한다.
 */
public class AudioPathManager {
    private static boolean debug = false;
    private static String TAG = "AudioPathManager";

    private static AudioPathManager INSTANCE = new AudioPathManager();

    private boolean enabled = false;
    private boolean running = false;
    private boolean forced = false;

    private int lastTrack = -1;
    /**
     * The numeric value is the track number: None, Media and NaviMedia all map to track 1, and
     * Navi maps to track 2.
     */
    enum StreamType {
        None(1), Media(1), NaviMedia(1), Navi(2);
        private int value;

        StreamType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
    private StreamType streamType = StreamType.None;

    /**
     * True between a stream start and its stop, and carried across calls.
     */
    private boolean streaming = false;

    /**
     * Counts consecutive silent buffers while a navigation stream runs.
     */
    private int silentCount = 0;

    private AudioPathManager() {
    }

    public static AudioPathManager getInstance() {
        return INSTANCE;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    /**
     * Returns false only when a navigation stream is not running and the buffer is silent; every
     * other path returns true after stamping the buffer's track.
     */
    public synchronized boolean determineTrack(MediaBuffer mediaBuffer) {
        if (!enabled) {
            mediaBuffer.getAudioMeta().setTrack(1);
            return true;
        }

        // Default stamping for the enabled case; blocking is cleared so that only the stop
        // branches below mark a buffer.
        mediaBuffer.getAudioMeta().setTrack(streamType.getValue());
        mediaBuffer.getAudioMeta().setInitialBlocking(false);

        // process for last track
        if (hasTrack(lastTrack)) {
            if (debug) {
                Log.i(TAG, "determineTrack : process for last track");
            }
            if (streaming) {
                if (debug) {
                    Log.i(TAG, "determineTrack : STOP " + ((lastTrack == 2) ? "Navigation" : "Media") + "Stream!!!");
                }
                mediaBuffer.getAudioMeta().setTrack(lastTrack);
                mediaBuffer.getAudioMeta().setInitialBlocking(true);
                lastTrack = -1;
                streaming = false;
                return true;
            } else {
                if (debug) {
                    Log.i(TAG, "determineTrack : skip - not streaming");
                }
                lastTrack = -1;
            }
        }

        if (streamType.getValue() == 2) {
            boolean silent = isSilentBuffer(mediaBuffer);
            // A silent buffer cannot start a navigation stream; the first non-silent one starts it
            // and resets the counter.
            if (!streaming) {
                if (silent)
                    return false;
                if (debug) {
                    Log.i(TAG, "determineTrack : START NavigationStream!!!!");
                }
                streaming = true;
                silentCount = 0;
            } else {
                if (silent) {
                    silentCount++;
                    // Example: after 20 silent buffers in a row silentCount is 20 and streaming
                    // continues; the 21st makes it 21, ends the stream and flags that buffer. Any
                    // non-silent buffer resets the count.
                    if (silentCount > 20) {
                        if (debug) {
                            Log.i(TAG, "determineTrack : STOP NavigationStream!!!!");
                        }
                        streaming = false;
                        mediaBuffer.getAudioMeta().setInitialBlocking(true);
                    }
                } else {
                    silentCount = 0;
                }
            }
        } else if (streamType.getValue() == 1) {
            if (!streaming) {
                if (debug) {
                    Log.i(TAG, "determineTrack : START MediaStream!!!!");
                }
            }
            streaming = true;
        } else
            throw new IllegalStateException("?????");

        return true;
    }

    private boolean isSilentBuffer(MediaBuffer mediaBuffer) {
        ByteBuffer buffer = mediaBuffer.getBuffer();
        // Checks the whole buffer from index 0 to its limit, whatever its current position.
        if (JNIUtilHelper.isAllSilent(buffer, 0, buffer.limit()))
            return true;
        return false;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isForced() {
        return forced;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    /**
     * -1 means no track; any value from 0 up counts as one.
     */
    private boolean hasTrack(int track) {
        return track > -1;
    }
}
