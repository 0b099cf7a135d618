package com.dornero.uvs.core.transport;

import com.dornero.uvs.core.protocol.ProtocolException;

import java.nio.ByteBuffer;

/**
 * Byte-stream link to a sink. Both implementations fill the whole requested range on read or throw
 * ProtocolException.
 */
public interface Transport {

	public void open();

	public void close();

	public int getTransportType();

	public String getAddress();

	public void setReadTimeout(int timeout) throws ProtocolException;

	public void read(byte[] data, int offset, int length) throws ProtocolException;

	public void write(byte[] data, int offset, int length) throws ProtocolException;

	public void writeFlush(byte[] data, int offset, int length, boolean flush) throws ProtocolException;

	public void writeBuffer(ByteBuffer buffer) throws ProtocolException;

}
