/*
 * Wraps a MediaMuxer whose tracks are identified by an int type. addTrack registers each type's
 * format once, start begins muxing and wakes threads waiting on this object, and writeSample
 * routes encoded data to the muxer track recorded for its type. reset and releaseMuxer stop the
 * muxer if it was started and then release it.
 */
package com.dornero.uvs.core.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;

/** MUXER management */
public class MuxerWrapper {

    private MediaMuxer muxer;
    private int addedTracks;
    private int trackCount;
    /**
     * Set by start and cleared by reset; reset checks it to decide whether stop must come before
     * release.
     */
    boolean started;
    class TrackInfo {
        public boolean added;
        public int trackIndex;
        public int type;
    }
    private TrackInfo[] tracks;

    void reset() {
        trackCount = 0;
        addedTracks = 0;
        if (muxer != null) {
            if (started) {
                muxer.stop();
            }
            muxer.release();
            muxer = null;
        }
        started = false;
    }

    void start() {
        muxer.start();
        started = true;
        // Any thread blocked in wait on this object's monitor is woken once muxing has begun.
        synchronized(this) {
            this.notifyAll();
        }
    }

    boolean isStarted() {
        return started;
    }

    public void addTrack(int type, MediaFormat format) {
        TrackInfo target = findTrack(type);
        // A type with no slot, or one already added, is ignored, so repeat calls for the same type
        // never create a second muxer track.
        if ((target != null) && (target.added == false)) {
            target.trackIndex = muxer.addTrack(format);
            target.added = true;
            ++addedTracks;
        }
    }

    public TrackInfo findTrack(int type) {
        // Only the first four slots are searched, and the first slot whose type matches is
        // returned.
        for(int i = 0; i < 4; ++i) {
            if(tracks[i].type == type) {
                return tracks[i];
            }
        }
        return null;
    }

    public boolean allTracksAdded() {
        return (trackCount == addedTracks) ;
    }

    public void writeSample(int type, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        int trackIndex = -1;
        // Samples for an unknown type, or a type whose track is not yet added, are dropped without
        // error.
        if ( findTrack(type) == null || !findTrack(type).added) {
            trackIndex = -1;
        }
        else {
            trackIndex = findTrack(type).trackIndex;
        }
        if (trackIndex >= 0) {
            muxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
        }
    }

    void releaseMuxer() {
        reset();
        try {
            if (muxer != null) {
                muxer.stop();
                muxer.release();
                muxer = null;
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void finalize() {
        releaseMuxer();
    }
}
