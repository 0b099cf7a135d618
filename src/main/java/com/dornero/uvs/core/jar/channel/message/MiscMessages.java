/*
 * One request body, code 0x2328, holding a flag sent as a 4-byte int followed by a length-prefixed
 * UTF-8 string.
 */
package com.dornero.uvs.core.jar.channel.message;

import com.dornero.uvs.core.jar.channel.message.MessageIo.Message2;

import java.nio.ByteBuffer;

public class MiscMessages
{

	// 0x2328
	public static class FlagStringMessage extends Message2
	{

		/**
		 * No setters are shown, so the values come from readFrom.
		 */
		private boolean flag;
		private String text;

		public String getText()
		{
			return text;
		}

		public boolean isFlag()
		{
			return flag;
		}

		@Override
		public boolean isRequest()
		{
			return true;
		}

		@Override
		public void writeTo(ByteBuffer body)
		{
			// true is sent as 1 and false as 0.
			body.putInt(flag ? 1 : 0);
			MessageIo.writeString(body, text);
		}

		public void readFrom(ByteBuffer body)
		{
			// Any nonzero value reads as true, so a received 2 becomes true.
			flag = body.getInt() != 0;
			// Throws BufferUnderflowException when the length prefix exceeds what remains.
			text = MessageIo.readString(body);
		}

		@Override
		public int getCode()
		{
			return 0x2328;
		}

	}
}
