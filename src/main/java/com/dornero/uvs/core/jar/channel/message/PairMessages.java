/*
 * An int-pair request (code 0x1F4) and a string-pair response (code 0x1F5). Each readFrom reads in
 * the same order its writeTo wrote, and the request puts second before first on the wire.
 */
package com.dornero.uvs.core.jar.channel.message;

import com.dornero.uvs.core.jar.channel.message.MessageIo.Message2;

import java.nio.ByteBuffer;

public class PairMessages
{

	// 0x1F4
	public static class IntPairRequest extends Message2
	{

		/**
		 * No setters are shown, so the values come from readFrom.
		 */
		private int first;
		private int second;

		public int getFirst()
		{
			return first;
		}

		public int getSecond()
		{
			return second;
		}

		@Override
		public boolean isRequest()
		{
			return true;
		}

		@Override
		public void writeTo(ByteBuffer body)
		{
			// second comes first on the wire; writeTo and readFrom must swap together or the two
			// values trade places.
			body.putInt(second);
			body.putInt(first);
		}

		public void readFrom(ByteBuffer body)
		{
			second = body.getInt();
			first = body.getInt();
		}

		@Override
		public int getCode()
		{
			return 0x01F4;
		}

	}

	// 0x1F5
	public static class StringPairResponse extends Message2
	{

		/**
		 * Both strings must be non-null when written.
		 */
		private String first;
		private String second;

		public String getFirst()
		{
			return first;
		}

		public String getSecond()
		{
			return second;
		}

		public void setValues(String first, String second)
		{
			this.first = first;
			this.second = second;
		}

		@Override
		public boolean isRequest()
		{
			return false;
		}

		@Override
		public void writeTo(ByteBuffer body)
		{
			// When first is cut short, at most 3 bytes remain, so writing second's 4-byte prefix
			// throws BufferOverflowException.
			MessageIo.writeString(body, first);
			MessageIo.writeString(body, second);
		}

		public void readFrom(ByteBuffer body)
		{
			// Each string carries its own length prefix, so the second read starts right after the
			// first string's bytes.
			first = MessageIo.readString(body);
			second = MessageIo.readString(body);
		}

		@Override
		public int getCode()
		{
			return 0x01F5;
		}

	}
}
