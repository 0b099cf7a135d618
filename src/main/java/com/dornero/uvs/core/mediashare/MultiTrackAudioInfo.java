/*
 * Holds the audio settings for three track slots, indexed 0 to 2, together with capture options:
 * source, requested source, silent-transfer mode and count, and enabled flags. Slot 1 is the media
 * track and slot 2 the navigation track; a slot counts only after setTrackInfo marks it active and
 * its AudioInfo is valid. Bulk setters such as setLatency, setSampleRate and setEncoder write all
 * three slots, apply fills default bitrates, and prepare derives each encoder id from its codec
 * id. AudioWrapper reads the source, the silence settings and the media slot's encoder when
 * starting capture.
 */
package com.dornero.uvs.core.mediashare;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 트랙별 오디오 정보와 송출 설정을 보관한다.
 */
public class MultiTrackAudioInfo implements Serializable {
    private ArrayList<TrackSlot> tracks = new ArrayList<TrackSlot>();
    private boolean active = false;
    private boolean supported = false;
    /**
     * SOURCE_ALL is 0, which AudioWrapper.selectSource treats as no specific source.
     */
    private int src = AudioUtils.SOURCE_ALL;
    /**
     * -1 prints as "as_none" in toString.
     */
    private int rSrc = -1;
    private boolean silentTransfer = false;
    /**
     * Used as the blocking threshold when silentTransfer is false.
     */
    private int silentCount = 10;

    public MultiTrackAudioInfo() {
        initTracks();
    }

    /**
     * The parameter src shadows the field, hence this.src. Each slot gets its own AudioInfo copy,
     * so changes to the copy do not touch the original.
     */
    public MultiTrackAudioInfo(MultiTrackAudioInfo src) {
        initTracks();
        active = src.active;
        supported = src.supported;
        this.src = src.src;
        rSrc = src.rSrc;
        silentTransfer = src.silentTransfer;
        silentCount = src.silentCount;

        for (int i = 0; i < src.tracks.size(); i++) {
            tracks.get(i).copyFrom(src.tracks.get(i));
        }
    }

    /**
     * Returns the live slot object, not a copy, so callers that modify it change this instance.
     */
    public AudioInfo getMediaAudioInfo() {
        return tracks.get(1).audioInfo;
    }

    public AudioInfo getNaviAudioInfo() {
        return tracks.get(2).audioInfo;
    }

    private void initTracks() {
        for (int i = 0; i < 3; i++) {
            tracks.add(new TrackSlot(i));
        }
    }

    /**
     * True when at least two slots are both active and valid.
     */
    public boolean hasMultipleActive() {
        int actives = 0;
        for (TrackSlot t : tracks) {
            if (t.isValid())
                actives++;
        }
        return (actives > 1);
    }

    public static MultiTrackAudioInfo copyOf(MultiTrackAudioInfo audioInfo) {
        return new MultiTrackAudioInfo(audioInfo);
    }

    public MultiTrackAudioInfo copy() {
        return copyOf(this);
    }

    /**
     * Stores ai itself rather than a copy and marks the slot active. The track field stays as ai
     * has it and is not set to the slot index.
     */
    public void setTrackInfo(int track, AudioInfo ai) {
        if (ai == null)
            throw new IllegalArgumentException("ai is null");
        if (track < 0 || track >= 3)
            throw new ArrayIndexOutOfBoundsException("wrong index");

        tracks.get(track).setAudioInfo(ai);
    }

    public ArrayList<AudioInfo> getValidAudioInfos() {
        ArrayList<AudioInfo> ais = new ArrayList<AudioInfo>();
        for (TrackSlot ts : tracks) {
            if (!ts.isValid())
                continue;

            // Copies are returned, so editing them leaves the slots unchanged.
            ais.add(ts.audioInfo.copy());
        }
        return ais;
    }

    public boolean isValid() {
        // Only the media slot is checked, and its active flag is ignored.
        return getMediaAudioInfo().isValid();
    }

    public boolean isActive() {
        return active;
    }

    public boolean isAudioHookSupported() {
        return supported;
    }

