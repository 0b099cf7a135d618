package com.dornero.uvs.core.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dornero.uvs.core.JNIUtilHelper;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The USB transport's packet encoding (PacketChecker encrypts a packet it resends; the receiver's
 * parseHeader decodes what the header marks encoded), through libuvs_util_helper's XOR (the native
 * stand-in in stubs/native). No other test reaches it: a resend needs the unit's NACK over USB.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketXorEncryptionTest {

    @Test
    public void anEncryptedBodyGoesOutEncodedAndIsRestoredWhenTheHeaderIsParsed() {
        assertTrue(JNIUtilHelper.isLoaded());
        byte[] body = "body of the packet".getBytes();
        Packet packet = new Packet(null, 48 + body.length);
        ByteBuffer buffer = packet.getBuffer();
        buffer.position(48);
        buffer.put(body);
        buffer.flip();
        packet.updateBodySize();

        packet.encrypt(0x11223344);

        byte[] sent = Arrays.copyOfRange(buffer.array(), buffer.arrayOffset() + 48, buffer.arrayOffset() + 48 + body.length);
        assertFalse(Arrays.equals(body, sent));
        buffer.limit(48 + body.length);
        packet.parseHeader();
        byte[] received = new byte[body.length];
        buffer.position(48);
        buffer.get(received);
        assertArrayEquals(body, received);
        assertTrue(packet.isEncrypted());
    }
}
