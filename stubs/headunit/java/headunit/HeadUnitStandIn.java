/*
 * DEVICE STAND-IN, not part of the app: a plain stand-in of the car's head unit (the sink), so that
 * the engine's jobs run on this machine. It connects to the engine's listening socket (loopback in
 * runs and tests), or opens a session over the USB accessory link (transport.UsbTransport's packets),
 * runs the RFB 3.8-style handshake as connection.UvsHandshake expects it, sends the
 * sink-info XML it is given (sink-info.xml beside this file is the default), records what the engine
 * sends and can send touches (simple, pointer and multi-touch events), HID replies and the unit's
 * own messages as connection.ProtocolHandler reads them. Built as a test source only, so the app
 * doesn't ship it.
 *
 * Authentication mirrors the native stand-in's plain transform (stubs/native): the engine sends a
 * 16-byte challenge; the unit answers 112 bytes, p XOR challenge[i % 16], where p[0] is the length
 * (70) of the data that follows: challenge echo (16), auth bytes (16), MAC (6), model (16), brand (16).
 */
package headunit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class HeadUnitStandIn implements Closeable {

    /** Kinds of what the engine sends, by their first byte. */
    public static final int FRAME = 0x00;
    public static final int DESKTOP_SIZE = 0x02;
    public static final int HID = 0x80;
    public static final int EXTENDED = 0xF0;

    /** Extended message types (BufferedMessage.writeHeader / ProtocolHandler / SourceEngine.onFrame). */
    public static final int TYPE_XML = 0x80;
    public static final int TYPE_PING = 81;

    /** One message from the engine: kind, its type (extended type, or encoding of a frame), body. */
    public static class Received {
        public final int kind;
        public final int type;
        public final int width;
        public final int height;
        public final byte[] body;

        Received(int kind, int type, int width, int height, byte[] body) {
            this.kind = kind;
            this.type = type;
            this.width = width;
            this.height = height;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return "Received[kind=" + kind + ", type=" + type + ", " + width + "x" + height
                    + ", " + body.length + " bytes]";
        }
    }

    private final byte[] sinkInfoXml;
    private short protocolMajor = 2;
    private short protocolMinor = 0;
    private byte[] mac = { 0x02, 0x00, 0x00, 0x00, 0x00, 0x01 };
    private String model = "StandIn";
    private String brand = "StandIn";

    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    private Thread reader;
    private Thread keepAlive;
    private volatile boolean closed;

    private int serverWidth;
    private int serverHeight;
    private String serverName;
    private final List<Received> received = new ArrayList<>();

    public HeadUnitStandIn(byte[] sinkInfoXml) {
        this.sinkInfoXml = sinkInfoXml;
    }

    /** The sink-info XML shipped beside this class. */
    public static byte[] defaultSinkInfo() throws IOException {
        try (InputStream stream = HeadUnitStandIn.class.getResourceAsStream("sink-info.xml")) {
            if (stream == null) {
                throw new IOException("sink-info.xml is not beside HeadUnitStandIn");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = stream.read(chunk)) > 0; ) {
                bytes.write(chunk, 0, n);
            }
            return bytes.toByteArray();
        }
    }

    public int getServerWidth() {
        return serverWidth;
    }

    public int getServerHeight() {
        return serverHeight;
    }

    public String getServerName() {
        return serverName;
    }

    /** Connects, runs the handshake, then records what arrives and pings. */
    public void connect(InetSocketAddress engine) throws IOException {
        socket = new Socket();
        socket.connect(engine, 3000);
        socket.setSoTimeout(10000);
        socket.setTcpNoDelay(true);
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        handshake();
        socket.setSoTimeout(0);
        startSession();
    }

    /** Records what arrives and pings every 2 s (the engine drops a silent unit after 5 s). */
    private void startSession() {
        reader = new Thread(this::readLoop, "HeadUnitStandIn.reader");
        reader.start();
        keepAlive = new Thread(() -> {
            try {
                while (!closed) {
                    Thread.sleep(2000);
                    ping(0);
                }
            } catch (InterruptedException | IOException e) {
                // closed
            }
        }, "HeadUnitStandIn.keepAlive");
        keepAlive.start();
    }

    private void handshake() throws IOException {
        byte[] version = new byte[12];
        in.readFully(version);
        if (!new String(version, StandardCharsets.US_ASCII).startsWith("RFB ")) {
            throw new IOException("not an RFB server");
        }
        out.write(version);
        out.flush();

        int count = in.readUnsignedByte();
        boolean plain = false;
        for (int i = 0; i < count; i++) {
            plain |= in.readUnsignedByte() == 9;
        }
        if (!plain) {
            throw new IOException("security type 9 not offered");
        }
        out.write(9);
        out.flush();

        in.readUnsignedByte();
        byte[] challenge = new byte[16];
        in.readFully(challenge);

        byte[] block = new byte[112];
        block[0] = 70;
        System.arraycopy(challenge, 0, block, 1, 16);
        putAscii(block, 17, "STANDIN-HEADUNIT", 16);
        System.arraycopy(mac, 0, block, 33, 6);
        putAscii(block, 39, model, 16);
        putAscii(block, 55, brand, 16);
        for (int i = 0; i < block.length; i++) {
            block[i] ^= challenge[i % 16];
        }
        out.write(block);
        out.writeInt(4 + sinkInfoXml.length);
        out.writeShort(protocolMajor);
        out.writeShort(protocolMinor);
        out.write(sinkInfoXml);
        out.flush();

        if (in.readInt() != 0) {
            throw new IOException("the engine refused the authentication");
        }

        out.write(1);   // client init: shared
        out.flush();
        serverWidth = in.readUnsignedShort();
        serverHeight = in.readUnsignedShort();
        in.readFully(new byte[16]);   // pixel format
        byte[] name = new byte[in.readInt()];
        in.readFully(name);
        serverName = new String(name, StandardCharsets.US_ASCII);
    }

    private static void putAscii(byte[] block, int offset, String text, int size) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, block, offset, Math.min(size, bytes.length));
    }

    private void readLoop() {
        try {
            while (true) {
                int kind = in.readUnsignedByte();
                switch (kind) {
                    case FRAME: {
                        in.readUnsignedByte();
                        in.readUnsignedShort();   // one rectangle
                        in.readInt();             // at 0,0
                        int width = in.readUnsignedShort();
                        int height = in.readUnsignedShort();
                        int encoding = in.readInt();
                        record(new Received(kind, encoding, width, height, readBytes(in.readInt())));
                        break;
                    }
                    case DESKTOP_SIZE: {
                        byte[] body = readBytes(27);
                        int width = ((body[19] & 0xFF) << 8) | (body[20] & 0xFF);
                        int height = ((body[21] & 0xFF) << 8) | (body[22] & 0xFF);
                        record(new Received(kind, -308, width, height, body));
                        break;
                    }
                    case HID: {
                        int type = in.readUnsignedByte();
                        record(new Received(kind, type, 0, 0, readBytes(in.readUnsignedShort())));
                        break;
                    }
                    case EXTENDED: {
                        in.readUnsignedByte();    // 0xFF
                        int type = in.readUnsignedByte();
                        in.readUnsignedByte();    // version
                        in.readFully(new byte[32]);
                        record(new Received(kind, type, 0, 0, readBytes(in.readInt())));
                        break;
                    }
                    default:
                        throw new IOException("unknown message from the engine: " + kind);
                }
            }
        } catch (IOException e) {
            if (!closed && !(e instanceof EOFException)) {
                e.printStackTrace();
            }
            closed = true;
            synchronized (received) {
                received.notifyAll();
            }
        }
    }

    private byte[] readBytes(int length) throws IOException {
        if (length < 0) {
            throw new IOException("invalid length " + length);
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    private void record(Received message) {
        synchronized (received) {
            received.add(message);
            received.notifyAll();
        }
    }

    /** Everything recorded so far, in arrival order. */
    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Waits for the first recorded message of this kind (and type, unless -1); null on timeout or close. */
    public Received await(int kind, int type, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (true) {
                for (Received message : received) {
                    if (message.kind == kind && (type == -1 || message.type == type)) {
                        return message;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0 || closed) {
                    return null;
                }
                received.wait(left);
            }
        }
    }

    // ---- what the unit sends, as ProtocolHandler reads it ----

    /**
     * One-finger touch as a simple event (0x80, type 3, read by display.TouchData2.readFrom): action
     * (MotionEvent.ACTION_DOWN 0, UP 1, MOVE 2), action index, pointer count, then id, x, y.
     */
    public synchronized void touch(int action, int id, int x, int y) throws IOException {
        out.write(0x80);
        out.write(3);
        out.writeShort(16);
        out.write(action);
        out.write(0);
        out.writeShort(1);
        out.writeInt(id);
        out.writeInt(x);
        out.writeInt(y);
        out.flush();
    }

    /** A head-unit XML message (for example {@code <UVS><FileTransfer .../></UVS>}). */
    public void xml(String xml) throws IOException {
        extended(TYPE_XML, xml.getBytes(StandardCharsets.UTF_8));
    }

    /** Ping with a code; the engine answers a non-zero code with a message of its own. */
    public void ping(int code) throws IOException {
        extended(TYPE_PING, new byte[] { (byte) (code >> 24), (byte) (code >> 16), (byte) (code >> 8), (byte) code });
    }

    /** Extended message: 0xF0 0xFF, type, version 1, 32 bytes padding, body length, body. */
    public synchronized void extended(int type, byte[] body) throws IOException {
        out.write(0xF0);
        out.write(0xFF);
        out.write(type);
        out.write(1);
        out.write(new byte[32]);
        out.writeInt(body.length);
        out.write(body);
        out.flush();
    }

    // ---- the USB accessory link: the unit's side of transport.UsbTransport ----

    private DatagramChannel usbLink;
    private DatagramChannel usbPhoneEnd;
    private final LinkedBlockingQueue<byte[]> usbData = new LinkedBlockingQueue<>();
    private volatile int usbTimeout;
    private volatile short usbTid = 1;
    private volatile long usbReceived;
    private volatile int usbSession;
    private long usbSent;

    /**
     * Opens the link: a pair of loopback datagram sockets, so that each packet stays one read, as a
     * USB bulk transfer does. The unit answers on its end, keeps it alive with a dummy packet every
     * 500 ms (the phone resets a link silent for 3 s), and returns the phone's end, the descriptor the
     * accessory is opened on (surefire opens sun.nio.ch for it; its channel stays referenced here, as
     * the channel closes it once unreachable).
     */
    public FileDescriptor openUsbLink() throws IOException, ReflectiveOperationException {
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        usbLink = DatagramChannel.open().bind(loopback);
        usbLink.setOption(StandardSocketOptions.SO_RCVBUF, 4 << 20);
        usbPhoneEnd = DatagramChannel.open().bind(loopback);
        usbPhoneEnd.connect(usbLink.getLocalAddress());
        usbLink.connect(usbPhoneEnd.getLocalAddress());
        new Thread(this::usbReceive, "HeadUnitStandIn.usb").start();
        new Thread(() -> {
            try {
                while (!closed) {
                    usbSend(0, FLAG_DUMMY, 0, new byte[0], 0, 0);
                    Thread.sleep(500);
                }
            } catch (InterruptedException | IOException e) {
                // closed
            }
        }, "HeadUnitStandIn.usbKeepAlive").start();
        Field fd = usbPhoneEnd.getClass().getDeclaredField("fd");
        fd.setAccessible(true);
        return (FileDescriptor) fd.get(usbPhoneEnd);
    }

    /** Asks the phone for a session on its port until it accepts, then runs the handshake on it as connect does. */
    public void connectUsb(int port) throws IOException, InterruptedException {
        for (int request = 0; usbSession == 0; request++) {
            if (request == 50) {
                throw new IOException("the phone opened no session on port " + port);
            }
            usbSend(1, 0, ByteBuffer.allocate(12).putShort((short) 0).putShort((short) 0).putInt(request).putInt(port).array());
            Thread.sleep(200);
        }
        in = new DataInputStream(new BufferedInputStream(new InputStream() {
            private byte[] chunk = new byte[0];
            private int position;

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                while (position == chunk.length) {
                    try {
                        chunk = usbData.poll(usbTimeout > 0 ? usbTimeout : 500, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                    if (chunk == null && (closed || usbTimeout > 0)) {
                        throw new EOFException("no data from the phone");
                    }
                    chunk = chunk == null ? new byte[0] : chunk;
                    position = 0;
                }
                int n = Math.min(length, chunk.length - position);
                System.arraycopy(chunk, position, buffer, offset, n);
                position += n;
                return n;
            }
        }));
        out = new DataOutputStream(new BufferedOutputStream(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public void write(byte[] buffer, int offset, int length) throws IOException {
                for (int n; length > 0; offset += n, length -= n) {
                    n = Math.min(length, USB_BODY);
                    usbSend(2, 0, usbSession, buffer, offset, n);
                }
            }
        }));
        usbTimeout = 10000;
        handshake();
        usbTimeout = 0;
        startSession();
    }

    private static final int FLAG_DUMMY = 0x02;
    /** Body bytes that fit the phone's receive packets (16 KiB with the 48-byte header). */
    private static final int USB_BODY = 16 * 1024 - 48;

    private void usbSend(int type, int id, byte[] body) throws IOException {
        usbSend(type, 0, id, body, 0, body.length);
    }

    /** One packet: the 48-byte header Packet writes (version, tid, seq, ack, time, flags, type, encoding, key, id, size, reserved), then the body. */
    private synchronized void usbSend(int type, int flags, int id, byte[] body, int offset, int length) throws IOException {
        ByteBuffer packet = ByteBuffer.allocate(48 + length);
        packet.putShort((short) 1).putShort(usbTid).putLong(flags == FLAG_DUMMY ? 0 : ++usbSent).putLong(usbReceived + 1)
                .putLong(0).put((byte) flags).put((byte) type).putShort((short) 0).putInt(0).putInt(id).putInt(length).putInt(0)
                .put(body, offset, length).flip();
        usbLink.write(packet);
    }

    /** The phone's packets: the answer to a session request (acknowledged) and the session's data. */
    private void usbReceive() {
        ByteBuffer packet = ByteBuffer.allocate(64 * 1024);
        try {
            while (true) {
                packet.clear();
                usbLink.read(packet);
                packet.flip();
                packet.getShort();
                usbTid = packet.getShort();
                long seq = packet.getLong();
                packet.position(28);
                boolean dummy = (packet.get() & FLAG_DUMMY) != 0;
                int type = packet.get();
                packet.position(36);
                int id = packet.getInt();
                byte[] body = new byte[packet.getInt()];
                packet.position(48);
                packet.get(body);
                if (dummy || seq <= usbReceived) {
                    continue;
                }
                usbReceived = seq;
                ByteBuffer message = ByteBuffer.wrap(body);
                if (type == 1 && message.getShort() == 0 && message.getShort() == 1) {
                    int request = message.getInt();
                    int port = message.getInt();
                    boolean accepted = message.getInt() != 0;
                    int session = message.getInt();
                    if (accepted && usbSession == 0) {
                        usbSend(1, 0, ByteBuffer.allocate(16).putShort((short) 0).putShort((short) 2).putInt(request).putInt(port).putInt(session).array());
                        usbSession = session;
                    }
                } else if (type == 2 && id == usbSession) {
                    usbData.add(body);
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    // ---- the unit's other input forms and protocol 3.0 (HID) ----

    /** Protocol version sent before the sink info; 3.0 and up has the engine send HID reports. */
    public void setProtocol(int major, int minor) {
        protocolMajor = (short) major;
        protocolMinor = (short) minor;
    }

    /** PointerEvent (5): button mask, x, y. */
    public synchronized void pointer(int buttonMask, int x, int y) throws IOException {
        out.write(5);
        out.write(buttonMask);
        out.writeShort(x);
        out.writeShort(y);
        out.flush();
    }

    /**
     * Simple event (0x80) of ints: type 1 the unit's touch action ids (down, up, cancel, pointer
     * down, pointer up), 2 multi-touch points (count, id/x/y each, then an action each), 4 a HID
     * reply (type 2, action, sequence as two ints, value).
     */
    public synchronized void simpleEvent(int type, int... values) throws IOException {
        out.write(0x80);
        out.write(type);
        out.writeShort(4 * values.length);
        for (int value : values) {
            out.writeInt(value);
        }
        out.flush();
    }

    /**
     * SetEncodings (2): padding, count, the encodings, then for each desktop size request (-308) one
     * screen (count 1, padding, id 0) at 0,0 of the engine's size, flags 0.
     */
    public synchronized void setEncodings(int... encodings) throws IOException {
        out.write(2);
        out.write(0);
        out.writeShort(encodings.length);
        for (int encoding : encodings) {
            out.writeInt(encoding);
        }
        for (int encoding : encodings) {
            if (encoding == -308) {
                out.write(1);
                out.write(new byte[7]);
                out.writeInt(0);
                out.writeShort(serverWidth);
                out.writeShort(serverHeight);
                out.writeInt(0);
            }
        }
        out.flush();
    }

    @Override
    public void close() throws IOException {
        closed = true;
        if (keepAlive != null) {
            keepAlive.interrupt();
        }
        if (socket != null) {
            socket.close();
        }
        if (usbLink != null) {
            usbLink.close();
        }
    }
}