    public int getSrc() {
        return src;
    }

    public int getRequestedSource() {
        return rSrc;
    }

    public boolean isSilentTransfer() {
        return silentTransfer;
    }

    public int getSilentCount() {
        return silentCount;
    }

    public boolean isBlockAudio() {
        return getMediaAudioInfo().isInitialBlocking();
    }

    public boolean isBlockAudioSet() {
        return getMediaAudioInfo().isInitialBlockingSet();
    }

    public void setEnabled(boolean active) {
        this.active = active;
    }

    public void setAudioEnabled(boolean supported) {
        this.supported = supported;
    }

    public void setSource(int src) {
        this.src = src;
    }

    public void setRequestedSource(int rSrc) {
        this.rSrc = rSrc;
    }

    public void setSilenceConfig(boolean silentTransfer, int silentCount) {
        this.silentTransfer = silentTransfer;
        this.silentCount = silentCount;
    }

    /**
     * All three slots are written, active or not. An AudioInfo set later by setTrackInfo replaces
     * the slot's object and does not carry these values.
     */
    public void setLatency(int millis) {
        for (TrackSlot t : tracks) {
            t.audioInfo.getBufferInfo().setTime(millis);
        }
    }

    public void setSampleRate(int sampleRate) {
        for (TrackSlot t : tracks) {
            t.audioInfo.setSampleRate(sampleRate);
        }
    }

    public void setEncoder(int encoderId) {
        for (TrackSlot t : tracks) {
            t.audioInfo.setEncoder(encoderId);
        }
    }

    /**
     * Only zero fields are filled, with a bitrate of 102400 and a minimum of 92160; values set
     * earlier stay.
     */
    public void apply() {
        for (TrackSlot t : tracks) {
            AudioInfo ai = t.audioInfo;
            if (ai.getBitrate() == 0)
                ai.setBitrate(102400);
            if (ai.getMinBitrate() == 0)
                ai.setMinBitrate(92160);
        }
    }

    /**
     * Overwrites any encoder from setEncoder. Example: codec "ADPCM" has codecId 2 and gets
     * encoder 102; a slot with no codec keeps codecId 0 and gets 100.
     */
    public void prepare() {
        for (TrackSlot t : tracks) {
            int codecId = t.audioInfo.getCodecId();
            t.audioInfo.setEncoder(AudioUtils.toEncoderId(codecId));
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("mtAI=[");
        builder.append("active=");
        builder.append(active);
        builder.append(", support=");
        builder.append(supported);
        builder.append(", src=");
        builder.append(AudioUtils.getSourceName(src));
        builder.append(", r_src=");
        builder.append(AudioUtils.getSourceName(rSrc));
        builder.append(", silent_transfer=");
        builder.append(silentTransfer);
        // The count is printed only in silent-transfer mode.
        if (silentTransfer) {
            builder.append("(count=");
            builder.append(silentCount);
            builder.append(")");
        } else {
            builder.append("(no)");
        }
        builder.append(", VALID=");
        builder.append(isValid());
        builder.append(", AIs=[");
        for (TrackSlot t : tracks) {
            if (!t.isValid())
                continue;
            builder.append(" ");
            builder.append(t.audioInfo);
        }
        builder.append(" ]]");

        return builder.toString();
    }

    /**
     * One track position: an AudioInfo plus an active flag, which setAudioInfo turns on and
     * copyFrom copies.
     */
    public static class TrackSlot implements Serializable {
        AudioInfo audioInfo = new AudioInfo();
        boolean active = false;

        public TrackSlot(int index) {
            // The index goes only into the default AudioInfo, which setAudioInfo replaces.
            audioInfo.setTrack(index);
        }

        public void setAudioInfo(AudioInfo ai) {
            this.audioInfo = ai;
            active = true;
        }

        public void copyFrom(TrackSlot other) {
            this.audioInfo = other.audioInfo.copy();
            active = other.active;
        }

        public boolean isValid() {
            if (!active)
                return false;
            return audioInfo.isValid();
        }
    }

}
