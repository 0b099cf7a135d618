/*
 * Holds per-track buffer settings: capacity, minimum size and a time value. copy and copyOf
 * duplicate all three fields through the private constructor, and toString reports minSize and
 * time.
 */
package com.dornero.uvs.core.mediashare;

import java.io.Serializable;

public class BufferInfo implements Serializable {

    private int capacity = 0;
    private int minSize = 0;
    private int time = 0;

    public BufferInfo() {}

    /**
     * Private, so copies are made only through copyOf or copy; a null src throws.
     */
    private BufferInfo(BufferInfo src) {
        this.capacity = src.capacity;
        this.minSize = src.minSize;
        this.time = src.time;
    }


    public static BufferInfo copyOf(BufferInfo src) {
        return new BufferInfo(src);
    }

    public BufferInfo copy() {
        return copyOf(this);
    }


    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public void setMinSize(int minSize) {
        this.minSize = minSize;
    }

    public int getMinSize() {
        return minSize;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getTime() {
        return this.time;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        sb.append("BI=[");
        sb.append("minSize=").append(minSize);
        sb.append(",time=").append(time);
        sb.append("]");

        return sb.toString();
    }

}
