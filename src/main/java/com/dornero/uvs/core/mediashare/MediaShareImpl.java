/*
 * Runs one media-sharing session. start stores the settings and creates a connection thread and a
 * closer thread. startServer then reports a port to the session listener: 0, or the port a
 * ServerThread binds, whose accepted sockets become Connections. Connects and disconnects are
 * posted to the ConnectionHandler thread, which swaps the current connection under connectionLock
 * and starts or refreshes audio capture and the video sink. Buffers given to sendBuffer go to the
 * AvChannel in sub mode or to the current connection; replaced connections are stopped and drained
 * on ConnectionCloser, and stop tears everything down.
 */
package com.dornero.uvs.core.mediashare;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.dornero.uvs.core.connection2.ServerThread;
import com.dornero.uvs.core.connection3.ConnectionSource;
import com.dornero.uvs.core.connection3.SocketTransport;
import com.dornero.uvs.core.jar.EntryCallbacks;
import com.dornero.uvs.core.jar.channel.AvChannel;
import com.dornero.uvs.core.mediashare.buffer.MediaBuffer;
import com.dornero.uvs.core.mediashare.connection.Connection;
import com.dornero.uvs.core.mediashare.videoencoder.EncoderListener;
import com.dornero.uvs.core.mediashare.videoencoder.MediaEvent;
import com.dornero.uvs.core.utils.Latch;

import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

public class MediaShareImpl implements ServerThread.ServerListener, Connection.ConnectionListener, MediaShare, MediaShare.StreamCallback, EncoderListener {
    /**
     * Static, so all instances share it and it holds the id of the instance constructed last.
     */
    private static String logTag;

    Context context;

    private ConnectionHandler connectionHandler;
    private ConnectionCloser connectionCloser;

    private ServerThread networkProbe = null;
    /**
     * Current connection; sendBuffer, detachConnection and attachConnection read or write it under
     * connectionLock, because swaps happen on the ConnectionHandler thread while sendBuffer may
     * run on another.
     */
    private Connection connection = null;
    private MediaShareInfo mediaInfo = null;
    private MediaShare.MediaShareListener sessionListener = null;

    private AvChannel channel = null;

    /**
     * Copied from the info in start; it picks the buffer route in sendBuffer and is the only mode
     * in which refresh is allowed.
     */
    private boolean subMode = false;
    /**
     * When true, startSession opens a ServerThread; when false, it reports port 0 and opens no
     * socket.
     */
    private boolean needsEncoder = false;

    private AudioWrapper audioEncoder;
    private VideoWrapper videoSink;

    /**
     * Taken from the info in start and stamped onto every buffer that sendBuffer forwards.
     */
    private long baseTime = 0;
    private Object connectionLock = new Object();

    private final String instanceId;

    /**
     * True from start until stop; buffers arriving outside that window are recycled in sendBuffer.
     */
    private boolean running = false;

    EncoderListener callback;

    /**
     * No thread or socket is started here; that waits for start and startServer. encoderLoc
     * becomes needsEncoder.
     */
    public MediaShareImpl(EntryCallbacks call, EncoderListener encoderListener, AvChannel avc, String instanceId, boolean encoderLoc, Context context) {
        this.context = context;

        videoSink = new VideoWrapper(this.context, this, this);
        audioEncoder = new AudioWrapper(this, this.context);
        videoSink.setJarSource(call);

        this.channel = avc;

        this.instanceId = instanceId;
        logTag = "ms-impl" + instanceId;
        this.callback = encoderListener;
        this.needsEncoder = encoderLoc;
    }

    @Override
    public void setListener(MediaShare.MediaShareListener listener) {
        sessionListener = listener;
    }

    @Override
    public void onConnectionStarted(ConnectionSource connectionSource) {
        // Only wraps the source and posts it; the swap runs later on the ConnectionHandler thread,
        // so this needs start to have created connectionHandler.
        Connection connection = new Connection(connectionSource);
        connectionHandler.processConnection(connection);
    }

    @Override
    public MediaShareInfo getInfo() {
        return mediaInfo;
    }

