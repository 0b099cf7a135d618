/*
 * Carries eight screen settings as a message of type 0x50, built through a nested builder whose
 * values the message constructor copies before serializing them once. Fields left unset in the
 * builder stay 0 and are written as 0. After construction the message fields are only read, by
 * writeBody and toString.
 */
package com.dornero.uvs.core.message.uem;

import com.dornero.uvs.core.message.BufferedMessage;
import com.dornero.uvs.core.utils.Dimension;

import java.nio.ByteBuffer;

public class ScreenConfigMessage extends BufferedMessage {

    private int originalWidth;
    private int originalHeight;
    private int currentWidth;
    private int currentHeight;
    private int viewMode;
    private int rotation;
    private int lock;
    private int quick;

    /**
     * Collects values with chained setters; build may be called more than once, each call creating
     * and serializing a new message from the current values.
     */
    public static class ScreenConfigBuilder {
        int originalWidth;
        int originalHeight;
        int currentWidth;
        int currentHeight;
        int viewMode;
        int rotation;
        int lock;
        int quick;

        /**
         * Reads width and height from the given Dimension at call time, so a null size throws
         * here.
         */
        public ScreenConfigBuilder setOriginalSize(Dimension size) {
            this.originalWidth = size.getWidth();
            this.originalHeight = size.getHeight();
            return this;
        }

        public ScreenConfigBuilder setCurrentSize(int width, int height) {
            this.currentWidth = width;
            this.currentHeight = height;
            return this;
        }

        public ScreenConfigBuilder setViewMode(int viewMode) {
            this.viewMode = viewMode;
            return this;
        }

        public ScreenConfigBuilder setRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public ScreenConfigBuilder setLock(int lock) {
            this.lock = lock;
            return this;
        }

        public ScreenConfigBuilder setQuick(int quick) {
            this.quick = quick;
            return this;
        }

        /**
         * The returned message already holds its serialized buffer, since its constructor calls
         * prepare.
         */
        public ScreenConfigMessage build() {
            return new ScreenConfigMessage(this);
        }

    }

    @Override
    public int getBodySize() {
        // The 36 header bytes, 32 body bytes and 8 more; writeBody fills 72 of these 76.
        return 8 + 8 + 4 + 16 + 32 + 8;
    }

    @Override
    public void onRecycle() {

    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("UEM( ScreenConfig ) - ");

        builder.append("Original FB( ");
        builder.append(originalWidth);
        builder.append(", ");
        builder.append(originalHeight);
        builder.append( " ), ");

        builder.append("Current FB( ");
        builder.append(currentWidth);
        builder.append(", ");
        builder.append(currentHeight);
        builder.append( " ), ");

        builder.append("ViewMode(");
        builder.append(viewMode);
        builder.append( "), ");

        builder.append("Rotation(");
        builder.append(rotation);
        builder.append( "), ");

        builder.append("Lock(");
        builder.append(lock);
        builder.append( "), ");

        builder.append("Quick(");
        builder.append(quick);
        builder.append( ")");

        return builder.toString();

    }

    @Override
    public void writeBody(ByteBuffer buffer) {
        // Body length 32 is the eight ints below, written in builder order: original size, current
        // size, view mode, rotation, lock, quick.
        writeHeader(buffer, (byte) 0x50);

        // body length
        buffer.putInt(32);

        // body
        buffer.putInt(originalWidth);
        buffer.putInt(originalHeight);
        buffer.putInt(currentWidth);
        buffer.putInt(currentHeight);
        buffer.putInt(viewMode);
        buffer.putInt(rotation);
        buffer.putInt(lock);
        buffer.putInt(quick);
    }

    /**
     * All fields must be copied before prepare, because writeBody reads them while filling the
     * buffer.
     */
    public ScreenConfigMessage(ScreenConfigBuilder builder) {
        this.originalWidth = builder.originalWidth;
        this.originalHeight = builder.originalHeight;
        this.currentWidth = builder.currentWidth;
        this.currentHeight = builder.currentHeight;
        this.viewMode = builder.viewMode;
        this.rotation = builder.rotation;
        this.lock = builder.lock;
        this.quick = builder.quick;

        prepare();
    }
}
