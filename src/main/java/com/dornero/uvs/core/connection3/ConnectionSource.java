/*
 * Declares the contract for a byte connection: open and close, its type, address, port and MAC, a
 * timeout setting, and reads and writes that report failure as ProtocolException.
 */
package com.dornero.uvs.core.connection3;

import com.dornero.uvs.core.connection.ProtocolException;

import java.nio.ByteBuffer;

public interface ConnectionSource {

	public void open();

	public void close();

	public int getType();

	public String getAddress();

	public int getPort();

	public String getMac();

	public void setTimeout(int timeout) throws ProtocolException;

	public void read(byte[] data, int offset, int length) throws ProtocolException;

	public void write(byte[] data, int offset, int length) throws ProtocolException;

	public void writeData(byte[] data, int offset, int length, boolean flush) throws ProtocolException;

	public void write(ByteBuffer buffer) throws ProtocolException;

}
