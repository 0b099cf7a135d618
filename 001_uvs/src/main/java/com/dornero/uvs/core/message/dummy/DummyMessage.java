package com.dornero.uvs.core.uem;

import com.dornero.uvs.core.packet.PooledBuffer;

import java.nio.ByteBuffer;

/**
 * Filler message of code 112 whose body is a length followed by that many zero bytes.
 */
public class UemDummy extends PooledBuffer {

	int size = 0;

	static private final byte[] padding = new byte[50 * 1024];

	public UemDummy(int n) {
		// The 30 KiB cap keeps every copy within the 50 KiB padding array.
		if (n > 30 * 1024) {
			throw new IllegalArgumentException("too large size");
		}
		size = n;
		reset();
	}
	
	public String toString() {
		return "UEM( Dummy ) - code : 112, size : " + size;
	}

	@Override
	public int payloadSize() {
		// Body is the 4-byte length plus size bytes; 40 is the header allowance every message here
		// reserves.
		return size + 44;
	}

	@Override
	public void fillBuffer(ByteBuffer buffer) {
		writeHeader(buffer, (byte) 112);
		buffer.putInt(size);
		buffer.put(padding, 0, size);
	}

	@Override
	public void onRecycled() {
	}

}
