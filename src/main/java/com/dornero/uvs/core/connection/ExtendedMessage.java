package com.dornero.uvs.core.connection;

import java.nio.ByteBuffer;

/**
 * An extended message from the sink: STX 0xF0, then a 39-byte header (0xFF, type, subtype, 22
 * reserved bytes, two unused lengths, a short) and the body length, then the body.
 */
public class ExtendedMessage {

	public static class Frame {
		public byte type;
		public byte subtype;
		public byte[] headerA = new byte[16];
		public byte[] headerB = new byte[6];
		public int size;
		public ByteBuffer buffer;

		public void allocateBody(int size) {
			buffer = ByteBuffer.allocate(size);
		}
	}
}
