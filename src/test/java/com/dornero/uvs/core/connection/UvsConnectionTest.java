package com.dornero.uvs.core.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dornero.uvs.core.UVSNatives;
import com.dornero.uvs.core.connection3.SocketTransport;
import com.dornero.uvs.core.protocol.MessageFactory;
import com.dornero.uvs.core.protocol.messages.MirroringXmlManager;
import com.dornero.uvs.core.protocol.messages.SafeDrivingStateHandler;
import com.dornero.uvs.core.sink.ConnectionInfo;
import com.dornero.uvs.core.sink.SinkInfo;
import com.dornero.uvs.core.utils.Dimension;

import headunit.HeadUnitStandIn;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/** A sink connection on a loopback socket, with the head-unit stand-in as the sink. */
@RunWith(RobolectricTestRunner.class)
public class UvsConnectionTest {

    @Test
    public void headUnitXmlReachesItsHandlerAndEngineMessagesReachTheUnit() throws Exception {
        UVSNatives.loadLibraries(RuntimeEnvironment.getApplication());
        final CountDownLatch sinkReady = new CountDownLatch(1);
        final CountDownLatch stateParsed = new CountDownLatch(1);
        final AtomicBoolean safeDriving = new AtomicBoolean();
        final MirroringXmlManager xmlManager = new MirroringXmlManager();
        xmlManager.addHandler(new SafeDrivingStateHandler(enabled -> {
            safeDriving.set(enabled);
            stateParsed.countDown();
        }));
        final AtomicReference<UvsConnection> engineSide = new AtomicReference<>();

        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             HeadUnitStandIn unit = new HeadUnitStandIn(HeadUnitStandIn.defaultSinkInfo())) {
            Thread accept = new Thread(() -> {
                try {
                    // As SourceEngine.startConnection and ConnectionManager join it: accepted once
                    // connected, XML frames handed to the XML manager.
                    UvsConnection connection = new UvsConnection(new SocketTransport(server.accept()), null,
                            new Dimension(800, 480), new UvsConnection.ConnectionHandler() {
                                public void onSinkXml(UvsConnection c, XmlPullParser parser) { }
                                public void onSinkInfo(UvsConnection c, SinkInfo info) { sinkReady.countDown(); }
                                public void onFrame(UvsConnection c, ExtendedMessage.Frame frame) {
                                    xmlManager.parse(new String(frame.buffer.array(), StandardCharsets.UTF_8), c);
                                }
                                public void onDisplaySize(int width, int height, int x, int y) { }
                                public void onFramebufferRequest(boolean flag) { }
                                public void onBlockingRequest(boolean flag) { }
                            }, new ConnectionInfo());
                    connection.setCallback(new UvsConnection.ConnectionCallback() {
                        public void onConnecting(UvsConnection c) { }
                        public void onConnectFailed(UvsConnection c) { }
                        public void onConnected(UvsConnection c) { c.notifyAcception(true); }
                        public void onDisconnected(UvsConnection c) { }
                    });
                    engineSide.set(connection);
                    connection.start();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            accept.start();
            unit.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort()));
            assertTrue(sinkReady.await(5, TimeUnit.SECONDS));
            UvsConnection connection = engineSide.get();
            try {
                unit.xml("<UVS><SafeDrivingState><State>1</State></SafeDrivingState></UVS>");
                assertTrue(stateParsed.await(5, TimeUnit.SECONDS));
                assertTrue(safeDriving.get());

                // A simple event over 32767 bytes and a desktop size request before another
                // encoding leave the link up, so the ping below is still answered.
                unit.simpleEvent(9, new int[8200]);
                unit.setEncodings(-308, 9);
                unit.ping(7);
                HeadUnitStandIn.Received pong = unit.await(HeadUnitStandIn.EXTENDED, HeadUnitStandIn.TYPE_PING, 5000);
                assertNotNull(pong);
                assertEquals(7, ByteBuffer.wrap(pong.body).getInt());

                connection.sendMessage(MessageFactory.create(MirroringXmlManager.buildMirroringXml(2)), false);
                HeadUnitStandIn.Received xml = unit.await(HeadUnitStandIn.EXTENDED, HeadUnitStandIn.TYPE_XML, 5000);
                assertNotNull(xml);
                assertTrue(xml.text().contains("<State>2</State>"));
            } finally {
                connection.stop();
            }
        }
    }
}
