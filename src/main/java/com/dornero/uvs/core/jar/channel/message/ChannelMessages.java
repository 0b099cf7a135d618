/*
 * Two message bodies: code 600, a request carrying an int and a length-prefixed string, and code
 * 601, a response carrying a request id and a RemoteChannelInfo turned into bytes by its own
 * serialize and deserialize methods. Both read fields back in the order they wrote them.
 */
package com.dornero.uvs.core.jar.channel.message;

import com.dornero.uvs.core.jar.channel.Channel2.RemoteChannelInfo;
import com.dornero.uvs.core.jar.channel.message.MessageIo.Message2;

import java.nio.ByteBuffer;

public class ChannelMessages {

	// 600
	public static class IdStringMessage extends Message2 {

		int number;
		String text;

		public void setNumberAndText(int number, String text) {
			this.number = number;
			this.text = text;
		}

		public int getNumber() {
			return number;
		}
		
		public String getText() {
			return text;
		}

		@Override
		public boolean isRequest() {
			return true;
		}

		@Override
		public void writeTo(ByteBuffer body) {
			// Body is a 4-byte number followed by the text's 4-byte length and UTF-8 bytes; text
			// must be non-null.
			body.putInt(number);
			MessageIo.writeString(body, text);
		}

		public void readFrom(ByteBuffer body) {
			number = body.getInt();
			text = MessageIo.readString(body);
		}

		@Override
		public int getCode() {
			return 600;
		}
	}

	// 601
	public static class ChannelInfoMessage extends Message2 {
		/**
		 * Written before the info bytes and read back first.
		 */
		int requestId;
		RemoteChannelInfo channelInfo;

		public RemoteChannelInfo getChannelInfo() {
			return channelInfo;
		}

		public void setChannelInfo(RemoteChannelInfo channelInfo, int requestId) {
			this.requestId = requestId;
			this.channelInfo = channelInfo;
		}

		@Override
		public boolean isRequest() {
			return false;
		}

		@Override
		public void writeTo(ByteBuffer body) {
			RemoteChannelInfo channelInfo = this.channelInfo;
			// Checked before anything is written, so a missing info leaves the cleared body empty
			// instead of half filled.
			if (channelInfo == null) {
				throw new IllegalArgumentException("channel info is null");
			}
			byte[] bytes = RemoteChannelInfo.serialize(channelInfo);
			body.putInt(requestId);
			// writeBytes checks no space, so bytes that do not fit make ByteBuffer.put throw
			// BufferOverflowException.
			MessageIo.writeBytes(body, bytes);
		}

		public void readFrom(ByteBuffer body) {
			requestId = body.getInt();
			// A length prefix that is negative or larger than what remains throws
			// BufferUnderflowException before any bytes are read.
			channelInfo = RemoteChannelInfo.deserialize(MessageIo.readBytes(body));
		}

		@Override
		public int getCode() {
			return 601;
		}

	}
}
