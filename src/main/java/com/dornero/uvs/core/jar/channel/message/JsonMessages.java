/*
 * JSON text messages with code 0x12C sent as one length-prefixed UTF-8 string. JsonResponse
 * inherits the field, layout, code and readFrom from JsonRequest and changes only the request flag
 * and the toString label.
 */
package com.dornero.uvs.core.jar.channel.message;

import com.dornero.uvs.core.jar.channel.message.MessageIo.Message2;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

public class JsonMessages
{

	// 0x12C JSON Message
	public static class JsonRequest extends Message2
	{
		/**
		 * Must be non-null when written, since writeString encodes it with getBytes.
		 */
		String json;

		public String getJson()
		{
			return json;
		}

		public void setJson(String json)
		{
			this.json = json;
		}

		@Override
		public void writeTo(ByteBuffer body)
		{
			if (!MessageIo.writeString(body, json))
			{
				// By this point writeString has already put a truncated prefix and bytes into the
				// body; the exception stops send before the body is flipped.
				throw new BufferOverflowException();
			}
		}

		public void readFrom(ByteBuffer body)
		{
			// A length prefix larger than what remains throws BufferUnderflowException.
			json = MessageIo.readString(body);
		}

		@Override
		public boolean isRequest()
		{
			return true;
		}

		@Override
		public int getCode()
		{
			return 0x012C;
		}

		@Override
		public String toString()
		{

			StringBuilder builder = new StringBuilder();

			builder.append("JSON.Request");

			builder.append("=[");

			builder.append("JSON=");
			// The whole JSON text is included, so log lines grow with the message.
			builder.append(json);

			builder.append("]");

			return builder.toString();
		}

	}

	/**
	 * Shares the parent's code, so the header's request flag is the only thing telling a reply
	 * from a request.
	 */
	public static class JsonResponse extends JsonRequest
	{
		@Override
		public boolean isRequest()
		{
			return false;
		}

		@Override
		public String toString()
		{

			StringBuilder builder = new StringBuilder();

			// Same format as the request with the label changed.
			builder.append("JSON.Response");

			builder.append("=[");

			builder.append("JSON=");
			builder.append(json);

			builder.append("]");

			return builder.toString();
		}

	}
	
	
}
