/*
 * Builds a type-112 message body of n zero bytes copied from a shared static array. The
 * constructor rejects n above 30 KiB, and getBodySize reports n + 44, for example 1068 for n =
 * 1024.
 */
package com.dornero.uvs.core.message.dummy;

import com.dornero.uvs.core.message.BufferedMessage;

import java.nio.ByteBuffer;

public class DummyMessage extends BufferedMessage {

	int size = 0;

	static private final byte[] padding = new byte[50 * 1024];

	public DummyMessage(int n) {
		if (n > 30 * 1024) {
			throw new IllegalArgumentException("too large size");
		}
		size = n;
		prepare();
	}
	
	public String toString() {
		return "UEM( Dummy ) - code : 112, size : " + size;
	}

	@Override
	public int getBodySize() {
		return size + 44;
	}

	@Override
	public void writeBody(ByteBuffer buffer) {
		writeHeader(buffer, (byte) 112);
		buffer.putInt(size);
		buffer.put(padding, 0, size);
	}

	@Override
	public void onRecycle() {
	}

}
