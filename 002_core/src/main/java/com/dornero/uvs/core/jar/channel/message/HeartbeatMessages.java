/*
 * Defines a keep-alive request of type 10000 with an empty body, and an acknowledgement that
 * reuses that type and the empty encode but returns false from isRequest.
 */
package com.dornero.uvs.core.jar.channel.message;

import java.nio.ByteBuffer;

public final class HeartbeatMessages
{
	public static class HeartbeatAck extends Heartbeat
	{
		public HeartbeatAck(){ super(); }
		public boolean isRequest(){ return false; }
	}

    public static class Heartbeat extends MessageCodec.Message2
    {
    	public Heartbeat() { super(); }

        @Override
        public int getType() {
            return 10000;
        }

        @Override
        public boolean isRequest() {
            return true;
        }

        @Override
        public void encode(ByteBuffer buffer) {}
    }
}
