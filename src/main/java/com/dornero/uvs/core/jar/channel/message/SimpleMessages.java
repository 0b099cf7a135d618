/*
 * A no-op message with code 0x2710 and an empty body; NoopResponse reuses it and only reports
 * itself as a response.
 */
package com.dornero.uvs.core.jar.channel.message;

import com.dornero.uvs.core.jar.channel.message.MessageIo.Message2;

import java.nio.ByteBuffer;

public class SimpleMessages
{

	public static class NoopRequest extends Message2
	{

		@Override
		public boolean isRequest()
		{
			return true;
		}

		/**
		 * Empty on purpose, so send flips a cleared buffer and the body has zero length.
		 */
		@Override
		public void writeTo(ByteBuffer body)
		{

		}

		@Override
		public int getCode()
		{
			return 0x2710;
		}

	}

	/**
	 * Same code and empty body as the request; only the header's request flag differs.
	 */
	public static class NoopResponse extends NoopRequest
	{
		@Override
		public boolean isRequest()
		{
			return false;
		}
	}
	

}
