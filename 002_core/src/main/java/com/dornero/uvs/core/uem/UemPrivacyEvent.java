/*
 * Carries one int event code as a type-83 message, with the same code shown by toString.
 */
package com.dornero.uvs.core.uem;

import com.dornero.uvs.core.packet.PooledBuffer;

import java.nio.ByteBuffer;

public class UemPrivacyEvent extends PooledBuffer{

	int eventCode;
	public UemPrivacyEvent(int eventCode)
	{
		this.eventCode = eventCode;
		reset();
	}
	@Override
	public String toString() {
		return "UEM : PrivacyEvent - code : " + eventCode;
	}


	@Override
	public int payloadSize() {
		return 68;
	}

	@Override
	public void fillBuffer(ByteBuffer buffer) {
		writeHeader(buffer, (byte) 83);
		// 24 is six 4-byte ints: the event code plus the five constant ints written after it.
		buffer.putInt(24);  // size
		buffer.putInt(eventCode);  // code
		buffer.putInt(0x2710);
		buffer.putInt(0);
		buffer.putInt(0);
		buffer.putInt(0);
		buffer.putInt(0);	
	}

	@Override
	public void onRecycled() {
		
	}

}
