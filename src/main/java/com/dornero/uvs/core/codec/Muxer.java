/*
 * Wraps a MediaMuxer and maps caller track ids to muxer track indexes through Track records.
 * addTrack registers each id's format once and counts it, and allTracksAdded compares that count
 * with expectedTracks. writeSample routes a sample to the muxer index of its track. startMuxer
 * sets started and wakes threads waiting on this object's monitor, while stopMuxer resets the
 * counters and stops and releases the underlying muxer.
 */
package com.dornero.uvs.core.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;

public class Muxer {

    private MediaMuxer mediaMuxer;

    private int expectedTracks;
    private int addedTracks;
    boolean started;

    class Track {
        public int trackId;
        public int muxerTrackIndex;
        public boolean added;
    }

    private Track[] tracks;

    void stopMuxer() {
        expectedTracks = 0;
        addedTracks = 0;
        started = false;
        if (mediaMuxer != null) {
            try {
                mediaMuxer.stop();
            } finally {
                mediaMuxer.release();
                mediaMuxer = null;
            }
        }
    }

    void startMuxer() {
        mediaMuxer.start();
        started = true;
        synchronized (this) {
            notifyAll();
        }
    }

    boolean isStarted() {
        return started;
    }

    public void addTrack(int trackId, MediaFormat format) {

        Track track = findTrack(trackId);

        // Unknown ids and ids already added are ignored, so a repeated format neither creates a
        // second muxer track nor counts twice toward addedTracks.
        if (track != null && !track.added) {
            track.muxerTrackIndex = mediaMuxer.addTrack(format);
            track.added = true;
            addedTracks++;
        }
    }

    public Track findTrack(int trackId) {
        // Only the first four entries are checked, and the first one whose trackId matches is
        // returned.
        for (int i = 0; i < 4; i++) {
            if (tracks[i].trackId == trackId)
                return tracks[i];
        }
        return null;
    }

    public boolean allTracksAdded() {
        return expectedTracks == addedTracks;
    }

    public void writeSample(int trackId, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        // Samples for an unknown track id, or one not yet added, are dropped.
        Track track = findTrack(trackId);
        int muxerTrackIndex = (track == null || !track.added) ? -1 : track.muxerTrackIndex;
        if (muxerTrackIndex >= 0)
            mediaMuxer.writeSampleData(muxerTrackIndex, byteBuf, bufferInfo);
    }

    void releaseMuxer() {
        stopMuxer();
        try {
            if (mediaMuxer != null) {
                mediaMuxer.stop();
                mediaMuxer.release();
                mediaMuxer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finalize() {
        releaseMuxer();
    }

}
