/*
 * Carries packets over a ByteTransport stream using three worker threads and two packet pools.
 * SendThread drains a priority queue and writes each packet to the stream, and it writes
 * keep-alive packets when the queue stays empty. ReceiveThread reads raw packets and passes each
 * one to ReliableSender.checkPacket, which calls back into send(). Simple packets go straight to
 * UsbPacketHandler, and the others go through a FIFO queue to ParseThread, which hands them to
 * SessionManager. JSON control frames ("transport" or "application") use an 8-byte type/length
 * header. open() must run before writeBytes, and stop() tears the session down.
 */
package com.dornero.uvs.core.usb;

import android.util.Log;

import com.dornero.uvs.core.usb.accessory.HexUtil;
import com.dornero.uvs.core.utils.CountDownGate;
import com.dornero.uvs.core.utils.JsonBuffers;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays several roles at once: the timer's timeout listener, the packet handler's data sink, the
 * reliable sender's callback, and the PacketQueue used by the handler and SessionManager.
 */
public class UsbTransport implements TimerThread.TimeoutListener, UsbPacketHandler.DataSink, ReliableSender.Callback, PacketQueue {

    /**
     * Callbacks to the owner. onIdle runs whenever ReceiveThread exits, onApplication gets
     * "application" JSON, and onData gets whole type-1 frames.
     */
    public interface Listener {
        void onIdle();
        void onApplication(JSONObject json);
        void onData(byte[] data, int offset, int size);
    }
    private Listener listener;


    /**
     * Read watchdog: ReceiveThread schedules id 0 for 3000 ms around each read and cancels it
     * afterwards.
     */
    private TimerThread watchdog = new TimerThread(this);

    /**
     * Starts at 0. MODE_CLIENT makes open() send the transport config, and the mode also decides
     * how ReceiveThread.terminate waits; with 0, terminate neither joins nor starts a watchdog.
     */
    private int mode = 0;


    private ReliableSender router;

    private SendThread sendThread;

    private ParseThread parseThread;

    private ReceiveThread receiveThread;

    /**
     * Replaced wholesale when the peer sends a "transport" frame; its dummy interval is the
     * SendThread poll timeout.
     */
    private Parameters config = new Parameters();

    private final Object stateLock = new Object();


    /**
     * packetIdCounter numbers packets when they are enqueued. sentCounter renumbers first
     * transmissions and restarts at 0 on each session, so the first packet sent after nextSession
     * gets seq 1.
     */
    private AtomicLong packetIdCounter = new AtomicLong(0);
    private AtomicLong sentCounter = new AtomicLong(0);

    /**
     * Becomes true only after SendThread's first write in its main loop, whether or not that write
     * succeeds; ReceiveThread does not read until then.
     */
    private AtomicBoolean connected = new AtomicBoolean(false);

    private ByteTransport stream;
    private long startNanos = 0;
    /**
     * Written under stateLock, but writeBytes reads it without the lock.
     */
    private boolean started = false;

    private UsbPacketHandler sender = new UsbPacketHandler(this, this);

    /**
     * Ordered by Packet's natural ordering. Reset packets use priority 0 and data packets use
     * priority 2.
     */
    private PriorityPacketQueue priorityQueue = new PriorityPacketQueue();

    private FifoPacketQueue parseQueue = new FifoPacketQueue();

    private TrafficMonitor packetTracker = new TrafficMonitor(this);

    /**
     * The small pool (32 × 1024) serves obtainPacket; the large pool (320 × 16384) serves socket
     * writes and incoming reads.
     */
    private PacketPool freePoolSmall;
    private PacketPool freePoolLarge;

