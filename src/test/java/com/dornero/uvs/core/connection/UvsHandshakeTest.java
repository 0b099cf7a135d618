package com.dornero.uvs.core.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dornero.uvs.core.UVSNatives;
import com.dornero.uvs.core.connection3.SocketTransport;
import com.dornero.uvs.core.sink.SinkInfo;
import com.dornero.uvs.core.sink.SinkInfoXmlParser;
import com.dornero.uvs.core.utils.Dimension;

import headunit.HeadUnitStandIn;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The engine's side of the handshake with a head unit, over a loopback socket. */
@RunWith(RobolectricTestRunner.class)
public class UvsHandshakeTest {

    private ServerSocket server;
    private ExecutorService engine;

    @Before
    public void setUp() throws Exception {
        UVSNatives.loadLibraries(RuntimeEnvironment.getApplication());
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        engine = Executors.newSingleThreadExecutor();
    }

    @After
    public void tearDown() throws Exception {
        engine.shutdownNow();
        server.close();
    }

    /** What the engine runs on an accepted sink socket, as UvsConnection.setupConnection does. */
    private Future<SinkInfo> acceptAndHandshake() {
        return engine.submit(() -> {
            SocketTransport source = new SocketTransport(server.accept());
            source.open();
            SinkInfo info = new SinkInfo();
            SinkInfoXmlParser parser = new SinkInfoXmlParser(info, p -> { });
            new UvsHandshake(source, info, parser, new Dimension(800, 480)).handshake();
            return info;
        });
    }

    @Test
    public void headUnitIsAuthenticatedAndDescribed() throws Exception {
        Future<SinkInfo> result = acceptAndHandshake();
        try (HeadUnitStandIn unit = new HeadUnitStandIn(HeadUnitStandIn.defaultSinkInfo())) {
            unit.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort()));
            SinkInfo info = result.get(10, TimeUnit.SECONDS);

            assertEquals("02-00-00-00-00-01", info.getMac());
            assertEquals("StandIn", info.getDetails().getModel());
            assertEquals(new Dimension(800, 480), info.getDetails().getDisplay().getResolution());
            assertEquals(800, unit.getServerWidth());
            assertEquals(480, unit.getServerHeight());
            assertEquals("UVS", unit.getServerName());
        }
    }

    @Test
    public void sinkOfAnotherProtocolVersionIsRefused() throws Exception {
        Future<SinkInfo> result = acceptAndHandshake();
        try (Socket unit = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
            unit.getInputStream().read(new byte[12]);
            OutputStream out = unit.getOutputStream();
            out.write("RFB 003.003\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            try {
                result.get(10, TimeUnit.SECONDS);
                fail("handshake accepted RFB 3.3");
            } catch (java.util.concurrent.ExecutionException e) {
                assertTrue(e.getCause() instanceof ProtocolException);
                assertTrue(e.getCause().getMessage().contains("not matched version"));
            }
        }
    }
}
