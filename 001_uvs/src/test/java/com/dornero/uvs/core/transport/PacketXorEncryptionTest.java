package com.dornero.uvs.core.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dornero.uvs.core.JNIUtilHelper;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The packet XOR encoding, done by libuvs_util_helper (the native stand-in in stubs/native). */
@RunWith(RobolectricTestRunner.class)
public class PacketXorEncryptionTest {

    @Test
    public void encryptedBodyIsXoredWithTheKeyAndRestoredWhenTheHeaderIsParsed() {
        assertTrue(JNIUtilHelper.isLoaded());
        byte[] body = "body of the packet".getBytes();
        Packet packet = new Packet(null, 48 + body.length);
        ByteBuffer buffer = packet.getBuffer();
        buffer.position(48);
        buffer.put(body);
        buffer.flip();
        packet.updateBodySize();

        packet.encrypt(0x11223344);

        byte[] key = {0x11, 0x22, 0x33, 0x44};
        for (int i = 0; i < body.length; i++) {
            assertEquals(body[i] ^ key[(48 + i) % 4], buffer.get(48 + i));
        }
        buffer.limit(48 + body.length);
        packet.parseHeader();
        byte[] received = new byte[body.length];
        buffer.position(48);
        buffer.get(received);
        assertArrayEquals(body, received);
        assertTrue(packet.isEncrypted());
    }
}
