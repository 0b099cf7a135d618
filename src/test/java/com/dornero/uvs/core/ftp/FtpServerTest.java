package com.dornero.uvs.core.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The FTP server that the engine starts for a FileTransfer request, driven by a client on loopback. */
@RunWith(RobolectricTestRunner.class)
public class FtpServerTest {
    private FtpServer server;
    private Socket control;
    private BufferedReader in;

    @After
    public void tearDown() throws Exception {
        if (control != null) control.close();
        if (server != null) server.stopServer();
    }

    private void start() throws Exception {
        FileTransferInfo request = new FileTransferInfo();
        request.setActivation(true);
        request.setTransportName("wifi");
        BlockingQueue<FileTransferInfo> ready = new ArrayBlockingQueue<>(1);
        server = new FtpServer(RuntimeEnvironment.getApplication());
        server.setListener(ready::add);
        server.startServer(request);
        FileTransferInfo answer = ready.poll(5, TimeUnit.SECONDS);
        assertTrue(answer.getPort() > 0);
        control = new Socket("127.0.0.1", answer.getPort());
        control.setSoTimeout(5000);
        in = new BufferedReader(new InputStreamReader(control.getInputStream(), StandardCharsets.UTF_8));
        assertReply("220");
    }

    private String command(String line, String expectedCode) throws Exception {
        control.getOutputStream().write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        return assertReply(expectedCode);
    }

    private String assertReply(String expectedCode) throws Exception {
        String reply = in.readLine();
        assertTrue(reply, reply.startsWith(expectedCode));
        return reply;
    }

    /** PASV, then the data connection to the port of the 227 reply. */
    private Socket passive() throws Exception {
        Matcher m = Pattern.compile("\\((\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)\\)")
                .matcher(command("PASV", "227"));
        assertTrue(m.find());
        Socket data = new Socket("127.0.0.1", Integer.parseInt(m.group(5)) * 256 + Integer.parseInt(m.group(6)));
        data.setSoTimeout(5000);
        return data;
    }

    private static byte[] readAll(Socket data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream is = data.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = is.read(buf)) != -1; ) out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void clientLogsInListsStoresAndRetrievesAFile() throws Exception {
        start();
        command("USER ftpuser", "331");
        command("PASS PASSWORD_PLACEHOLDER", "230");
        command("TYPE I", "200");
        command("CWD /내부저장소/", "250");
        command("PWD", "257 \"/내부저장소/\"");

        byte[] content = "screen analysis\n".getBytes(StandardCharsets.UTF_8);
        Socket data = passive();
        command("STOR shot.txt", "150");
        try (OutputStream os = data.getOutputStream()) {
            os.write(content);
        }
        assertReply("226");
        File stored = new File(Environment.getExternalStorageDirectory(), "shot.txt");
        assertEquals("screen analysis\n", new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));

        data = passive();
        command("LIST", "150 Opening BINARY");
        String listing = new String(readAll(data), StandardCharsets.UTF_8);
        assertReply("226");
        assertTrue(listing, listing.contains(" shot.txt\r\n"));
        command("SIZE shot.txt", "213 " + content.length);

        data = passive();
        command("RETR shot.txt", "150");
        assertEquals("screen analysis\n", new String(readAll(data), StandardCharsets.UTF_8));
        assertReply("226");

        // An upload in ASCII mode is refused and leaves the stored file as it was.
        command("TYPE A", "200");
        command("STOR shot.txt", "550");
        assertTrue(stored.exists());

        command("QUIT", "221");
    }

    @Test
    public void wrongPasswordAndPathsOutsideTheStorageRootAreRefused() throws Exception {
        start();
        command("USER guest", "530");
        command("USER ftpuser", "331");
        command("PASS guess", "530");
        command("CWD /내부저장소/../..", "550");
        command("CWD /etc", "550");
        command("PWD", "257 \"/\"");
        command("DELE /내부저장소/nothing.txt", "550");
        command("SIZE /nothing.txt", "550");

        // Two commands that arrive in one write are both answered.
        control.getOutputStream().write("PWD\r\nPWD\r\n".getBytes(StandardCharsets.UTF_8));
        assertReply("257");
        assertReply("257");
    }
}
