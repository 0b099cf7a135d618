/*
 * Exposes an open accessory ParcelFileDescriptor as a ByteTransport through a FileInputStream and
 * a FileOutputStream on the same descriptor. A sticky failed flag makes every read and write after
 * the first read error throw, so one failure ends the session. close shuts both streams and then
 * the descriptor.
 */
package com.dornero.uvs.core.usbaccessory;

import android.os.ParcelFileDescriptor;

import com.dornero.uvs.core.transport.ByteTransport;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * USB 보조기기 장치 기반의 input/output stream 관리
 */
public class AccessoryStream implements ByteTransport {

    private ParcelFileDescriptor descriptor;
    private FileInputStream input;
    private FileOutputStream output;

    private FileDescriptor fileDescriptor;
    /**
     * Set by read on end of stream or on any error and never cleared; write checks it but never
     * sets it.
     */
    private AtomicBoolean failed = new AtomicBoolean(false);

    public AccessoryStream(ParcelFileDescriptor descriptor) {

        this.descriptor = descriptor;
        this.fileDescriptor = descriptor.getFileDescriptor();

        this.input = new FileInputStream(fileDescriptor);
        this.output = new FileOutputStream(fileDescriptor);
    }

    @Override
    public void close() {
        // The closes run in order, and an IOException in one skips the rest; descriptor is nulled
        // either way. input and output stay set, so later reads fail on the closed stream and set
        // failed.
        try {
            if (this.input != null) {
                this.input.close();
            }

            if (this.output != null) {
                this.output.close();
            }

            if (this.descriptor != null) {
                this.descriptor.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        this.descriptor = null;
    }

    /**
     * timeout_ms is not passed on, so the call blocks for as long as FileInputStream.read does.
     */
    @Override
    public int read(byte[] buffer, int position, int length, int timeout_ms) throws IOException {
        if (this.failed.get()) {
            throw new IOException("error has already occurred.");
        }

        try {
            if (this.input == null) {
                this.failed.set(true);
                throw new IOException("Input stream was closed.");
            }

            int readCount = this.input.read(buffer, position, length);
            // -1 means end of stream, which marks the session failed.
            if (readCount <= -1) {
                this.failed.set(true);
                throw new IOException("USB EOF");
            }
            return readCount;
        }
        catch (Exception e) {
            this.failed.set(true);
            throw new IOException(e);
        }
    }

    @Override
    public void write(byte[] buffer, int position, int length) throws IOException {
        try {
            if (this.output == null) {
                throw new IOException("Output stream was closed.");
            }

            if (this.failed.get()) {
                throw new IOException("error has already occurred.");
            }

            this.output.write(buffer, position, length);
        }
        catch (Exception e) {
            throw new IOException(e);
        }
    }
}
