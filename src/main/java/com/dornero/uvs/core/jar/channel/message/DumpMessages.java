/*
 * Dump request (code 200) carrying two ints and dump response (code 201) carrying one
 * length-prefixed UTF-8 string. The request writes and reads secondValue before firstValue, so
 * both methods must keep that order.
 */
package com.dornero.uvs.core.jar.channel.message;

import android.util.Log;

import com.dornero.uvs.core.jar.channel.message.MessageIo.Message2;

import java.nio.ByteBuffer;

public final class DumpMessages
{

	// 200
	public static class DumpRequest extends Message2 {
		
		/**
		 * No setters are shown, so the values come from readFrom.
		 */
		private int firstValue;
		private int secondValue;
		
		
		public int getFirstValue()
		{
			return firstValue;
		}
		
		public int getSecondValue()
		{
			return secondValue;
		}
		
		@Override
		public boolean isRequest()
		{
			return true;
		}
		
		@Override
		public void writeTo(ByteBuffer body)
		{
			// secondValue comes first on the wire; swapping only one of writeTo and readFrom would
			// exchange the two values.
			body.putInt(secondValue);
			body.putInt(firstValue);
		}
		
		public void readFrom(ByteBuffer body)
		{
			secondValue = body.getInt();
			firstValue = body.getInt();
		}
		
		@Override
		public int getCode()
		{
			return 200;
		}
		
	}

	// 201
	public static class DumpResponse extends Message2 {
		
		private String text;
		
		
		public String getText()
		{
			return text;
		}
		
		public void setText(String text)
		{
			this.text = text;
		}
		
		@Override
		public boolean isRequest()
		{
			return false;
		}
		
		@Override
		public void writeTo(ByteBuffer body)
		{
			// Text that does not fit is still sent, cut to the whole characters that fit, with a
			// matching length prefix; only the log records the cut.
			if (!MessageIo.writeString(body, text)) {
				Log.e("ProtoDump", "Dump data buffer is too small !");
			}
		}
		
		public void readFrom(ByteBuffer body)
		{
			text = MessageIo.readString(body);
		}
		
		@Override
		public int getCode()
		{
			return 201;
		}

	}

	
}