    @Override
    public boolean start(MediaShareInfo mediaInfo) {
        Log.i(logTag, "start...........(" + (mediaInfo.isSubMode() ? "Sub" : "Main") + ") " + mediaInfo);

        // Invalid means defAudios is invalid or transport is null; nothing is changed before the
        // throw.
        if (!mediaInfo.isValid()) {
            throw new IllegalStateException("info is INVALID");
        }

        this.mediaInfo = mediaInfo;
        this.baseTime = this.mediaInfo.getBaseTime();

        // Despite its name this holds getBufferSize for the requested source; any source other
        // than remote submix or media projection uses the audio hook value.
        int sampleRate;
        int src = this.mediaInfo.getDefAudios().getRequestedSource();
        if (src == AudioUtils.SOURCE_REMOTE_SUBMIX) {
            sampleRate = audioEncoder.getBufferSize(AudioUtils.SOURCE_REMOTE_SUBMIX);
        } else if (src == AudioUtils.SOURCE_MEDIA_PROJECTION) {
            sampleRate = audioEncoder.getBufferSize(AudioUtils.SOURCE_MEDIA_PROJECTION);
        } else {
            sampleRate = audioEncoder.getBufferSize(AudioUtils.SOURCE_AUDIO_HOOK);
        }

        // A zero result becomes 48000 before it is written into the audio settings, so later
        // capture never gets 0.
        if (sampleRate == 0) {
            Log.i("ms-impl", "for some sink, zero is not allowed");
            sampleRate = 48000;
        }
        this.mediaInfo.getDefAudios().setSampleRate(sampleRate);
        this.subMode = mediaInfo.isSubMode();

        // Each thread is created once and reused by a later start; stop nulls them so a start
        // after stop makes fresh ones. Each start call blocks until its thread is ready.
        if (connectionHandler == null) {
            connectionHandler = new ConnectionHandler("connection");
            connectionHandler.startHandler();
        }

        if (connectionCloser == null) {
            connectionCloser = new ConnectionCloser();
            connectionCloser.startQueue();
        }

        running = true;
        return true;
    }

    @Override
    public void startServer() {
        if (mediaInfo == null) {
            Log.e(logTag, "MediaShareInfo is null!!!");
            return;
        }

        // Sub mode opens no server and reports no port; its buffers go to the AvChannel instead.
        if (!mediaInfo.isSubMode()) {
            mediaInfo.setSupport(true);
            startSession(mediaInfo);
        }
    }

    private void startSession(MediaShareInfo mediaInfo) {
        // With an encoder, the first call starts a ServerThread whose onPortBound reports the port
        // later; later calls reuse it and report its port at once.
        if (needsEncoder) {
            ServerThread probe = networkProbe;

            if (probe == null) {
                networkProbe = new ServerThread();
                networkProbe.startServer(this);
            } else {
                updateStatus(probe.getPort());
            }
        } else {
            updateStatus(0);
        }
    }

    private void updateStatus(int port) {
        mediaInfo.setPort(port);
        // The listener is read into a local so a concurrent stop nulling the field cannot strike
        // between check and call.
        MediaShare.MediaShareListener listener = sessionListener;
        if (listener != null) {
            listener.onMediaShareStarted(mediaInfo, port);
        }
    }

    @Override
    public void refresh() {
        // refresh() is only valid in sub mode, where buffers bypass the connection, so any live
        // connection here is a state error.
        if (!subMode) {
            throw new UnsupportedOperationException("cannot be called in main mode");
        }

        if (connection != null) {
            throw new IllegalStateException("in sub mode, connection must not be valid");
        }

        // Needs no connection; each helper refreshes an already started component instead of
        // starting it twice.
        startAudioEncoding();
        startVideoSink();
    }

    @Override
    public synchronized void stop() {
        // Cleared first so sendBuffer recycles anything arriving during teardown.
        running = false;

        // Closed and dropped only when an encoder is used, so a later startServer creates a new
        // ServerThread.
        if (needsEncoder && networkProbe != null) {
            networkProbe.closeServerSocket();
            networkProbe = null;
        }

        // stopHandler discards queued connect and disconnect messages and joins the thread, so no
        // onConnected runs after it returns.
        if (connectionHandler != null) {
            connectionHandler.stopHandler();
        }
        // The connection is detached after that, so one that an onConnected already running
        // attached is detached too, and while connectionCloser still exists, because
        // detachConnection queues onto it.
        detachConnection(connection);
        connectionHandler = null;

        // Capture and sink stop before the closer thread does; a connection already queued is
        // still drained by the closer's final poll loop.
        stopAudioEncoding();
        stopVideoSink();

        if (connectionCloser != null) {
            connectionCloser.stopQueue();
        }
        connectionCloser = null;

        // Both wrappers are released whether or not they were started.
        audioEncoder.release();
        videoSink.release();

        // With these cleared, later onMediaEvent, onVideoUpdate and updateStatus calls do nothing.
        sessionListener = null;
        callback = null;
    }

