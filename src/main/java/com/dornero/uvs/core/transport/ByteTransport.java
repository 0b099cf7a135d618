package com.dornero.uvs.core.transport;

import java.io.IOException;

/**
 * Base interface for packet communication over usb.
 */
public interface ByteTransport {

    /** Close transfer */
    public void close();

    /**
     * Read byte array
     * @param buffer Buffer to contain read data
     * @param offset Offset of buffer
     * @param length Length to be read
     * @param timeout Timeout in millisecond
     * @return Length of read
     * @throws IOException IO exception caused by read data
     */
    public int read(byte[] buffer, int offset, int length, int timeout) throws IOException;

    /**
     * Write byte array
     * @param data Data to write
     * @param offset Offset of data
     * @param length Length to be write
     * @throws IOException IO exception caused by write data
     */
    public void write(byte[] data, int offset, int length) throws IOException;

}
