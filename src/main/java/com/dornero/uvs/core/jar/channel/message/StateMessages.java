/*
 * State request and response with code 0x190: the request carries a state number and a value, and
 * the response carries only the state. The response is built from a request through copyFrom, and
 * the two differ on the wire only by body length and the header's request flag.
 */
package com.dornero.uvs.core.jar.channel.message;

import com.dornero.uvs.core.jar.channel.message.MessageIo.Message2;

import java.nio.ByteBuffer;

public class StateMessages
{

	// 0x190 State Request
	public static class StateRequest extends Message2
	{
		/**
		 * reset, setReady and setStateValue are the only setters and move between the listed
		 * states.
		 */
		private int state; // 0 reset, 1 ready, 2 value set
		private int value;

		public int getValue()
		{
			return value;
		}

		public int getState()
		{
			return state;
		}

		public void reset()
		{
			state = 0;
			value = 0;
		}

		public void setReady()
		{
			// Keeps the previous value; only reset clears it.
			state = 1;
		}

		public void setStateValue(int value)
		{
			// The state and value are set together, so a state of 2 always comes with the value it
			// was set with.
			state = 2;
			this.value = value;
		}

		@Override
		public boolean isRequest()
		{
			return true;
		}

		@Override
		public void writeTo(ByteBuffer body)
		{
			// Body is 8 bytes: state, then value.
			body.putInt(state);
			body.putInt(value);
		}

		public void readFrom(ByteBuffer body)
		{
			state = body.getInt();
			value = body.getInt();
		}

		@Override
		public int getCode()
		{
			return 0x0190;
		}
	}

	// 0x190 State Response
	public static class StateResponse extends Message2
	{
		/**
		 * Protected, so a subclass can set it without copyFrom.
		 */
		protected int state;

		public void copyFrom(StateRequest request)
		{
			// Only the state is copied; the request's value is not sent back.
			state = request.getState();
		}

		@Override
		public boolean isRequest()
		{
			return false;
		}

		@Override
		public void writeTo(ByteBuffer body)
		{
			// Body is 4 bytes, half the size of the request body.
			body.putInt(state);
		}

		public void readFrom(ByteBuffer body)
		{
			state = body.getInt();
		}

		@Override
		public int getCode()
		{
			return 0x0190;
		}
	}

	
}
