/*
 * Exposes a claimed UsbDeviceConnection and its in and out endpoints as a ByteTransport, reading
 * and writing with bulk transfers.
 */
package com.dornero.uvs.core.usb.host;

import android.annotation.TargetApi;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.dornero.uvs.core.usb.ByteTransport;

import java.io.IOException;

@TargetApi(18)
public class HostBulkStream implements ByteTransport {

    private UsbDeviceConnection connection = null;
    private UsbEndpoint inEndpoint = null;
    private UsbEndpoint outEndpoint = null;

    public HostBulkStream(UsbDeviceConnection connection, UsbEndpoint inEndpoint, UsbEndpoint outEndpoint) {
        this.connection = connection;
        this.inEndpoint = inEndpoint;
        this.outEndpoint = outEndpoint;
    }

    /**
     * Releases nothing; the wrapped connection is released and closed by
     * UsbHostConnection.detachDevice.
     */
    @Override
    public void close() {
    }

    /**
     * Returns the bulkTransfer count unchanged, so a negative value signals a failure or timeout
     * instead of throwing.
     */
    @Override
    public int read(byte[] buffer, int position, int length, int timeout_ms) throws IOException {
        if (connection == null || inEndpoint == null) {
            throw new IOException("stream was closed.");
        }
        return connection.bulkTransfer(inEndpoint, buffer, position, length, timeout_ms);
    }

    @Override
    public void write(byte[] buffer, int position, int length) throws IOException {
        if (connection == null || outEndpoint == null) {
            throw new IOException("stream was closed.");
        }
        // A timeout of 0 makes bulkTransfer wait with no limit.
        writeWithTimeout(buffer, position, length, 0);
    }

    public void writeWithTimeout(byte[] buffer, int position, int length, int timeout_ms) throws IOException {
        if (connection == null || outEndpoint == null) {
            throw new IOException("stream was closed.");
        }
        int transferred = connection.bulkTransfer(outEndpoint, buffer, position, length, timeout_ms);
        // Also catches negative results: a 512-byte write that returns 300 or -1 throws in both
        // cases.
        if (transferred < length) {
            throw new IOException("bulk write transferred " + transferred + " of " + length + " bytes.");
        }
    }
}
