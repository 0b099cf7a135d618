/*
 * Two message bodies that share code 0 and differ in the request flag that send writes into the
 * header: StringMessage goes out as a request with length-prefixed UTF-8 text, and IntPairMessage
 * goes out as a response with two ints. Each readFrom reads fields in the same order its writeTo
 * wrote them.
 */
package com.dornero.uvs.core.jar.channel.message;

import com.dornero.uvs.core.jar.channel.message.MessageIo.Message2;

import java.nio.ByteBuffer;

public final class BasicMessages
{

	// 0x000 String
	public static class StringMessage extends Message2
	{
		String text;

		public String getText()
		{
			return text;
		}

		public void setText(String text)
		{
			this.text = text;
		}

		@Override
		public void writeTo(ByteBuffer body)
		{
			// text must be non-null, and a truncated write is not reported because the boolean
			// result is ignored.
			MessageIo.writeString(body, text);
		}

		public void readFrom(ByteBuffer body)
		{
			text = MessageIo.readString(body);
		}

		@Override
		public boolean isRequest()
		{
			return true;
		}

		@Override
		public int getCode()
		{
			return 0x000;
		}

	}

	// 0x000 Int Pair
	public static class IntPairMessage extends Message2
	{
		int first = 0;
		int second = 0;

		public int getFirst()
		{
			return first;
		}

		public int getSecond()
		{
			return second;
		}

		public void setValues(int first, int second)
		{
			this.first = first;
			this.second = second;
		}

		@Override
		public void writeTo(ByteBuffer body)
		{
			// The body is 8 bytes: first, then second.
			body.putInt(first);
			body.putInt(second);
		}

		public void readFrom(ByteBuffer body)
		{
			first = body.getInt();
			second = body.getInt();
		}

		@Override
		public boolean isRequest()
		{
			// With the same code as StringMessage, this flag is the only header difference between
			// the two.
			return false;
		}

		@Override
		public int getCode()
		{
			return 0x000;
		}

	}
}
