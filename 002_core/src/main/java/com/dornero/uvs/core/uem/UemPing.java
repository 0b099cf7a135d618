/*
 * Carries one int ping id: fillBuffer writes a type-81 header, a length of 4 covering exactly that
 * one int, then the id, which toString also reports.
 */
package com.dornero.uvs.core.uem;

import com.dornero.uvs.core.packet.PooledBuffer;

import java.nio.ByteBuffer;

public class UemPing extends PooledBuffer {

	int pingId;

	@Override
	public String toString() {
		return "UEM( Ping ) - code : " + pingId;
	}

	@Override
	public int payloadSize() {
		return 48;
	}

	@Override
	public void fillBuffer(ByteBuffer buffer) {
		writeHeader(buffer, (byte) 81);
		buffer.putInt(4);
		buffer.putInt(pingId);
	}

	@Override
	public void onRecycled() {
	}

	public UemPing(int pingId)
	{
		this.pingId = pingId;
		reset();
	}
}
