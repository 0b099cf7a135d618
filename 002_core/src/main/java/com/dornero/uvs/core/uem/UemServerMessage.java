/*
 * Builds a type-87 server notice whose layout depends on type. Type 1 writes a fixed block, -1
 * writes the reason as UTF-16LE text, and any other type writes only the header and padding.
 * payloadSize encodes the reason into payload and fillBuffer reads it, so payloadSize must run
 * before fillBuffer; onRecycled clears payload again.
 */
package com.dornero.uvs.core.uem;

import com.dornero.uvs.core.packet.PooledBuffer;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class UemServerMessage extends PooledBuffer {
	
	private String reason = null;
	private int type = 0;
	byte[] payload = null;

	public UemServerMessage(int n, String reason) {
		type = n;
		this.reason = reason;
		reset();
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("UEM(ServerMessage) - ");
		
		switch(type){
		case 1:
			builder.append("type( disconnection by user ) ");
			break;
		case 2:
			builder.append("type( simple notification ) ");
			break;
		case -1:
			builder.append("type( simple notification and disconnect ), ");
			builder.append("reason( ").append(reason).append(" ");
			break;
		default:
			builder.append("invalid type");
		}
		return builder.toString();
	}

	@Override
	public int payloadSize() {
		int size = 108;
		// Only type -1 with a reason adds text bytes; for example, reason "ab" encodes to 4 bytes,
		// giving 112.
		if (reason != null && type == -1) {
			try {
				payload = reason.getBytes("UTF-16LE");
				size += payload.length;
			} catch (UnsupportedEncodingException e) {
				
				e.printStackTrace();
				payload = null;
				size = 0;
			}
		}
		return size;
	}

	@Override
	public void fillBuffer(ByteBuffer byteBuffer) {
		writeHeader(byteBuffer, (byte) 87);
		
		if (type == 1) {
			byteBuffer.putInt(0x40);	//  size
			byteBuffer.putInt(1);	//  type
			
			byteBuffer.putInt(0);
			byteBuffer.putInt(0);
			byteBuffer.putInt(0);
		} 
		else if (type == -1) {

			byte[] buffer = new byte[payload.length + 4];
			System.arraycopy(payload, 0, buffer, 0, payload.length);
			
			// The text is followed by four zero bytes. For the 4-byte "ab" payload, buffer is 8
			// long and the declared size is 8 + 12 + 4 + 48 = 72.
			byteBuffer.putInt(buffer.length + 12 + 4 + 48);	//  size
			byteBuffer.putInt(-1);		//  type
			
			byteBuffer.putInt(0);
			byteBuffer.putInt(buffer.length);
			byteBuffer.put(buffer);
			
			byteBuffer.putInt(0);
		}
		// padding
		for(int i=0; i<12; i++){
			byteBuffer.putInt(0);
		}
	}

	@Override
	public void onRecycled() {
		payload = null;
	}

}