    public UsbTransport(Listener listener) {
        this.listener = listener;

        freePoolSmall = new PacketPool(32, 1024);

        freePoolLarge = new PacketPool(320, 16384);

        // The reset packets are reused for every reset, so their priority is set only once here.
        resetPacket.setPriority(0);
        resetByPeerPacket.setPriority(0);


        HexUtil.init();
    }


    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void open(ByteTransport stream) {
        if(stream == null) {
            throw new IllegalArgumentException("stream is NULL");
        }

        // Any running session is torn down first, so open can be called again with a new stream.
        stop();


        // The order matters: the router must exist before the threads start, because ReceiveThread
        // and SendThread both call it. New Thread objects are created because stop() nulls them,
        // and a finished Thread cannot be started again.
        synchronized (stateLock) {
            this.stream = stream;
            startNanos = System.nanoTime();
            watchdog.startTimer();

            connected.set(false);

            if(router == null) {
                router = new ReliableSender(this, config);
            }
            router.startTimer();


            if(sendThread == null) {
                sendThread = new SendThread();
            }
            sendThread.start();

            if(receiveThread == null) {
                receiveThread = new ReceiveThread() ;
            }
            receiveThread.start();


            if(parseThread == null) {
                parseThread = new ParseThread();
            }
            parseThread.start();



            // Only a client announces its Parameters; the peer applies them in onData through
            // setTransportConfig.
            if(getMode() == MODE_CLIENT) {
                sendTransportStart();
            }

            packetTracker.resume();
            started = true;
        }
    }

    /**
     * Does nothing unless open finished. Tracking pauses first and the stream closes last.
     */
    public void stop() {

        // Tracking stops before threads are terminated, so no send or receive is counted during
        // teardown.
        synchronized (stateLock) {
            if (started) {
                packetTracker.pause();


                // Must run while sendThread is still set, because flushSender acts only if that
                // thread is running.
                flushSender();

                if(sendThread != null) {
                    sendThread.terminate();
                    sendThread = null;
                }
                if(receiveThread!=null) {
                    receiveThread.terminate();
                    receiveThread = null;
                }
                if(router != null) {
                    router.resume();
                    router = null;
                }
                if(parseThread != null) {
                    parseThread.terminate();
                    parseThread = null;
                }
                if(stream != null) {
                    stream.close();
                    stream = null;
                }

                // Closes every socket opened through getSessionPacket once the threads and stream
                // are gone.
                session.closeAll();

                watchdog.stopTimer();

                started = false;
            }
        }
    }



    /**
     * Returns the SessionManager socket for this id.
     */
    public UsbChannel getSessionPacket(int id) {
        return session.openSocket(id);
    }


    /**
     * Shuts down the packet handler only while the send thread is running.
     */
    public void flushSender() {

        if(sendThread !=null && sendThread.isRunning())
            sender.shutdown();
    }


    // Frame layout: type (int), body length (int), body
    private void writeFrame(int type, byte[] body, int offset, int len) {
        // The header takes 8 bytes, so a 100-byte body gives a 108-byte buffer; ByteBuffer writes
        // both ints big-endian.
        ByteBuffer out = ByteBuffer.allocate(8 + len);
        out.putInt(type); out.putInt(len); out.put(body, offset, len);

        sender.send(out);
    }

