package com.dornero.uvs.core.jar.channel;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The engine's end of a plug-in channel listens where the plug-in's end connects: the loopback
 * address of this device, not every network it is on.
 */
public class TcpChannelTest {

    @Test
    public void theServerListensOnTheLoopbackAddressOnly() {
        TcpChannel server = new TcpChannel();
        server.setServerMode(true);
        server.listen("0");
        try {
            assertTrue(server.serverSocket.getInetAddress().toString(), server.serverSocket.getInetAddress().isLoopbackAddress());
        } finally {
            server.close();
        }
    }
}
