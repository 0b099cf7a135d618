package com.dornero.uvs.core.mediashare.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dornero.uvs.core.connection3.SocketTransport;
import com.dornero.uvs.core.mediashare.buffer.MediaBuffer;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A media share's sender: an encoded frame handed to the Connection reaches the head unit's
 * socket in slices with the 12-byte header of packetization 2.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    @Test
    public void aFrameLargerThanOneSliceIsSentInTwoSlicesTheLastFlagged() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Socket phone = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
            Socket unit = server.accept();
            Connection connection = new Connection(new SocketTransport(phone));
            connection.setPacketization(2);

            byte[] frame = new byte[10000];
            for (int i = 0; i < frame.length; i++) {
                frame[i] = (byte) i;
            }
            MediaBuffer video = new MediaBuffer(null, (byte) 1, 100, frame.length);
            video.getBuffer().put(frame).flip();
            connection.write(video);

            DataInputStream in = new DataInputStream(unit.getInputStream());
            byte[] first = readSlice(in, 0x01, 8180, 1);
            byte[] last = readSlice(in, 0x81, 1820, 2);
            assertArrayEquals(Arrays.copyOfRange(frame, 0, 8180), first);
            assertArrayEquals(Arrays.copyOfRange(frame, 8180, 10000), last);

            connection.stop();
            unit.close();
        }
    }

    private static byte[] readSlice(DataInputStream in, int type, int length, int sequence) throws Exception {
        assertEquals(0x7e, in.readUnsignedByte());
        assertEquals(type, in.readUnsignedByte());
        assertEquals(length, in.readUnsignedShort());
        assertEquals(sequence, in.readInt());
        in.readInt();
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }
}
