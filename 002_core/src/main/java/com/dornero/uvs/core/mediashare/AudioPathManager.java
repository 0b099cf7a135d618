/*
 * Process-wide singleton that gives each outgoing audio buffer a track number and decides whether
 * it should be sent. determineTrack reads the configured stream type and stamps the track and
 * initial-blocking flag onto the buffer's AudioInfo. It keeps the streaming flag, lastTrack and
 * silentCount between calls to detect when a stream starts and stops. For the navigation type,
 * buffers that the native helper finds all silent are held back until sound begins, and a long
 * silent run ends the stream. The method is synchronized because this state spans calls.
 */
package com.dornero.uvs.core.mediashare;

import android.util.Log;

import com.dornero.uvs.core.JNIUtilHelper;
import com.dornero.uvs.core.mediashare.buffer.MediaBuffer;

import java.nio.ByteBuffer;

public class AudioPathManager {

    private static boolean debug = false;
    private static AudioPathManager instance = new AudioPathManager();
    private static String TAG = "AudioPathManager";

    private boolean enabled = false;
    private boolean initialized = false;
    private boolean paused = false;
    private int lastTrack = -1;
    private boolean streaming = false;
    private StreamType streamType = StreamType.None;
    private int silentCount = 0;

    /**
     * Each type maps to the track it is sent on: None and both media types use track 1, and Navi
     * uses track 2.
     */
    enum StreamType {
        None(1),
        Media(1),
        NaviMedia(1),
        Navi(2);

        private int value;

        private StreamType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    private AudioPathManager() {
    }

    public static AudioPathManager getInstance() {
        return instance;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    private boolean isValidTrack(int track) {
        return track > -1;
    }

    /**
     * Returns false only when the buffer should not be sent, which is a silent navigation buffer
     * before a stream has started. When the manager is disabled, every buffer goes to track 1 and
     * is accepted.
     */
    public synchronized boolean determineTrack(MediaBuffer buffer) {
        boolean ret = true;
        if (!enabled) {
            buffer.getAudioInfo().setTrack(1);
        } else {
            buffer.getAudioInfo().setTrack(streamType.getValue());
            buffer.getAudioInfo().setInitialBlocking(false);

            // A pending last track ends the current stream: the buffer is tagged with that track
            // and with initial blocking, the state is reset and the method returns at once.
            if (isValidTrack(lastTrack)) {

                if (debug) Log.i(TAG, "determineTrack : process for last track");

                if (streaming) {
                    ret = true;
                    if (debug)
                        Log.i(TAG, "determineTrack : STOP " + (lastTrack == 2 ? "Navigation" : "Media") + "Stream!!!");
                    buffer.getAudioInfo().setTrack(lastTrack);
                    buffer.getAudioInfo().setInitialBlocking(true);
                    lastTrack = -1;
                    streaming = false;
                    return ret;
                } else {
                    if (debug) Log.i(TAG, "determineTrack : skip - not streaming");
                }

                lastTrack = -1;
            }

            // 2 = navigation track, 1 = media track
            if (streamType.getValue() == 2) {

                boolean isSilent = isSilent(buffer);

                if (!streaming) {
                    if (!isSilent) {
                        if (debug) Log.i(TAG, "determineTrack : START NavigationStream!!!!");
                        streaming = true;
                        silentCount = 0;
                    } else {
                        ret = false;
                    }
                } else {

                    if (isSilent) {
                        silentCount++;

                        // Counts consecutive silent buffers, and any sound resets the count. The
                        // stream therefore stops on the 21st silent buffer in a row, and that
                        // buffer is flagged with initial blocking.
                        if (silentCount > 20) {
                            if (debug) Log.i(TAG, "determineTrack : STOP NavigationStream!!!!");
                            streaming = false;

                            buffer.getAudioInfo().setInitialBlocking(true);

                        }
                    } else {
                        silentCount = 0;
                    }
                }

            } else if (streamType.getValue() == 1) {
                if (!streaming) {
                    if (debug) Log.i(TAG, "determineTrack : START MediaStream!!!!");
                }
                streaming = true;

            } else {
                throw new IllegalStateException("?????");
            }
        }
        return ret;
    }


    private boolean isSilent(MediaBuffer buffer) {

        ByteBuffer buf = buffer.getBuffer();
        // Checks the whole buffer from index 0 up to its limit, not from its current position.
        return JNIUtilHelper.isAllSilent(buf, 0, buf.limit());
    }

    public boolean isReady() {
        return initialized;
    }


    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }


}
