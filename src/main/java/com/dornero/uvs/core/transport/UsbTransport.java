/*
 * Moves framed packets over a ByteTransport with three worker threads that share two queues.
 * SendThread takes outgoing packets from a priority queue and writes them, sending a dummy
 * keepalive packet whenever the queue stays empty. ReceiveThread reads into pooled packets and
 * hands them to the PacketChecker (router). The router calls back deliver, where system packets go
 * straight to the UsbProtocolHandler (muxer) and all others go through a FIFO to ParseThread and
 * on to SessionManager. The ready flag links the threads: SendThread sets it after its first write
 * in the main loop, and reading and queue polling wait for it. Reset, barrier and error requests
 * travel as fixed marker packets on the send queue, so SendThread can start a new session between
 * writes.
 */
package com.dornero.uvs.core.transport;

import android.util.Log;

import com.dornero.uvs.core.usbaccessory.Logger;
import com.dornero.uvs.core.utils.JsonUtils;
import com.dornero.uvs.core.utils.Latch;

import java.io.IOException;
import java.nio.Buffer;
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
 * Acts as the watchdog's timeout listener, the muxer's data listener, the router's listener and
 * the SessionManager's packet handler, so all of these call back into this one object.
 */
public class UsbTransport
            implements TimerThread.TimeoutListener, UsbProtocolHandler.DataListener, PacketChecker.Listener, PacketHandler{
    private ByteTransport stream;
    /**
     * Baseline for elapsedMillis timestamps; open resets it each time.
     */
    private long startNanos = 0;
    /**
     * Written only under lock in open and close; sendData reads it without the lock as a quick
     * closed check.
     */
    private boolean running = false;

    private ReceiveThread receiveThread;
    private SendThread sendThread;
    private ParseThread parseThread;
    // 1 : receive thread is joined on stop, 2 : receive thread is stopped asynchronously and transport config is sent on open
    private int mode = 0;

    /**
     * Supplies the seq given in sendData and sendPacket. SendThread later overwrites it from
     * sequenceCounter for every new non-dummy packet.
     */
    private AtomicLong packetIdCounter = new AtomicLong(0);
    /**
     * Small pool (32 packets of 1024 bytes) used by allocatePacket; the large pool (320 of 16 KiB)
     * serves sendData and the receive loop.
     */
    private PacketPool packetPool;
    private PacketPool largePacketPool;
    private UsbListener listener;
    /**
     * Replaced in newSession by a random value from 500 to 999.
     */
    private int ackTimeout = 666;
    /**
     * newSession resets this to 0, and incrementAndGet is used, so the first new packet of each
     * session gets seq 1.
     */
    private AtomicLong sequenceCounter = new AtomicLong(0);
    private long sessionStartMillis;
    private PacketChecker router;
    /**
     * Cleared on open; set by SendThread after a write attempt, whether it succeeds or not.
     * ReceiveThread sleeps until it is true, and SendThread polls the queue only when it is true.
     */
    private AtomicBoolean ready = new AtomicBoolean(false);
    /**
     * Starts at 1 to match the SessionManager built below. It is incremented only in newSession on
     * SendThread and used as the tid of control and dummy packets.
     */
    private short sessionId = 1;
    private SessionManager session = new SessionManager(this, this, (short) 1);
    private UsbProtocolHandler muxer = new UsbProtocolHandler(this, this);
    /**
     * PriorityBlockingQueue orders by the packets' own comparison, so the urgent marker packets
     * can overtake queued data.
     */
    private PriorityPacketQueue priorityQueue = new PriorityPacketQueue();
    private PacketQueue fifoQueue = new PacketQueue();
    /**
     * ReceiveThread arms message 0 around each read; if that read blocks past the delay,
     * onTimeoutEvent fires.
     */
    private TimerThread watchdog = new TimerThread(this);
    private TransportParams transportConfig = new TransportParams();

    private StatsMonitor heartbeat = new StatsMonitor(this);

    /**
     * Marker packets with no pool, recognised by identity in SendThread rather than sent as
     * ordinary packets.
     */
    final Packet errorPacket = new Packet(null);
    final Packet resetPacket = new Packet(null);
    final Packet barrierPacket = new Packet(null);

    public UsbTransport(UsbListener listener)
    {
        this.listener = listener;
        this.packetPool = new PacketPool(32, 1024);
        this.largePacketPool = new PacketPool(320, 16 * 1024);

        // Urgent priority lets reset and barrier requests move ahead of pending data in
        // priorityQueue.
        resetPacket.setPriority(Packet.PRIORITY_URGENT);
        barrierPacket.setPriority(Packet.PRIORITY_URGENT);

        Logger.init();
    }

    public void setMode(int mode){this.mode = mode;}

    public int getMode() {return mode;}

    public void open(ByteTransport stream)  {
        if (stream == null)
            throw new IllegalArgumentException("stream is NULL");

        // close returns at once when not running, so calling it here is harmless on the first open
        // and tears down the old link on a reopen.
        close();

        synchronized(lock){
            this.stream = stream;

            startNanos = System.nanoTime();

            // Started before ReceiveThread, whose reads schedule watchdog messages.
            watchdog.startAndWait();

            ready.set(false);
            if (router == null){
                router = new PacketChecker(this, transportConfig);
            }
            router.pause();

            // close sets these fields to null, so after any close each open builds fresh thread
            // objects; a Thread can be started only once.
            if (sendThread == null)
                sendThread = new SendThread();
            sendThread.start();

            if (receiveThread == null)
                receiveThread = new ReceiveThread();
            receiveThread.start();

            if (parseThread == null)
                parseThread = new ParseThread();
            parseThread.start();

            // In mode 2 the transport parameters go out as a JSON frame through the muxer right
            // after the threads start.
            if (mode == 2){
                sendStartTransport();
            }

            heartbeat.resumeSampling();

            running = true;
        }
    }

    public void close(){
        synchronized(lock){
            // Makes close idempotent; a second call, or the async shutdown after a manual close,
            // does nothing.
            if (running == false)	return;

            heartbeat.pauseSampling();

            // flushWriter acts only while SendThread is running, so it has to run before that
            // thread is terminated below.
            flushWriter();

            if (sendThread != null){
                sendThread.terminate();
                sendThread = null;
            }

            if (receiveThread != null){
                receiveThread.terminate();
                receiveThread = null;
            }

            if (router != null){
                router.restart();
                router = null;
            }

            if (parseThread != null){
                parseThread.terminate();
                parseThread = null;
            }

            if (stream != null){
                stream.close();
                stream = null;
            }

            // Sessions are closed after the stream, once no thread can dispatch into them any
            // more.
            session.closeAll();
            watchdog.stopAndWait();
            running = false;
        }
    }

    public AccessoryStream getSession(int sessionId){
        return session.getStream(sessionId);
    }

    /**
     * Calls muxer.shutdown only when a SendThread exists and reports running; otherwise it does
     * nothing.
     */
    public void flushWriter(){
        if (sendThread != null && sendThread.isRunning()){
            muxer.shutdown();
        }
    }

    /**
     * Frame layout is a 4-byte type, a 4-byte length, then the payload, in ByteBuffer's default
     * big-endian order. For example, a 100-byte JSON body gives a 108-byte buffer with headers 0
     * and 100, which onData accepts because 100 + 8 equals the total.
     */
    private void sendFrame(int type, byte[] array, int offset, final int length){
        final ByteBuffer bb = ByteBuffer.allocate(length + 8);
        bb.putInt(type);
        bb.putInt(length);
        bb.put(array, offset, length);

        muxer.send(bb);
    }

    /**
     * Wraps the object under "application" and sends it as type 0; onData on the receiving side
     * passes that key to onApplicationJson. A JSONException is only printed, and nothing is sent.
     */
    public void sendApplicationJson(JSONObject json){
        JSONObject app = new JSONObject();
        try{
            app.put("application", json);

            byte[] bytes = JsonUtils.toBytes(app);
            sendFrame(0, bytes, 0, bytes.length);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    private void sendJsonFrame(JSONObject json){
        byte[] bytes = JsonUtils.toBytes(json);
        sendFrame(0, bytes, 0, bytes.length);
    }

    /**
     * Splits the data across as many large-pool packets as needed. setBody returns how many bytes
     * it took, and the loop advances by that amount. For example, if each packet took 16000 bytes,
     * 40000 bytes would be queued as 16000, 16000 and 8000. On success the return value equals
     * size.
     */
    public int sendData(final UsbSocket socket, final byte[] data, int offset, final int size)
            throws IOException {
        if (running == false) {
            throw new IOException("transport was closed");
        }

        Packet packet;
        int sentSize = 0;
        int packetBodySize = 0;

        while (sentSize < size) {
            // Checked before every chunk, so a socket that closes midway throws after its earlier
            // chunks are already queued.
            socket.waitForWrite();
            socket.throwIfClosed();

            try {
                // May wait while the pool is paused and up to 100 ms for a free packet; after that
                // the pool grows instead of failing.
                packet = largePacketPool.acquireSync(socket);
            } catch (InterruptedException e) {
                throw new IOException("send IOException");
            }

            packet.setPriority(Packet.PRIORITY_NORMAL);
            packet.setDataType();
            // Provisional id; SendThread assigns the session sequence number when it writes the
            // packet.
            packet.setSeq(nextPacketId());
            packet.setTid(socket.getTargetId());
            packet.setId(socket.getSessionId());

            final int remain = size - sentSize;
            try{
                packetBodySize = packet.setBody(data, offset, remain);
            }catch(IllegalArgumentException e){
                throw new IOException("setBody error : " + e );
            }

            // Queued without checking for a SendThread, so packets wait in the queue until one
            // polls.
            priorityQueue.put(packet);
            sentSize += packetBodySize;
            offset += packetBodySize;
        }

        return sentSize;
    }

    @Override
    public Packet allocatePacket(){
        Packet p = packetPool.acquire();
        p.setTid(sessionId);
        return p;
    }

    @Override
    public void sendPacket(Packet packet){
        packet.setSeq(nextPacketId());
        queueForWrite(packet);
    }

    /**
     * Shared by sendPacket and onResend; the packet goes into priorityQueue whether or not a
     * SendThread exists.
     */
    private void queueForWrite(Packet packet){
        final SendThread thread = sendThread;
        if (thread != null){
            thread.isRunning();
        }

        priorityQueue.put(packet);
    }

    /**
     * onData calls onRawData for type 1 frames and onApplicationJson for "application" JSON.
     * ReceiveThread calls onReceiveStopped as it exits.
     */
    public interface UsbListener{

        void onRawData(byte[] buffer, int offset, int length);

        void onApplicationJson(JSONObject content);

        void onReceiveStopped();
    }

    private long nextPacketId(){
        return packetIdCounter.getAndIncrement();
    }

    private final Object lock = new Object();

    /**
     * Milliseconds since open, cast to int, so it wraps after about 24.8 days (2^31 ms).
     */
    private int elapsedMillis(){
        return (int)((System.nanoTime() - startNanos) / 1000 / 1000);
    }

    @Override
    public void onResend(Packet packet){
        queueForWrite(packet);
    }

    /**
     * Serves as the router's Receiver: router.receive calls back deliver for packets to hand on
     * and accept for packets to drop.
     */
    public class ReceiveThread extends Thread implements  PacketChecker.Receiver{
        private volatile boolean running = false;

        public void setRunning(boolean running){this.running = running;}

        /**
         * Interrupts the read loop and then, by mode: mode 2 starts a NamedThread built on this
         * thread object without waiting, mode 1 joins, and any other mode only interrupts.
         */
        public void terminate(){
            if (running){
                setRunning(false);
                interrupt();

                if (getMode() == 2){
                    Thread t = new NamedThread(this, "ReceiveThread");
                    t.start();
                }else if (getMode() == 1)
                    try{
                        join();
                    }catch(InterruptedException e){
                    }
            }
        }

        @Override
        public void deliver(Packet packet, boolean release)
            throws ShutdownException, InterruptedException
        {
            if (packet.isDummy())
                throw new IllegalArgumentException("dummy is not allowed");

            if (packet.isSystemType()){

                muxer.handlePacket(packet);

                if (release)
                    packet.release();

            }else{
                fifoQueue.put(packet);
            }
        }

        @Override
        public void accept(final Packet packet){
            packet.release();
        }

        @Override
        public void run(){
            super.run();

            // shutdown is requested on exit, unless interrupted or failed on the stream without an earlier NullPointerException
            boolean shutdown = true;

            // Set before the wait so that terminate, which checks this flag, can interrupt the
            // sleep.
            setRunning(true);

            try{
                while(ready.get() == false)
                    Thread.sleep(50);

            }catch(InterruptedException e){
                e.printStackTrace();
                running = false;
                return;
            }

            Packet packet = null;
            boolean nullException = false;

            while(true){
                try{
                    ByteBuffer bb;
                    int len;

                    while(true){
                        // The packet is kept across empty reads and set to null only once the
                        // router has it, so each received frame gets a fresh pooled packet.
                        if (packet == null)
                            packet = largePacketPool.acquire();
                        packet.reset();
                        bb = packet.getBuffer();

                        final long readStart = System.nanoTime();

                        // Read timeout is 1000 ms and the watchdog delay is 3000 ms. An empty read
                        // cancels and re-arms it, so only a read call that itself blocks past 3 s
                        // sends a reset.
                        watchdog.scheduleMessage(0, 3 * 1000);

                        len = stream.read( bb.array(), bb.arrayOffset(), bb.capacity(), 1000 );

                        watchdog.cancelMessage(0);

                        // A read of zero or a negative count is retried, unless the transport is
                        // stopping.
                        if (len > 0){
                            break;
                        }

                        Log.d("usb-trans.rcv", ".........??? : " + len + ", " + (System.nanoTime() - readStart) );

                        if (running == false){       // for this.close();
                            throw new IOException("error, not running");
                        }
                    }
                    ((Buffer) bb).limit(len);
                    packet.parseHeader();
                    heartbeat.onReceived(packet);
                    final boolean rc = router.receive(packet, this);
                    // A rejected packet triggers resetByPeer, which blocks up to 1 s until
                    // SendThread has started a new session. The same packet is then offered once
                    // more and the result is ignored.
                    if (rc == false){
                        resetByPeer();
                        router.receive(packet, this);
                    }
                    packet = null;
                }catch(ShutdownException se) {
                    packet.release();
                    break;
                } catch (InterruptedException e2) {
                    // An interrupt, or a stream error below, closes the transport only if a
                    // NullPointerException was caught earlier.
                    shutdown = nullException;
                    break;
                } catch (IOException e) {
                    Log.e("usb-trans.rcv", "error In Stream : " + e);
                    e.printStackTrace();
                    // Sessions are suspended before the loop exits, so their users see the link as
                    // down.
                    resetSession();
                    shutdown = nullException;
                    break;
                } catch(IllegalStateException e){
                    Log.i("usb-trans.rcv", "XXXXXXXXX packet build error : " + e);

                    // A malformed packet gets an error reply and reading goes on; the same packet
                    // object is reset and reused for the next read.
                    sendErrorPacket();

                    continue;
                }catch(NullPointerException npe) {
                    Log.i("usb-trans.rcv", "null point Exception : " + npe );
                    packet.release();
                    packet = null;
                    // Remembered so that a later interrupt or stream error also requests shutdown.
                    nullException = true;
                    if (running == false){
                        break;
                    }
                    continue;
                }
            }

            running = false;

            // Runs close on another thread, because close takes the transport lock and tears down
            // this thread's peers.
            if (shutdown){
                shutdownAsync();
            }

            listener.onReceiveStopped();
        }

    }

    /**
     * Called on a read or write IOException; sessions are suspended, not closed.
     */
    private void resetSession(){
        session.suspendAll();
    }

    /**
     * The single shared errorPacket is queued; SendThread turns it into a dummy with the current
     * sessionId.
     */
    private void sendErrorPacket(){
        priorityQueue.put(errorPacket);
    }

    /**
     * Sole writer to the stream once open has started it; every write, including markers and
     * keepalives, goes through this thread.
     */
    public class SendThread extends Thread{
        private boolean running = false;

        final Packet idlePacket = new Packet(null);

        public void setRunning(boolean running){this.running = running;}

        public boolean isRunning(){return running;}

        public void terminate(){
            if (running){
                setRunning(false);
                interrupt();
                try{
                    join();
                }catch(InterruptedException e){
                }
            }
        }

        @Override
        public void run(){
            super.run();

            idlePacket.markDummy();

            setRunning(true);

            final Packet dummyPacket = idlePacket;
            dummyPacket.setTid(sessionId);
            final ByteBuffer bbDummy = dummyPacket.prepareForSend();

            int errorCount = 0;

            RETRY:
            while(true){
                boolean writeSucceed = false;

                // the dummy packet is written first, retried up to 10 times
                while(true){
                    try{
                        stream.write(bbDummy.array(), bbDummy.arrayOffset(), bbDummy.limit());
                        writeSucceed = true;
                        break;

                    } catch (IOException e) {
                        // Pre-increment means failures 1 to 10 sleep and retry, and the 11th gives
                        // up.
                        if (++errorCount > 10){
                            break;
                        }
                        try{
                            Thread.sleep(100);
                        }catch(InterruptedException ex){
                            // An interrupt during the back-off closes the stream and leaves the
                            // retry loop.
                            stream.close();
                            break;
                        }

                        if (running)
                            continue;
                        else    stream.close();

                        break;
                    }
                }
                if (writeSucceed == false){
                    stream.close();
                }

                while(true){

                    try{

                        Packet packet = null;

                        // Before ready is set, nothing is polled and the dummy goes out at once;
                        // that write sets ready, and polling starts on the next pass.
                        if (ready.get()){
                            // Waits up to the configured dummy interval, so an idle link sends one
                            // dummy per interval.
                            packet = priorityQueue.poll(transportConfig.getDummyInterval());
                        }

                        if (packet == null){
                            // nothing to send : keep the link alive with the dummy packet
                            packet = dummyPacket;
                            packet.setTid(sessionId);
                        }else if (packet == errorPacket){
                            packet.markDummy();
                            packet.setTid(sessionId);

                        }else if (packet == resetPacket){
                            // Nothing is written; the new session starts on this thread so that
                            // queue clearing and the sequence reset cannot race with a write.
                            newSession();
                            continue;

                        }else if (packet == barrierPacket){
                            newSession();
                            Latch barrier = packet.getTimer();
                            if (barrier != null){
                                // Wakes resetByPeer, which is waiting on this latch on
                                // ReceiveThread.
                                barrier.countDown();
                            }
                            continue;
                        }

                        // The router prepares the packet before the seq and timestamp are
                        // assigned.
                        router.prepare(packet);
                        final boolean dummy = packet.isDummy();
                        final boolean delayedPacket = packet.isRetransmitted() || dummy;

                        // New packets get the next session seq and a timestamp; retransmitted
                        // packets and dummies keep theirs.
                        if (delayedPacket == false){
                            packet.setSeq( sequenceCounter.incrementAndGet() );
                            packet.setTimestamp(elapsedMillis());
                        }

                        final ByteBuffer bbPacket = packet.prepareForSend();
                        // Read before writing; a packet tagged 1 ends the thread after it has been
                        // written.
                        final int ownerTag = packet.getOwnerTag();

                        heartbeat.onSent(packet);

                        try{
                            stream.write(bbPacket.array(), bbPacket.arrayOffset(), bbPacket.limit());
                            ready.set(true);
                        }catch(IOException e){
                            // ready is set even on failure so that ReceiveThread does not stay
                            // stuck waiting.
                            ready.set(true);
                            e.printStackTrace();
                            resetSession();

                            break RETRY;
                        }

                        if (dummy == false){
                            // Only real packets are recorded with the router after a successful
                            // write; dummies and error replies are not.
                            router.addSent(packet);
                        }

                        if (ownerTag == 1){
                            break RETRY;
                        }
                    }catch(InterruptedException e){
                        // Interrupted by terminate, either while waiting in poll or inside the
                        // loop.
                        break RETRY;
                    }
                }
            }

            running = false;
        }
    }

    /**
     * Free list of reusable packets; Packet calls onReleased to return one. The pool never
     * shrinks, and size counts every packet it has created.
     */
    private static class PacketPool implements Packet.PacketListener{
        private int size;
        private int initialSize;
        private int packetSize;
        private LinkedBlockingQueue<Packet> freeQueue = new LinkedBlockingQueue<>();
        private final ReentrantLock lock	= new ReentrantLock();
        private Condition resumed	= lock.newCondition();
        private boolean paused         = false;

        public PacketPool(final int size, int packetSize){
            this.size = size;
            this.initialSize	= size;
            this.packetSize		= packetSize;

            for (int i = 0; i < this.size; i++)
                freeQueue.add(new Packet(this, packetSize));
        }

        /**
         * Waits on the condition while paused, then polls for up to 100 ms. The lock is held for
         * that poll, so concurrent senders take packets one at a time.
         */
        public Packet acquireSync(UsbSocket socket) throws InterruptedException {
            lock.lockInterruptibly();
            boolean waited = false;
            try {
                while (paused) {
                    waited = true; Log.i("usb-trans.pool", "getFreePacketSync : PAUSED from " + socket);
                    resumed.await();
                }
                if (waited) {
                    Log.i("usb-trans.pool", "getFreePacketSync : RESUMED from " + socket);
                }

                return acquireWithTimeout();
            } finally {
                lock.unlock();
            }
        }

        /**
         * Non-blocking: an empty free list creates a new packet instead of waiting.
         */
        public Packet acquire(){
            Packet packet = freeQueue.poll();

            if (packet == null){
                packet = new Packet(this, this.packetSize);

                size++;
                Log.e("usb-trans.pool", "getFreePacket : ???????????????????? increase buffer");
            }

            return packet;
        }

        private Packet acquireWithTimeout() throws InterruptedException {
            Packet packet = freeQueue.poll(100, TimeUnit.MILLISECONDS);

            if (packet == null){
                packet = new Packet(this, this.packetSize);
                size++;
                Log.e("usb-trans.pool", "getFreePacketWaitIfNoPacket : ???????????????????? increase buffer");
            }

            return packet;
        }

        @Override
        public synchronized void onReleased(Packet packet){
            freeQueue.offer(packet);
        }

        @Override
        public String toString(){
            StringBuilder sb = new StringBuilder();

            sb.append("free : ").append(freeQueue.size());
            sb.append("(").append(size);

            int diff = size - initialSize;
            if (initialSize != size){
                sb.append(", ^ ").append(diff);
            }
            sb.append(")");

            return sb.toString();
        }
    }

    /**
     * Only consumer of fifoQueue; an interrupt while waiting ends it.
     */
    public class ParseThread extends Thread{
        private boolean running = false;

        public void setRunning(boolean running){this.running = running;}

        public void terminate(){
            if (running){
                setRunning(false);
                interrupt();
                try{
                    join();
                }catch(InterruptedException e){
                }
            }
        }


        @Override
        public void run(){
            super.run();

            running = true;

            while(true){
                Packet packet;
                try{
                    packet = fifoQueue.take();
                }catch(InterruptedException e){
                    running = false;
                    return;
                }

                final byte type = packet.getType();
                // Only control and data packets reach the sessions, which take them over; any
                // other type is released here so the pool gets it back.
                if (type != Packet.TYPE_CONTROL && type != Packet.TYPE_DATA){
                    Log.e("usb-trans.parse", "UNKNOWN packet type : ============================================================================================ ");
                    Log.e("usb-trans.parse", "UNKNOWN packet type : " + packet);
                    Log.e("usb-trans.parse", "UNKNOWN packet type : ============================================================================================ ");
                    packet.release();
                    continue;
                }

                session.dispatch(packet);
            }
        }
    }

    /**
     * Unbounded, so put never waits in practice; clear is used by newSession.
     */
    private static class PacketQueue{
        private LinkedBlockingQueue<Packet> queue = new LinkedBlockingQueue<>();

        public void put(Packet packet) throws InterruptedException{
            queue.put(packet);
        }

        public Packet take() throws InterruptedException{
            return queue.take();
        }

        // releases every queued packet
        public void clear(){
            while(true){
                Packet packet = queue.poll();
                if (packet == null)
                    return;
                packet.release();
            }
        }
    }

    private static class PriorityPacketQueue{
        private PriorityBlockingQueue<Packet> queue = new PriorityBlockingQueue<>();

        public void put(Packet packet){
            queue.put(packet);
        }

        /**
         * Returns null on timeout, which SendThread treats as the time to send a dummy.
         */
        public Packet poll(int timeoutMillis) throws InterruptedException{
            return queue.poll(timeoutMillis, TimeUnit.MILLISECONDS);
        }

        // releases every queued packet
        public void clear(){
            while(true){
                Packet packet = queue.poll();
                if (packet == null)
                    return;
                packet.release();
            }
        }
    }

    /**
     * Runs on ReceiveThread and waits up to 1 s for SendThread to reach the barrier. If SendThread
     * is not running, it simply returns after the timeout. Outgoing packets still queued are
     * dropped by newSession.
     */
    public void resetByPeer(){
        Log.e("usb-trans", "<=================================== RESET BY PEER ========================================> ");
        Log.e("usb-trans", "<=================================== RESET BY PEER ========================================> ");
        Log.e("usb-trans", "<=================================== RESET BY PEER ========================================> ");

        Latch barrier = new Latch();
        barrierPacket.setTimer(barrier);

        priorityQueue.put(barrierPacket);
        barrier.awaitTimeout(1 * 1000);

        heartbeat.stopMonitor();
    }

    @Override
    public void onTimeoutEvent(){
        Log.e("usb-trans", "<=================================== RESET ========================================> ");
        Log.e("usb-trans", "<=================================== RESET ========================================> ");
        Log.e("usb-trans", "<=================================== RESET ========================================> ");

        priorityQueue.put(resetPacket);
        heartbeat.stopMonitor();
    }

    // called when resetPacket or barrierPacket is taken in SendThread
    private void newSession(){
        // Order matters: the id is bumped and the seq reset first, then the session manager and
        // router learn the new id, then packets queued in both directions are released. For
        // example, sessionId 1 becomes 2 and the next new packet gets seq 1.
        sessionId++;

        sequenceCounter.set(0);
        session.setTransactionIdValue(sessionId);
        router.setTransactionId(sessionId);

        priorityQueue.clear();
        fifoQueue.clear();

        // nanoTime-based, so the value is monotonic but not wall-clock time.
        sessionStartMillis = currentMillis();
        ackTimeout	= new Random().nextInt(500) + 500;
    }

    private void shutdownAsync(){
        new Thread(new Runnable(){
            @Override
            public void run(){
                Log.e("usb-trans", "============================================================");
                Log.e("usb-trans", "============================================================");
                Log.e("usb-trans", "                         SHUT DOWN                          ");
                Log.e("usb-trans", "============================================================");
                Log.e("usb-trans", "============================================================");
                close();
            }
        }).start();
    }

    @Override
    public void onStall(){

    }

    @Override
    public void onTimeout(int seq){

    }

    @Override
    public void onGap(long from, long to){

    }

    @Override
    public void onRecovered(){

    }

    @Override
    public void onData(final byte[] buffer, int offset, int length){
        final ByteBuffer bb = ByteBuffer.wrap(buffer, offset, length);
        final int type = bb.getInt();

        final int l = bb.getInt();
        if (l + 8 != length){
            Log.e("usb-trans", "onUsbTransportMessage : invalid length " + l + ", total " + length);
            return;
        }

        switch(type){
            case 0 : try{
                final JSONObject body = JsonUtils.fromBytes(bb, l);
                if (body.has("transport")){
                    try{
                        final JSONObject jsonTransport = body.getJSONObject("transport");
                        final TransportParams transport = TransportParams.fromJson(jsonTransport);
                        applyConfig(transport);
                    }catch(JSONException e){
                        e.printStackTrace();
                    }

                }else if (body.has("application")){
                    try{
                        listener.onApplicationJson(body.getJSONObject("application"));
                    }catch(JSONException e){
                        e.printStackTrace();
                    }
                }else{
                    Log.e("usb-trans", " invalid CLASS");
                }

            }catch(IllegalArgumentException iae){
                Log.e("usb-trans", "onUsbTransportMessage : invalid JSON string " + iae);
            }
            break;

            // Type 1 passes the whole frame, including its 8-byte header, because the original
            // offset and length are forwarded.
            case 1 : listener.onRawData(buffer, offset, length);
                break;

            default :
                Log.e("usb-trans", "onUsbTransportMessage : Unknown type " + type);
        }
    }

    private void applyConfig(TransportParams config){
        // SendThread reads the dummy interval from this field on each poll, so a new config takes
        // effect on the next pass.
        this.transportConfig = config;
        router.setConfig(transportConfig);
    }

    private long currentMillis(){
        return System.nanoTime() / 1000 / 1000;
    }

    /**
     * Sends {"transport": ...} as type 0, the same shape that onData applies through applyConfig.
     */
    private void sendStartTransport(){
        try{
            final JSONObject transport = transportConfig.toJson();
            final JSONObject object = new JSONObject();
            object.put("transport", transport);

            sendJsonFrame(object);
        }catch(JSONException e){
            Log.e("usb-trans", "start : fail " + e);
        }
    }
}
