/*
 * Defines the dump request, type 200, which carries an offset and a length, and the dump data
 * response, type 201, which carries one string. The request's fields are private and have no
 * setters, so only decode fills them. Both classes decode their fields in the order they encode
 * them.
 */
package com.dornero.uvs.core.jar.channel.message;

import android.util.Log;

import java.nio.ByteBuffer;

public final class DumpMessages
{
	public static class DumpRequest extends MessageCodec.Message2
	{
		private int offset;
		private int length;

		/**
		 * Creates a new instance.
		 */
		public DumpRequest()
		{
			super();
		}

		public int getLength(){ return length; }
		public int getOffset(){ return offset; }

		@Override
		public int getType() { return 200; }

		@Override
		public boolean isRequest()
		{
			return true;
		}

		@Override
		public void encode(ByteBuffer buffer)
		{
			buffer.putInt(offset);
			buffer.putInt(length);
		}

		public void decode(ByteBuffer buffer) {
			this.offset = buffer.getInt();
			this.length = buffer.getInt();
		}
	}

	public static class DumpData extends MessageCodec.Message2
	{
		private String data;

		/**
		 * Creates a new instance.
		 */
		public DumpData()
		{
			super();
		}

		public String getData(){
			return this.data;
		}

		public void setData(String data){
			this.data = data;
		}

		@Override
		public int getType() {
			return 201;
		}

		@Override
		public boolean isRequest() {
			return false;
		}

		@Override
		public void encode(ByteBuffer buffer)
		{
			// writeString returns false when the text had to be cut to fit; the shortened text
			// stays in the buffer and the message is only logged.
			if ( ! MessageCodec.writeString( buffer, data ) )
			{
				Log.e("ProtoDump","Dump data buffer is too small !");
			}
		}

		public void decode(ByteBuffer buffer)
		{
			this.data = MessageCodec.readString( buffer );
		}
	}
}