    private void stopAudioEncoding() {
        if (audioEncoder.isStarted()) {
            audioEncoder.stopCapture();
        }
    }

    private void startAudioEncoding() {
        // Skipped when audio is inactive; a running capture only restarts its handler, otherwise
        // capture starts with a copy of defAudios.
        if (!mediaInfo.getDefAudios().isActive()) {
            Log.i(logTag, "startAudioEncoding : audio was inactive");
            return;
        }

        if (audioEncoder.isStarted()) {
            audioEncoder.restartHandler();
            return;
        }

        audioEncoder.startCapture(mediaInfo.getDefAudios().copy());
    }

    private void stopVideoSink() {
        if (videoSink.isStarted()) {
            videoSink.stop();
        }
    }

    private void startVideoSink() {
        // Same pattern as startAudioEncoding: skipped if inactive, refreshed if running, otherwise
        // started.
        if (!mediaInfo.getDefVideo().isActive())  return;

        if (videoSink.isStarted()) {
            videoSink.refresh();
        } else {
            videoSink.start(mediaInfo.getDefVideo().copy());
        }
    }

    @Override
    public void enableAudio(boolean enabled) {
        audioEncoder.setEnabled(enabled);
    }

    @Override
    public void blockAudio(boolean blocked) {
        audioEncoder.setSilenceMode(blocked);
    }

    @Override
    public void blockVideo(boolean blocked) {
        videoSink.setPaused(blocked);
    }

    @Override
    public void setTimeSyncSpeed(boolean enabled) {
        videoSink.setActiveState(enabled);
    }

    @Override
    public void setInfo(MirroringInfo info) {
        videoSink.applyInfo(info);
    }

    @Override
    public void setSpeed(boolean session) {
        videoSink.setTracing(session);
    }

    /**
     * Called back by the ServerThread that startSession created, completing that path.
     */
    @Override
    public void onPortBound(int port) {
        updateStatus(port);
    }

    @Override
    public void sendBuffer(MediaBuffer mediaBuffer) {
        if (!running) {
            mediaBuffer.recycle();
            return;
        }

        mediaBuffer.setElapsedMillis(this.baseTime);

        // Sub mode takes no lock, since it never touches the connection field.
        if (subMode) {
            frameRouter.write(mediaBuffer);
        } else {
            // Holding the lock means a write in progress finishes before detachConnection can
            // clear the field, and a buffer arriving while no connection is attached is recycled.
            synchronized (connectionLock) {
                if (connection != null) {
                    connection.write(mediaBuffer);
                } else {
                    mediaBuffer.recycle();
                }
            }
        }
    }

    @Override
    public void onMediaEvent(MediaEvent mediaEvent) {
        // The local copy keeps a concurrent stop from nulling callback between the check and the
        // call.
        EncoderListener listener = callback;
        if (listener != null)
            listener.onMediaEvent(mediaEvent);
    }

    @Override
    public void onVideoUpdate(MediaEvent event, boolean hasUpdate) {
        EncoderListener listener = callback;
        if (listener != null)
            listener.onVideoUpdate(event, hasUpdate);
    }

    // In sub mode buffers go to the AV channel: type 0 on channel 1, type 1 on channel 2
    PacketRouter frameRouter = new PacketRouter() {
        @Override
        public void write(MediaBuffer mediaBuffer) {
            if (channel != null) {
                if (mediaBuffer.getType() == 0) {
                    channel.send(1, mediaBuffer);
                } else if (mediaBuffer.getType() == 1) {
                    channel.send(2, mediaBuffer);
                } else {
                    // Any other type is recycled rather than sent, as is every buffer when channel
                    // is null.
                    mediaBuffer.recycle();
                }
            } else {
                mediaBuffer.recycle();
                Log.e(MediaShareImpl.logTag, "AVC is null");
            }
        }
    };

    /**
     * Runs only on the ConnectionHandler thread. The old connection is detached before the new one
     * is attached, so at most one connection gets buffers; capture and sink are started or
     * refreshed for each new connection.
     */
    private void onConnected(Connection newCon) {
        detachConnection(connection);

        newCon.setPacketization(mediaInfo.getPacketizationLevel());
        attachConnection(newCon);
        startAudioEncoding();
        startVideoSink();

        MediaShare.MediaShareListener listener = sessionListener;
        if (listener != null) {
            listener.onConnectionChanged(newCon);
        }
    }

