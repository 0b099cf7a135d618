/*
 * Carries one int lock value as a type-82 message; fillBuffer declares a length of 8, which covers
 * the lock int and the zero int written after it.
 */
package com.dornero.uvs.core.uem;

import com.dornero.uvs.core.packet.PooledBuffer;

import java.nio.ByteBuffer;

public class UemScreenLock extends PooledBuffer {

	int lock;

	@Override
	public String toString() {
		return "UEM( ScreenLock ) - lock : " + lock;
	}

	@Override
	public int payloadSize() {
		return 52;
	}

	@Override
	public void fillBuffer(ByteBuffer byteBuffer) {
		writeHeader(byteBuffer, (byte) 82);
		byteBuffer.putInt(8);
		byteBuffer.putInt(lock);
		byteBuffer.putInt(0);
	}

	@Override
	public void onRecycled() {
	}

	public UemScreenLock(int lock) {
		this.lock = lock;
		reset();
	}
}
