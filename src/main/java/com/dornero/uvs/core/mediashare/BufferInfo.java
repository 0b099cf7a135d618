/*
 * Holds buffer sizing for one audio track: a buffer count, a minimum size and a time value, which
 * MultiTrackAudioInfo.setLatency fills in milliseconds. Each AudioInfo owns one and duplicates it
 * through copy.
 */
package com.dornero.uvs.core.mediashare;

import java.io.Serializable;

public class BufferInfo implements Serializable {
    private int bufferCount = 0;
    private int minSize = 0;
    private int time = 0;

    public BufferInfo() {
    }

    /**
     * Private, so copies are made through copyOf or copy.
     */
    private BufferInfo(BufferInfo cpy) {
        this.bufferCount = cpy.bufferCount;
        this.minSize = cpy.minSize;
        this.time = cpy.time;
    }

    public static BufferInfo copyOf(BufferInfo bi) {
        return new BufferInfo(bi);
    }

    public BufferInfo copy() {
        return copyOf(this);
    }

    public int getBufferCount() {
        return bufferCount;
    }

    public void setBufferCount(int bufferCount) {
        this.bufferCount = bufferCount;
    }

    public int getMinSize() {
        return minSize;
    }

    public void setMinSize(int minSize) {
        this.minSize = minSize;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    @Override
    public String toString() {
        // Prints minSize and time only.
        return "BI=[minSize=" + minSize + ",time=" + time +"]";
    }
}