    private void onDisconnected(Connection oldCon) {
        // False when oldCon is no longer current, e.g. its close arrived after onConnected had
        // already replaced it; only the current connection's close reports onSharingStopped.
        boolean validDisconnection = detachConnection(oldCon);

        if (validDisconnection) {
            MediaShare.MediaShareListener listener = sessionListener;
            if (listener != null) {
                listener.onSharingStopped();
            }
        } else {
            Log.i(logTag, "handleDisconnection :it is old connection");
        }
    }

    @Override
    public void onSocketAccepted(Socket socket) {
        SocketTransport transport = new SocketTransport(socket);
        onConnectionStarted(transport);
    }

    @Override
    public void onConnectionClosed(Connection conn) {
        // Posted rather than handled here so disconnects run in order with connects on one thread;
        // needs start to have run.
        connectionHandler.processDisconnection(conn);
    }

    /**
     * The field is cleared only if con is still current, which is what the return value reports; a
     * non-current con is still stopped and queued to the closer. Callers must have a live
     * connectionCloser.
     */
    private boolean detachConnection(Connection con) {
        boolean detached = false;

        if (con != null) {
            con.setListener(null);

            synchronized (connectionLock) {
                if (connection == con) {
                    connection = null;
                    detached = true;
                }
            }

            con.stop();
            connectionCloser.enqueue(con);
        }

        return detached;
    }

    /**
     * The listener is set after the field, outside the lock; null is rejected because sendBuffer
     * treats a null field as no connection.
     */
    private void attachConnection(Connection con) {
        if (con == null) {
            throw new IllegalArgumentException("con is null");
        }

        synchronized (connectionLock) {
            connection = con;
        }
        connection.setListener(this);
    }

    /**
     * Runs connection changes on one looper thread: message 0 connects, 1 disconnects, 2 quits.
     * Its own running flag, separate from the outer one, makes posts before startHandler or after
     * stopHandler log and return.
     */
    private class ConnectionHandler extends HandlerThread implements Handler.Callback {

        Handler handler;
        Latch readyGate = new Latch();
        boolean running = false;

        public ConnectionHandler(String name) {
            super(name);
        }

        /**
         * Blocks on the latch until onLooperPrepared has created handler, so the process methods
         * never see it null.
         */
        public void startHandler() {
            start();
            readyGate.await();
            running = true;
        }

        public void processConnection(Connection con) {
            if (!running) {
                Log.e(logTag, "processConnection : not running");
                return;
            }

            Message msg = handler.obtainMessage(0, con);
            handler.sendMessage(msg);
        }

        public void processDisconnection(Connection con) {
            if (!running) {
                Log.e(logTag, "processDisconnection : not running");
                return;
            }

            Message message = handler.obtainMessage(1, con);
            handler.sendMessage(message);
        }

        /**
         * Queued connects and disconnects are discarded first; the quit message then ends the
         * looper and join waits for the thread, printing an interrupt.
         */
        public void stopHandler() {
            if (!running) {
                return;
            }

            running = false;

            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessage(2);
            try {
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onLooperPrepared() {
            handler = new Handler(this.getLooper(), this);
            readyGate.countDown();
        }

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                MediaShareImpl.this.onConnected((Connection) msg.obj);
            } else if (msg.what == 1) {
                MediaShareImpl.this.onDisconnected((Connection) msg.obj);
            } else if (msg.what == 2) {
                quit();
            }
            return true;
        }
    }

    /**
     * Takes detached connections and calls drainQueue on each on its own thread, so
     * detachConnection never waits for a drain.
     */
    private static class ConnectionCloser extends Thread {

        LinkedBlockingQueue<Connection> pending = new LinkedBlockingQueue<>();
        Latch readyGate = new Latch();

        /**
         * Returns only once run has begun.
         */
        public void startQueue() {
            start();
            readyGate.await();
        }

        public void stopQueue() {
            // The interrupt either wakes take, skipping to the final poll loop, or cuts the 200 ms
            // sleep, after which the connection in hand is drained first.
            interrupt();
            try {
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public void enqueue(Connection con) {
            pending.offer(con);
        }

        // Drains closed connections after a short delay; once interrupted, drains whatever is still queued
        @Override
        public void run() {
            readyGate.countDown();
            try {
                while (true) {
                    Connection con = pending.take();
                    try {
                        // Each connection is drained 200 ms after it is taken, so a burst of five
                        // queued connections takes about one second to drain.
                        Thread.sleep(200);

                    } catch (InterruptedException e) {
                        con.drainQueue();
                        break;
                    }
                    con.drainQueue();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            while (true) {
                Connection con = pending.poll();
                if (con == null)
                    break;

                con.drainQueue();
            }
        }
    }
}
