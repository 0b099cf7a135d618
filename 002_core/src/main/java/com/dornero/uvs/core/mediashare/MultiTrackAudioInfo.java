/*
 * Groups the audio settings of three tracks with the capture source and the silence options. Each
 * slot's index is its track number, with slot 1 holding the media track and slot 2 the navigation
 * track, and both constructors create all three. The bulk setters, applyDefaults and
 * applyEncoderFormat change every slot in the same way. getActiveAis and toString look only at
 * slots that are active and valid. The copy constructor duplicates each slot's AudioInfo, so a
 * copy can be changed without affecting its source.
 */
package com.dornero.uvs.core.mediashare;

import java.io.Serializable;
import java.util.ArrayList;

public class MultiTrackAudioInfo implements Serializable {

    private ArrayList<TrackSlot> slots = new ArrayList<TrackSlot>();

    private boolean active = false;

    private boolean support = false;

    private int src = AudioUtils.SOURCE_ALL;

    /**
     * Secondary source id; the default -1 is printed by getSourceName as "as_none".
     */
    private int rSrc = -1;

    private boolean silentTransfer = false;

    /**
     * silent count
     */
    private int silentCount = 10;


    public MultiTrackAudioInfo() {
        initSlots();
    }

    /**
     * Creates fresh slots first and then overwrites them from src, which relies on src holding the
     * same three slots.
     */
    public MultiTrackAudioInfo(MultiTrackAudioInfo src) {
        initSlots();
        this.active = src.active;
        this.support = src.support;
        this.src = src.src;
        this.rSrc = src.rSrc;
        this.silentTransfer = src.silentTransfer;
        this.silentCount = src.silentCount;

        for (int i = 0 ; i < src.slots.size() ; i++) {
            slots.get(i).copyFrom(src.slots.get(i));
        }
    }


    public AudioInfo getMediaAi() {
        return slots.get(1).ai;
    }

    public AudioInfo getNaviAi() {
        return slots.get(2).ai;
    }


    private void initSlots() {
        for (int i = 0 ; i < 3 ; i++) {
            slots.add(new TrackSlot(i));
        }
    }

    /**
     * A slot counts only after setAi marks it active and its AudioInfo passes isValid.
     */
    public static class TrackSlot implements Serializable {
        AudioInfo ai = new AudioInfo();
        boolean active = false;

        public TrackSlot(int track) {
            ai.setTrack(track);
        }

        /**
         * Keeps the given object itself, not a copy, so later changes made by the caller show
         * through.
         */
        public void setAi(AudioInfo ai) {
            this.ai = ai;
            this.active = true;
        }

        public void copyFrom(TrackSlot slot) {
            this.ai = slot.ai.copy();
            this.active = slot.active;
        }

        public boolean isUsable() {
            return active && ai.isValid();
        }
    }


    /**
     * True when two or more of the three slots are usable.
     */
    public boolean hasMultipleActive() {
        int count = 0;
        for (TrackSlot slot : slots) {
            if (slot.isUsable()) {
                ++count;
            }
        }
        return count > 1;
    }



    public static MultiTrackAudioInfo copyOf(MultiTrackAudioInfo src) {
        return new MultiTrackAudioInfo(src);
    }

    public MultiTrackAudioInfo copy() {
        return copyOf(this);
    }


    /**
     * Valid tracks are 0 to 2. A null ai throws IllegalArgumentException, and any other index
     * throws ArrayIndexOutOfBoundsException.
     */
    public void setAi(int track, AudioInfo ai) {
        if (ai == null) {
            throw new IllegalArgumentException("ai is null");
        } else if (track < 0 || track >= 3) {
            throw new ArrayIndexOutOfBoundsException("wrong index");
        }
        slots.get(track).setAi(ai);
    }

    /**
     * Returns copies, so edits to the returned infos do not reach the slots.
     */
    public ArrayList<AudioInfo> getActiveAis() {
        ArrayList<AudioInfo> activeSlots = new ArrayList<AudioInfo>();
        for (TrackSlot slot : slots) {
            if (slot.isUsable()) {
                activeSlots.add(slot.ai.copy());
            }
        }
        return activeSlots;
    }



    /**
     * Only the media slot is checked; the other slots do not affect validity.
     */
    public boolean isValid() {
        return getMediaAi().isValid();
    }

    public boolean isActive() {
        return active;
    }

    public boolean isSupported() {
        return support;
    }

    public int getSrc() {
        return src;
    }

    public int getRSrc() {
        return rSrc;
    }

    public boolean isSilentTransfer() {
        return silentTransfer;
    }

    public int getSilentCount() {
        return silentCount;
    }

    public boolean isInitialBlocking() {
        return getMediaAi().isInitialBlocking();
    }

    public boolean isInitialBlockingSet() {
        return getMediaAi().isInitialBlockingSet();
    }


    public void setActive(boolean active) {
        this.active = active;
    }

    public void setSupported(boolean value) {
        this.support = value;
    }

    public void setSrc(int value) {
        this.src = value;
    }

    public void setRSrc(int value) {
        this.rSrc = value;
    }

    public void setSilentTransfer(boolean value, int count) {
        this.silentTransfer = value;
        this.silentCount = count;
    }


    public void setTime(int time) {
        for (TrackSlot slot : slots) {
            slot.ai.getBufferInfo().setTime(time);
        }
    }

    public void setSampleRate(int sampleRate) {
        for (TrackSlot slot : slots) {
            slot.ai.setSampleRate(sampleRate);
        }
    }

    public void setEncoder(int encoder) {
        for (TrackSlot slot : slots) {
            slot.ai.setEncoder(encoder);
        }
    }

    /**
     * Fills only zero values: bitrate becomes 102400 and the minimum becomes 102400 - 10240 =
     * 92160, and values already set are left alone.
     */
    public void applyDefaults() {
        for (TrackSlot slot : slots) {
            final AudioInfo ai = slot.ai;

            if (ai.getBitrate() == 0) {
                ai.setBitrate(102400);
            }
            if (ai.getMinBitrate() == 0) {
                ai.setMinBitrate(102400 - (1024 * 10));
            }
        }
    }


    /**
     * Derives each slot's encoder from its codec id; for example AAC, id 3, gives 103. A slot with
     * no codec gets 100, which AudioWrapper.resolveHandler rejects.
     */
    public void applyEncoderFormat() {
        for (TrackSlot slot : slots) {
            final int codecId = slot.ai.getCodecId();
            slot.ai.setEncoder(AudioUtils.toExtendedId(codecId));
        }
    }



    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        sb.append("mtAI=[");
        sb.append("active=").append(active);
        sb.append(", support=").append(support);
        sb.append(", src=").append(AudioUtils.getSourceName(src));
        sb.append(", r_src=").append(AudioUtils.getSourceName(rSrc));
        sb.append(", silent_transfer=").append(silentTransfer);
        if (silentTransfer) {
            sb.append("(count=").append(silentCount).append(")");
        } else {
            sb.append("(no)");
        }
        sb.append(", VALID=").append(isValid());
        sb.append(", AIs=[");
        for (TrackSlot slot : slots) {
            if (slot.isUsable()) {
                sb.append(" ").append(slot.ai);
            }
        }
        sb.append(" ]").append("]");
        return sb.toString();
    }

}