    /**
     * Wraps the body under the "application" key, which onData on the peer routes to
     * onApplication. A JSONException is printed and the message is dropped.
     */
    public void sendApplication(JSONObject body) {

        JSONObject appHolder = new JSONObject();
        try {
            appHolder.put("application", body);
            byte[] jsonBytes = JsonBuffers.toBytes(appHolder);
            writeFrame(0, jsonBytes, 0, jsonBytes.length);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller has already wrapped the body, for example under "transport".
     */
    private void sendTransport(JSONObject body) {
        byte[] jsonBytes = JsonBuffers.toBytes(body);
        writeFrame(0, jsonBytes, 0, jsonBytes.length);
    }

    /**
     * Never blocks: if the small pool is empty, a new packet is allocated. Each packet is stamped
     * with the current sessionId.
     */
    @Override
    public Packet obtainPacket() {
        Packet pkt = freePoolSmall.acquire();
        pkt.setTid(sessionId);
        return pkt;
    }
    /**
     * Numbers the packet from packetIdCounter. SendThread replaces this seq with sentCounter on
     * first transmission.
     */
    @Override
    public void sendPacket(Packet packet) {
        packet.setSeq(nextPacketId());
        enqueue(packet);
    }

    /**
     * Splits maxSize bytes into data packets until all of them are queued. setBody reports how
     * many bytes fit, and offset and sentSize advance by that amount. For example, if each packet
     * took 16000 bytes, a 40000-byte write would queue 16000, 16000 and 8000. On success it
     * returns maxSize.
     */
    public int writeBytes(UsbSocket socket, byte[] buffer, int offset, int maxSize) throws IOException {
        if(!started)
            throw new IOException("transport was closed");

        int sentSize = 0;

        while(sentSize < maxSize) {

            socket.waitForWrite();

            socket.checkOpen();

            Packet pkt;
            try {
                // May block while the large pool is paused, and then waits up to 100 ms for a free
                // packet before allocating one.
                pkt = freePoolLarge.acquireSync(socket);
            } catch (InterruptedException e) {
                throw new IOException("send IOException");
            }
            pkt.setPriority(2);
            pkt.setTypeData();
            pkt.setSeq(nextPacketId());
            // The option carries the target id, and SendThread ends its loop after writing any
            // packet whose option is 1.
            pkt.setOption(socket.getTargetId());
            pkt.setId(socket.getSessionId());

            int processed = 0;

            try {
                processed = pkt.setBody(buffer, offset, maxSize - sentSize);

            } catch (IllegalArgumentException e) {
                throw new IOException("setBody error : " + e);
            }

            priorityQueue.put(pkt);

            sentSize += processed;
            offset += processed;
        }


        return sentSize;
    }


    /**
     * Used for new packets and for packets the router hands back through onAckPacket.
     */
    private void enqueue(Packet packet) {

        if(sendThread != null && !sendThread.isRunning()) {
        }

        priorityQueue.put(packet);
    }



    /**
     * Checks the frame length before it trusts the type: size 108 requires a bodyLength of 100.
     * Type 0 is JSON, routed by its "transport" or "application" key, and type 1 goes to the
     * listener with the original offset and size, header included.
     */
    @Override
    public void onData(byte[] data, int offset, int size) {
        ByteBuffer buff = ByteBuffer.wrap(data, offset, size);
        int type = buff.getInt();
        int bodyLength = buff.getInt();

        if(bodyLength + 8 != size) {
            Log.e(TAG, "onUsbTransportMessage : invalid length " + bodyLength + ", total "+size);
            return;
        }
        switch (type) {
            case 0:
                try {
                    // Bad JSON surfaces as IllegalArgumentException, which drops the frame.
                    JSONObject json = JsonBuffers.readJson(buff, bodyLength);

                    if(json.has("transport")) {

                        try {
                            // Needs router to exist, which holds only between open and stop.
                            setTransportConfig(Parameters.fromJson(json.getJSONObject("transport")));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if(json.has("application")) {
                        try {
                            listener.onApplication(json.getJSONObject("application"));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        Log.e(TAG, " invalid CLASS");
                    }


                } catch (IllegalArgumentException ex) {
                    Log.e(TAG, "onUsbTransportMessage : invalid JSON string " + ex);
                    return;
                }
                break;
            case 1:
                listener.onData(data, offset, size);
                break;
            default:
                Log.e(TAG, "onUsbTransportMessage : Unknown type " + type);
                return;
        }
    }


    /**
     * The router's nack, stall and resume signals are accepted but have no effect here.
     */
    @Override
    public void onNack(long seq, long bitmap) {
    }

    @Override
    public void onStall() {
    }
    @Override
    public void onResume() {
    }
    /**
     * The router hands the packet back, and it goes onto the send queue again.
     */
    @Override
    public void onAckPacket(Packet packet) {
        enqueue(packet);
    }

    /**
     * Called with the id passed to watchdog.schedule; ReceiveThread uses id 0.
     */
    @Override
    public void onTimeout(int id) {
        // WATCHDOG TIMEOUT : READ operation
    }


    /**
     * Does not send anything itself. It queues resetPacket, and SendThread reacts by calling
     * nextSession instead of writing it.
     */
    @Override
    public void onTick() {
        Log.e("usb-trans", "<=================================== RESET ========================================> ");
        Log.e("usb-trans", "<=================================== RESET ========================================> ");
        Log.e("usb-trans", "<=================================== RESET ========================================> ");

        priorityQueue.put(resetPacket);
        packetTracker.onIdle();

    }

    /**
     * Called from ReceiveThread when the router rejects a packet. SendThread calls nextSession and
     * then releases the latch, so waiting up to 1000 ms lets the retried checkPacket see the new
     * session id. If the send thread is not draining the queue, this returns after the timeout.
     */
    public void onPeerReset() {
        Log.e("usb-trans", "<=================================== RESET BY PEER ========================================> ");
        Log.e("usb-trans", "<=================================== RESET BY PEER ========================================> ");
        Log.e("usb-trans", "<=================================== RESET BY PEER ========================================> ");

        CountDownGate latch = new CountDownGate();
        resetByPeerPacket.setOwner(latch);
        priorityQueue.put(resetByPeerPacket);

        latch.awaitMillis(1000);
        packetTracker.onIdle();
    }




    private int retryDelayMs = 666;
    private long lastResetMillis;

    /**
     * Dereferences router, so it only works while a session is open.
     */
    private void setTransportConfig(Parameters param) {
        config = param;

        router.setConfig(config);
    }

    /**
     * Derived from nanoTime, so it is monotonic and not tied to wall-clock time.
     */
    private long nowMillis() {
        return System.nanoTime() / 1_000_000;
    }

    /**
     * Runs on SendThread when a reset sentinel arrives. Clearing both queues releases any pending
     * packets to their pools, which discards unsent data from the old session. sessionId is a
     * short, so after 32767 it wraps to -32768.
     */
    private void nextSession() {
        sessionId++;
        sentCounter.set(0);
        session.setTransactionId(sessionId);
        router.setTransactionId(sessionId);
        priorityQueue.clear();
        parseQueue.clear();
        lastResetMillis = nowMillis();
        // Gives a value from 500 to 999 inclusive.
        retryDelayMs = new Random().nextInt(500) + 500;
    }

    /**
     * Called by both threads when a stream write or read fails.
     */
    private void closeSession() {
        session.flushSessions();
    }
    /**
     * stop() terminates ReceiveThread, and this runs from ReceiveThread, so it uses a new thread.
     * In server mode, terminate joins, and a thread joining itself would wait forever.
     */
    private void shutdownAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e("usb-trans", "============================================================");
                Log.e("usb-trans", "============================================================");
                Log.e("usb-trans", "                         SHUT DOWN                          ");
                Log.e("usb-trans", "============================================================");
                Log.e("usb-trans", "============================================================");
                stop();
            }
        }).start();
    }
    private void sendTransportStart() {
        try {
            // Sends the local Parameters wrapped under "transport"; a JSON error is only logged.
            JSONObject json = config.toJson();

            JSONObject transportHolder = new JSONObject();
            transportHolder.put("transport", json);

            sendTransport(transportHolder);
        } catch (JSONException e) {
            Log.e("usb-trans", "start : fail " + e);
        }
    }




    private static final String TAG = "usb-trans";

    /**
     * Sentinels have no pool and are recognised by identity in SendThread, so each instance is
     * reused.
     */
    private Packet closePacket = new Packet(null);

    private Packet resetPacket = new Packet(null);
    private Packet resetByPeerPacket = new Packet(null);



    /**
     * Starts with transaction id 1, matching sessionId, until nextSession advances both.
     */
    private SessionManager session = new SessionManager(this, this, (short) 1);


    private short sessionId = 1;

    /**
     * Supplies the timestamp SendThread puts on each packet's first transmission.
     */
    private int elapsedMillis() {
        // The int cast wraps after 2^31 ms, about 24.8 days after open.
        return (int) ((System.nanoTime() -startNanos) / 1_000_000);
    }
    private long nextPacketId() {
        return packetIdCounter.getAndIncrement();
    }



    /**
     * Queued when a received packet fails to build. SendThread marks it duplicate, so it is
     * written without being renumbered or recorded by the router.
     */
    private void sendClose() {
        priorityQueue.put(closePacket);
    }

    /**
     * Free list that starts with poolSize packets, grows by one whenever it is empty, and never
     * shrinks. size counts every packet this pool has ever created, and packets come back through
     * onRelease.
     */
    private static class PacketPool implements Packet.PacketCallback {
        private LinkedBlockingQueue<Packet> freeQueue = new LinkedBlockingQueue<Packet>();

        private int size;
        private int initialSize;

        private int packetSize;

        public PacketPool(int poolSize, int packetSize) {
            size = poolSize;
            initialSize = poolSize;
           this.packetSize = packetSize;

            for(int i = 0 ;i < size ; i++)
                freeQueue.add(new Packet(this, packetSize));
        }


        /**
         * acquireSync waits on notEmpty while paused is true.
         */
        private final ReentrantLock lock = new ReentrantLock();
        private Condition notEmpty = lock.newCondition();
        private boolean paused = false;



        /**
         * Holds the lock while it waits out a pause and during the timed poll, so concurrent
         * writers take turns.
         */
        public Packet acquireSync(UsbSocket owner) throws InterruptedException {
            lock.lockInterruptibly();
            try {
                boolean waited = false;

                while (paused) {
                    waited = true;
                    Log.i("usb-trans.pool", "getFreePacketSync : PAUSED from " + owner );
                    notEmpty.await();
                }
                if(waited)
                    Log.i("usb-trans.pool", "getFreePacketSync : RESUMED from " + owner );

                return acquireWait();
            } finally {
                lock.unlock();
            }
        }

        /**
         * Non-blocking variant used by obtainPacket and the receive loop.
         */
        public Packet acquire() {

            Packet ret = freeQueue.poll();

            if (ret == null) {
                ret = new Packet(this, packetSize);
                size++;
                Log.e("usb-trans.pool", "getFreePacket : ???????????????????? increase buffer");
            }

            return ret;
        }
        /**
         * Allocates a new packet only after 100 ms with nothing free.
         */
        private Packet acquireWait() throws InterruptedException {
            Packet ret = freeQueue.poll(100, TimeUnit.MILLISECONDS);

            if (ret == null) {
                ret = new Packet(this, packetSize);
                size++;
                Log.e("usb-trans.pool", "getFreePacketWaitIfNoPacket : ???????????????????? increase buffer");
            }

            return ret;
        }

        @Override
        public synchronized void onRelease(Packet obj) {

            freeQueue.offer(obj);
        }

        /**
         * A pool of 32 grown to 35 with 10 packets free prints "free : 10(35, ^ 3)".
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("free : ").append(freeQueue.size()).append("(").append(size);
            if(initialSize != size) {
                sb.append(", ^ ").append(size - initialSize);
            }
            return sb.append(")").toString();
        }
    }

    private static class PriorityPacketQueue {
        private PriorityBlockingQueue<Packet> queue = new PriorityBlockingQueue<>();

        public void put(Packet pkt) {
            queue.put(pkt);
        }
        public Packet poll(int ms) throws InterruptedException {
            return queue.poll(ms, TimeUnit.MILLISECONDS);
        }

        /**
         * Each drained packet is released, not just dropped, so it returns to its pool.
         */
        public void clear() {
            while(true) {
                Packet pkt = queue.poll();
                if(pkt == null)
                    break;

                pkt.release();
            }
        }
    }

    /**
     * Hand-off from ReceiveThread to ParseThread. take blocks until a packet arrives or the thread
     * is interrupted.
     */
    private static class FifoPacketQueue {
        private LinkedBlockingQueue<Packet> queue = new LinkedBlockingQueue<>();

        public void put(Packet pkt) throws InterruptedException {
            queue.put(pkt);
        }

        public Packet take() throws InterruptedException {
            return queue.take();
        }

        public void clear() {
            while(true) {
                Packet pkt = queue.poll();
                if(pkt == null)
                    break;

                pkt.release();
            }
        }
    }


    /**
     * MODE_CLIENT sends the transport start and makes ReceiveThread exit unjoined; MODE_SERVER
     * joins it.
     */
    private static final int MODE_CLIENT = 2;
    private static final int MODE_SERVER = 1;



    /**
     * Exits only when interrupted. Packets of type 1 or 2 pass to SessionManager without being
     * released here; any other type is logged and released.
     */
    public class ParseThread extends Thread {
        private boolean running = false;

        public void setRunning(boolean running) {
            this.running = running;
        }
        /**
         * Blocks until the thread ends, and does nothing if run has not yet set running.
         */
        public void terminate() {
            if(running) {
                setRunning(false);
                this.interrupt();

                try {
                    this.join();
                } catch (InterruptedException e) { }
            }
        }

        @Override
        public void run() {
            super.run();

            setRunning(true);

            while(true) {
                Packet packet;
                try {
                    packet = parseQueue.take();
                } catch (InterruptedException e) {
                    running = false;
                    break;
                }


                switch (packet.getType()) {
                    case 1:
                    case 2:
                        session.dispatch(packet);
                        break;

                    default:
                        Log.e("usb-trans.parse", "UNKNOWN packet type : ============================================================================================ ");
                        Log.e("usb-trans.parse", "UNKNOWN packet type : " + packet);
                        Log.e("usb-trans.parse", "UNKNOWN packet type : ============================================================================================ ");

                        packet.release();

                        break;
                }
            }
        }

    }



    /**
     * Reads packets from the stream and gives them to the router, which calls send() or deliver()
     * for each one.
     */
    public class ReceiveThread extends Thread implements ReliableSender.PacketSink{
        private volatile boolean running = false;

        public void setRunning(boolean running) {
            this.running = running;
        }
        /**
         * In client mode it does not wait and hands the exit to ExitWatchdog; in server mode it
         * joins.
         */
        public void terminate() {
            if(running) {
                setRunning(false);
                this.interrupt();

                if(getMode() == MODE_CLIENT) {
                    new ExitWatchdog(this, "ReceiveThread").start();

                } else if(getMode() == MODE_SERVER) {
                    try {
                        this.join();
                    } catch (InterruptedException e) { }
                }
            }
        }

        /**
         * Waits in 50 ms steps until SendThread has made its first write. Each loop reads into a
         * large-pool packet, parses its header, counts it and passes it to router.checkPacket. A
         * rejected packet triggers onPeerReset and one retry, whose result is not checked. When
         * the loop ends, the listener always gets onIdle.
         */
        @Override
        public void run() {
            super.run();

            setRunning(true);

            try {
                while(!connected.get()) {
                    Thread.sleep(50);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                running = false;
                return;
            }

            Packet packet = null;
            // A protocol error leaves this true and shuts the transport down. An interrupt or
            // stream error shuts it down only if a NullPointerException happened earlier.
            boolean shutdown = true;
            boolean nullPointerSeen = false;
            while(true) {
                try {
                    // The packet is reused after an empty read and set to null once handed to the
                    // router or released.
                    if(packet == null) {
                        // An empty read keeps the same packet, and reset clears it before the next
                        // try.
                        packet = freePoolLarge.acquire();
                    }
                    packet.reset();

                    ByteBuffer buff = packet.getBuffer();
                    long startNano = System.nanoTime();

                    // Each read waits up to 1000 ms, and the 3000 ms watchdog covers a read that
                    // overruns.
                    watchdog.schedule(0, 3000);
                    int readSize = stream.read(buff.array(), buff.arrayOffset(), buff.capacity(), 1000)   ;

                    watchdog.cancel(0);

                    if(readSize > 0) {
                        buff.limit(readSize);

                        packet.parseHeader();

                        packetTracker.onReceive(packet);


                        if(!router.checkPacket(packet, this)) {


                            onPeerReset();
                            router.checkPacket(packet, this);
                        }
                        packet = null;
                    } else {

                        // A read of zero or less just repeats, unless stop has cleared running;
                        // then the IOException path ends the loop.
                        Log.d("usb-trans.rcv", ".........??? : " + readSize + ", " + (System.nanoTime()-startNano));

                        if(!running)
                            throw new IOException("error, not running");
                    }



                } catch (UsbProtocolException ex) {

                    // The packet is not handed on, so it is released before the loop ends.
                    packet.release();
                    break;

                } catch (InterruptedException e) {
                    shutdown = nullPointerSeen;
                    break;
                } catch (IOException e) {
                    Log.e("usb-trans.rcv", "error In Stream : " + e);
                    e.printStackTrace();
                    closeSession();
                    shutdown = nullPointerSeen;

                    break;
                } catch (IllegalStateException e) {
                    Log.i("usb-trans.rcv", "XXXXXXXXX packet build error : " + e);
                    // The packet is kept, and the next read reuses it after reset.
                    sendClose();
                } catch (NullPointerException e ) {
                    Log.i("usb-trans.rcv", "null point Exception : " + e);
                    packet.release();
                    packet = null;
                    // The loop continues while running. The flag only affects how a later exit is
                    // handled.
                    nullPointerSeen = true;
                    // Once running is false, the loop ends through this path as well.
                    if(!running)
                        break;
                }
            }
            running = false;

            // Asynchronous because stop() would terminate this very thread.
            if(shutdown)
                shutdownAsync();

            listener.onIdle();
        }

        /**
         * Simple packets are handled inline by the packet handler, and the others are queued for
         * ParseThread. The packet is released here only when original is true. Duplicate packets
         * are rejected, so keep-alive and close packets never reach this path.
         */
        @Override
        public void send(Packet packet, boolean original) throws UsbProtocolException, InterruptedException {
            if(packet.isDuplicate())
                throw new IllegalArgumentException("dummy is not allowed");


            if( packet.isSimple()) {

                sender.handleMessage(packet);

                if(original) {
                    packet.release();
                }
            } else {
                parseQueue.put(packet);
            }
        }

        /**
         * Released as soon as it is delivered.
         */
        @Override
        public void deliver(Packet packet) {
            packet.release();
        }
    }

    /**
     * Writes one keep-alive at start, then sends queued packets or keep-alives until the stream
     * fails, it is interrupted, or a packet with option 1 is written.
     */
    public class SendThread extends Thread  {
        final Packet keepAlivePacket = new Packet(null);
        private boolean running = false;

        public void setRunning(boolean running) {
            this.running = running;
        }

        public boolean isRunning() { return running;}

        public void terminate() {
            if(running) {
                setRunning(false);
                this.interrupt();

                try {
                    this.join();
                } catch (InterruptedException e) { }
            }
        }

        @Override
        public void run() {
            super.run();

            // Marked duplicate so it is never renumbered and never recorded by the router.
            keepAlivePacket.markDuplicate();
            setRunning(true);

            Packet cur;
            {
                boolean success = false;


                cur = keepAlivePacket;
                cur.setTid(sessionId);
                ByteBuffer buff = cur.prepareForSend();

                // first keep-alive write, retried up to 10 times
                int count = 0;
                // Makes up to 11 write attempts with 100 ms sleeps between them, about one second
                // in all. The stream is closed if every attempt fails, if the thread is
                // interrupted, or if running turns false.
                while(true) {
                    try {
                        stream.write(buff.array(), buff.arrayOffset(), buff.limit());
                        success = true;
                        break;
                    } catch (IOException e) {
                        count++;
                        if(count > 10) {
                            break;
                        }
                    }

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        stream.close();
                        break;
                    }

                    if(!running) {
                        stream.close();
                        break;
                    }
                }

                if(!success) {
                    stream.close();

                }
            }

            while(true) {
                try {

                    // Until connected is set, the queue is not read and a keep-alive is sent, so
                    // the first write in this loop is what sets connected.
                    if(!connected.get())
                        cur = null;
                    else
                        cur = priorityQueue.poll(config.getDummyInterval());

                    /// DUMMY //////////////////////////////////////////
                    if (cur == null) {
                        // The poll found nothing within the dummy interval, so a keep-alive goes
                        // out.
                        cur = keepAlivePacket;
                        cur.setTid(sessionId);

                    } else {
                        CountDownGate owner = cur.getOwner();

                        /// CLOSE //////////////////////////////////////////
                        if (cur == closePacket) {
                            // The close packet goes out under the current session id without a new
                            // seq.
                            cur.markDuplicate();
                            cur.setTid(sessionId);

                        } else if(cur == resetPacket) {

                            // resetPacket is never written; it only starts a new session, which
                            // also drops anything queued behind it.
                            nextSession();

                            continue;

                        } else if(cur == resetByPeerPacket) {
                            // Same as the local reset, but it also wakes onPeerReset, which is
                            // waiting on the latch.
                            nextSession();

                            if(owner != null)
                                owner.release();

                            continue;
                        }

                    }

                    // The router stamps every outgoing packet, keep-alives included.
                    router.stamp(cur);


                    boolean retransmit = cur.hasTransmitCount();
                    boolean duplicate = cur.isDuplicate();

                    // Only first transmissions get a new seq and timestamp. Retransmits keep
                    // theirs so the peer can match them, and duplicates keep whatever they carry.
                    if(!retransmit && !duplicate) {
                        cur.setSeq(sentCounter.incrementAndGet());
                        cur.setTs(elapsedMillis());
                    }

                    // The option is read before the write so the exit check does not depend on the
                    // packet after it has been sent.
                    ByteBuffer buffer = cur.prepareForSend();
                    int option = cur.getOption();


                    packetTracker.onSend(cur);

                    try {
                        stream.write(buffer.array(), buffer.arrayOffset(), buffer.limit());
                        connected.set(true);

                    } catch (IOException e) {
                        // Set on failure too, which releases ReceiveThread from its wait loop so
                        // it can see the stream error.
                        connected.set(true);

                        e.printStackTrace();
                        closeSession();
                        break;
                    }


                    // Only non-duplicate packets are recorded, so the router can track them for
                    // retransmission.
                    if (!duplicate) {
                        router.recordSent(cur);
                    }

                    if (option == 1) {
                        break;
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }

            // Cleared on every exit path, so flushSender does nothing once the thread has ended.
            running = false;

        }
    }
}
