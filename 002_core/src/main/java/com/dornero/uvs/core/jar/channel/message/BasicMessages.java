/*
 * Holds two small message types built on MessageCodec.Message2: a pair of ints sent as a response
 * and a UTF-8 string sent as a request. Both report type 0, so a receiver tells them apart only by
 * the request flag. Each decode reads its fields in the order its encode writes them.
 */
package com.dornero.uvs.core.jar.channel.message;

import java.nio.ByteBuffer;

public final class BasicMessages
{
	public static class IntPairMessage extends MessageCodec.Message2
	{
		int first    =0;
		int second   =0;

		public IntPairMessage(){
			super();
		}

		public int getFirst(){
			return first;
		}
		public int getSecond(){
			return second;
		}

		public void set(int first, int second){
			this.first = first;
			this.second = second;
		}

		@Override
		public int getType() {
			return 0;
		}

		@Override
		public boolean isRequest() {
			return false;
		}

		@Override
		public void encode(ByteBuffer buffer) {
			// Encodes as 8 bytes: first, then second, 4 bytes each.
			buffer.putInt(this.first);
			buffer.putInt(this.second);
		}

		public void decode(ByteBuffer buffer) {

			this.first = buffer.getInt();
			this.second = buffer.getInt();
		}
	}

	public static class StringMessage extends MessageCodec.Message2
	{
		String text;

		public StringMessage()
		{
			super();
		}

		public String getText()
		{
			return this.text;
		}

		public void setText(String str)
		{
			this.text = str;
		}

		@Override
		public int getType()
		{
			return 0;
		}

		@Override
		public boolean isRequest(){
			return true;
		}

		@Override
		public void encode(ByteBuffer buffer)
		{
			// Writes a 4-byte length and then the UTF-8 bytes, so "abc" takes 7 bytes.
			MessageCodec.writeString(buffer, text);
		}

		public void decode(ByteBuffer buffer) {
			this.text = MessageCodec.readString(buffer);
		}
	}
}
