/*
 * Serializes an on/off setting into a fixed-layout message. fillBuffer writes a type-93 header and
 * a declared size, then a short that is 1 when enabled and 0 otherwise, then constant fields and
 * four zero ints of padding.
 */
package com.dornero.uvs.core.uem;

import com.dornero.uvs.core.packet.PooledBuffer;

import java.nio.ByteBuffer;

public class UemEnableFlag extends PooledBuffer {

	private boolean enabled;
	public UemEnableFlag(boolean enabled)
	{
		this.enabled = enabled;
		reset();
	}
	@Override
	public int payloadSize() {
		return 100;
	}

	@Override
	public void fillBuffer(ByteBuffer buffer) {
		writeHeader(buffer, (byte) 93);
		buffer.putInt(0x21);  // size
		
		if( enabled ){
			buffer.putShort((short)1);
		}
		else{
			buffer.putShort((short)0);
		}

		buffer.putShort((short)1);
		buffer.put((byte)1);
		buffer.putInt(-1);
		buffer.putShort((short)0);
		buffer.putShort((short)0);
		buffer.putShort((short)0);
		buffer.putShort((short)0);	

		// paddings
		for( int i=0; i<4; i++ )
			buffer.putInt(0);
	}

	@Override
	public void onRecycled() {
	}

}
