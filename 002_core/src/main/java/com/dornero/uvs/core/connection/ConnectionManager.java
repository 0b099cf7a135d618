/*
 * Tracks sink sessions from connection attempt to acceptance and teardown, and decides which ones
 * to keep. Sessions enter connectingSinks through addConnectingSink. Their connected and
 * disconnected callbacks are posted to a private HandlerThread, where processConnection or
 * processDisconnection moves a session into connectedSinks or drops it. In always-accept mode a
 * new sink ends every other connection; otherwise acceptOnly keeps one sink and lets a
 * reconnection of the same endpoint replace the old session. startServer or connect must run
 * before any session callback, because they create the event handler those callbacks post to.
 */
package com.dornero.uvs.core.connection;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.dornero.uvs.core.UIStrings;
import com.dornero.uvs.core.logging.Logger;
import com.dornero.uvs.core.protocol.SinkSession;
import com.dornero.uvs.core.protocol.control.SinkController;
import com.dornero.uvs.core.sink.ConnectionInfo;
import com.dornero.uvs.core.sink.SinkInfo;
import com.dornero.uvs.core.transport.Transport;
import com.dornero.uvs.core.usb.UsbHelper;

import java.util.LinkedList;

public class ConnectionManager implements Handler.Callback, ConnectionServer.ServerListener, SinkSession.Listener {

    /**
     * Message codes that handleMessage dispatches on; MSG_SINK_CONNECTION_FAILED is also the
     * delayed message that marks a pending disconnect.
     */
    private static final int MSG_SINK_CONNECTION_FAILED = 1000;
    private static final int MSG_SINK_CONNECTION_READY = 1001;
    private static final int MSG_SINK_DISCONNECTED = 1002;
    /**
     * Sessions accepted by processConnection, guarded by this object's monitor.
     */
    private LinkedList<SinkSession> connectedSinks = new LinkedList<>();
    /**
     * Sessions added by addConnectingSink and not yet accepted; processConnection moves a session
     * from here to connectedSinks.
     */
    private LinkedList<SinkSession> connectingSinks = new LinkedList<>();
    ConnectionListener listener;
    MediaShareListener mediaShareListener;
    /**
     * When true, processConnection ends all other connections for a new sink instead of running
     * acceptOnly.
     */
    private boolean alwaysAcceptNewConnection;
    private HandlerThread eventThread = null;
    private Handler eventHandler = null;
    private ConnectionServer server = null;
    private ConnectionServer mediaShareServer = null;
    /**
     * Connection info of the last session that disconnected or reconnected; hasPendingDisconnect
     * compares a new sink against it.
     */
    private ConnectionInfo currentSink = null; // to accept direct reconnection

    /**
     * Runs the consumer on each accepted session in list order, without taking this object's
     * monitor.
     */
    public void forEachConnectedSink(SinkConsumer consumer) {
        for (SinkSession sinkSession : connectedSinks) {
            consumer.accept(sinkSession);
        }
    }

    /**
     * Fields are cleared so a later initServers builds fresh servers.
     */
    private void stopServers() {
        if (server != null) {
            server.stopServer();
            server = null;
        }
        if (mediaShareServer != null) {
            mediaShareServer.stopServer();
            mediaShareServer = null;
        }
    }

    private void setCurrentSink(SinkSession sink) {
        currentSink = sink.getConnectionInfo();
    }

    /**
     * Compares by ConnectionInfo equality, not identity, so a new session object for the same
     * endpoint still matches.
     */
    private boolean isCurrentSink(SinkSession sink) {
        if (currentSink == null)
            return false;

        return sink.getConnectionInfo().equals(currentSink);
    }

    /**
     * False when either side is null; otherwise equal ConnectionInfo means the same endpoint, even
     * for distinct session objects.
     */
    private boolean isSameConnection(SinkSession src, SinkSession dst) {
        if (src != null && dst != null) {
            return src.getConnectionInfo().equals(dst.getConnectionInfo());
        }

        return false;
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    public void setMediaShareListener(MediaShareListener mediaShareListener) {
        this.mediaShareListener = mediaShareListener;
    }

    public void setAlwaysAcceptNewConnection(boolean accept) {
        Logger.verbose("ConnectionManagement", "setAlwaysAcceptNewConnection - " + accept);
        alwaysAcceptNewConnection = accept;
    }

    /**
     * Lets repeated initServers calls start the event thread only once; deinitEventThread clears
     * it.
     */
    private boolean eventThreadStarted = false;

    /**
     * Starts the event thread on first use, then creates the server for the type if it is absent:
     * 0 builds a TCP server and any other value takes the USB helper's server. In both cases the
     * manager registers itself as that server's listener.
     */
    private void initServers(int type) {
        if (!eventThreadStarted) {
            if ((eventThread = new HandlerThread("UVSSink.EventThread")) != null) {
                eventThread.start();
                eventHandler = new Handler(eventThread.getLooper(), this);
            }
            eventThreadStarted = true;
        }
        if (type == 0) {
            if (server == null) {
                server = new TcpConnectionServer();
                server.setListener(this);
            }
        } else {
            if (mediaShareServer == null) {
                mediaShareServer = UsbHelper.getInstance().getHelper();
                mediaShareServer.setListener(this);
            }
        }
    }

    /**
     * Quits the looper and joins the thread, so no event handler code is still running once this
     * returns; Looper.quit drops any messages still queued.
     */
    private void deinitEventThread() {
        if (!eventThreadStarted) {
            return;
        }

        if (eventThread != null) {
            eventThread.quit();
            try {
                Logger.finest("ConnectionManagement", "deinit - waiting for end of event thread...");
                eventThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            eventThread = null;
        }

        eventThreadStarted = false;
    }

    /**
     * Serializes startServer, connect and stop; it is separate from the monitor on this object,
     * which guards the sink lists.
     */
    private Object lock = new Object();

    @Override
    public boolean handleMessage(Message msg) {
        // Runs on the event thread. The failure code notifies the listener, the ready code runs
        // acceptance and the disconnected code runs cleanup. Other codes are ignored, and
        // returning true marks every message as handled.
        switch (msg.what) {
            case MSG_SINK_CONNECTION_FAILED:
                if (listener != null) {
                    listener.onConnectionFailed((SinkSession) msg.obj);
                }
                break;
            case MSG_SINK_CONNECTION_READY:
                processConnection((SinkSession) msg.obj);
                break;
            case MSG_SINK_DISCONNECTED:
                processDisconnection((SinkSession) msg.obj);
                break;
        }
        return true;
    }

    /**
     * The listener is set before connect so no early callback is missed. The session is listed as
     * connecting before connect so processConnection can find it when the ready event arrives.
     */
    public void addConnectingSink(SinkSession sink) {
        sink.setListener(this);
        synchronized (this) {
            connectingSinks.add(sink);
        }
        sink.connect();
    }

    @Override
    public void onStatusChanged(int newstatus) {
    }

    @Override
    public void onStarted() {
    }

    /**
     * Passes a server's accepted transport straight to the listener without touching the sink
     * lists.
     */
    @Override
    public void onConnectionResult(Transport transport, boolean needAccept, int retrycount) {
        if (listener != null) {
            listener.onConnectionAccepted(transport, needAccept, retrycount);
        }
    }

    /**
     * A positive retry count means an earlier session existed, so the listener gets a failure with
     * no session; a zero count means a first attempt failed and is reported as no sinks.
     */
    @Override
    public void onDisconnected(String address, int port, int retrycount) {
        if (retrycount > 0) {
            if (listener != null) {
                listener.onConnectionFailed(null);
            }
        } else {
            if (listener != null) {
                listener.onNoSinks();
            }
        }
    }

    /**
     * Passes the media share port to its listener; if none is set, the event is only logged.
     */
    @Override
    public void onPortAssigned(int port) {
        if (mediaShareListener == null) {
            Logger.verbose("ConnectionManagement", "onConnectionHelperMediaShareServerStart : Listener is null ");
        } else {
            mediaShareListener.onMediaShareStarted(port);
        }
    }

    @Override
    public void onNewConnection(Transport transport) {
        if (mediaShareListener == null) {
            Logger.verbose("ConnectionManagement", "onConnectionHelperMediaShareNewConnection : Listener is null ");
        } else {
            mediaShareListener.onMediaShareNewConnection(transport);
        }
    }

    @Override
    public void onSinkConnecting(SinkSession sink) {
        Logger.verbose("ConnectionManagement", "New sink try to connect..");
    }

    /**
     * Removes the session from whichever list holds it and cancels it. It then reports a failure
     * for retried sessions, or no sinks for a first attempt.
     */
    @Override
    public synchronized void onSinkConnectFailed(SinkSession sink) {
        Logger.fine("ConnectionManagement", "sink connect fails..");
        removeSink(sink);
        if (sink.getConnectionInfo().getRetryCount() > 0) {
            if (listener != null) {
                listener.onConnectionFailed(sink);
            }
        } else {
            if (listener != null) {
                listener.onNoSinks();
            }
        }
    }

    /**
     * Posts to the event thread instead of acting here, so acceptance runs in order with
     * disconnections and delayed failure messages.
     */
    @Override
    public synchronized void onSinkConnected(SinkSession sink) {
        Logger.verbose("ConnectionManagement", "onConnected - " + sink);
        Message msg = eventHandler.obtainMessage(MSG_SINK_CONNECTION_READY, sink);
        eventHandler.sendMessage(msg);
    }

    @Override
    public synchronized void onSinkDisconnected(SinkSession sink) {
        Logger.verbose("ConnectionManagement", "onDisconnect - " + sink);
        Message msg = eventHandler.obtainMessage(MSG_SINK_DISCONNECTED, sink);
        eventHandler.sendMessage(msg);
    }

    /**
     * Matches by SinkInfo reference identity and disconnects only the first match; this method
     * itself leaves connectedSinks unchanged.
     */
    public synchronized void disconnectSink(SinkInfo sinkInfo, int reason) {
        boolean found = false;
        for (SinkSession sinkSession : connectedSinks) {
            if (sinkInfo == sinkSession.getSinkInfo()) {
                SinkController.getInstance().disconnect(sinkSession, false, reason, false);
                found = true;
                break;
            }
        }
        if (!found) {
            Logger.fine("ConnectionManagement", "cannot find " + sinkInfo);
        }
    }

    /**
     * Disconnects each accepted session with the given reason but leaves the list itself
     * unchanged.
     */
    public synchronized void disconnectAllSinks(int reason) {
        for (SinkSession sinkSession : connectedSinks) {
            SinkController.getInstance().disconnect(sinkSession, false, reason, false);
        }
    }

    public synchronized boolean hasConnectedSinks() {
        return connectedSinks.size() > 0;
    }

    public synchronized int getConnectedSinkCount() {
        return connectedSinks.size();
    }

    /**
     * Marks every session as closing first, then empties both lists, connecting sessions first.
     * withNoReason cancels each session; otherwise each is disconnected with reason code 1, and
     * withMsg is passed on to the controller.
     */
    public synchronized void finishAllConnections(boolean withNoReason, boolean withMsg) {
        Logger.verbose("ConnectionManagement", "  Connected : " + connectedSinks);
        Logger.verbose("ConnectionManagement", "  Connecting : " + connectingSinks);

        for (SinkSession sink : connectedSinks) {
            sink.setClosing(true);
        }
        for (SinkSession sink : connectingSinks) {
            sink.setClosing(true);
        }

        while (!connectingSinks.isEmpty()) {
            SinkSession session = connectingSinks.removeFirst();
            Logger.verbose("ConnectionManagement", "finishAllConnections - connecting sink " + session);
            if (withNoReason) {
                SinkController.getInstance().cancel(session);
            } else {
                SinkController.getInstance().disconnect(session, true, 1, withMsg);
            }
        }

        while (!connectedSinks.isEmpty()) {
            SinkSession sink = connectedSinks.removeFirst();
            Logger.verbose("ConnectionManagement", "finishAllConnections - connected sink " + sink);
            if (withNoReason) {
                SinkController.getInstance().cancel(sink);
            } else {
                SinkController.getInstance().disconnect(sink, true, 1, withMsg);
            }
        }
    }

    /**
     * Unlike finishAllConnections, accepted sessions are marked not closing and reset through the
     * controller, while connecting sessions are marked closing and cancelled. Both lists end
     * empty.
     */
    public synchronized void resetAllConnections() {
        Logger.verbose("ConnectionManagement", "resetAllConnections ++");
        Logger.verbose("ConnectionManagement", "  Connected : " + connectedSinks);
        Logger.verbose("ConnectionManagement", "  Connecting : " + connectingSinks);

        for (SinkSession sink : connectedSinks) {
            sink.setClosing(false);
        }
        for (SinkSession sink : connectingSinks) {
            sink.setClosing(true);
        }

        while (!connectingSinks.isEmpty()) {
            SinkSession session = connectingSinks.removeFirst();
            Logger.verbose("ConnectionManagement", "resetAllConnections - connecting sink " + session);
            SinkController.getInstance().cancel(session);
        }

        while (!connectedSinks.isEmpty()) {
            SinkSession sink = connectedSinks.removeFirst();
            Logger.verbose("ConnectionManagement", "resetAllConnections - connected sink " + sink);
            SinkController.getInstance().reset(sink);
        }

        Logger.verbose("ConnectionManagement", "resetAllConnections --");
    }

    /**
     * Empties connectedSinks and disconnects every session other than provedSink with reason 4;
     * provedSink itself leaves the list without being disconnected. When a removed session shares
     * provedSink's endpoint, provedSink's reconnection count goes up and it becomes the current
     * sink. Returns true if any session was disconnected.
     */
    public synchronized boolean endAllConnectionsExcept(SinkSession provedSink) {
        boolean disconnected = false;
        while (!connectedSinks.isEmpty()) {
            SinkSession sink = connectedSinks.removeFirst();
            if (provedSink != sink) {
                Logger.verbose("ConnectionManagement", "endAllConnectionsExcept - close connection " + sink);
                if (isSameConnection(sink, provedSink)) {
                    Logger.verbose("ConnectionManagement", "same connection - reconnection");
                    provedSink.getConnectionInfo().incrementReconnectionCount();
                    setCurrentSink(provedSink);
                }

                SinkController.getInstance().disconnect(sink, true, 4, false);
                disconnected = true;
            } else {
                String description = "endAllConnectionsExcept - same client " + provedSink + " = " + sink;
                Logger.fine("ConnectionManagement", description);
                Logger.fine("ConnectionManagement", description);
                Logger.fine("ConnectionManagement", description);
            }
        }
        return disconnected;
    }

    /**
     * A session found in either list is cancelled once for each list it left; the result is always
     * true.
     */
    public synchronized boolean removeSink(SinkSession sink) {
        if (connectingSinks.remove(sink)) {
            SinkController.getInstance().cancel(sink);
        }
        if (connectedSinks.remove(sink)) {
            SinkController.getInstance().cancel(sink);
        }
        return true;
    }

    /**
     * Looks only at the first accepted session other than addSink. Example: connected holds A for
     * endpoint E and B arrives for E; B's reconnection count rises, B becomes current, and A is
     * removed and disconnected with reason 5, giving true. If B's endpoint differs, B is
     * disconnected with reason 5, A stays and the result is false. With no other session the
     * result is true.
     */
    private boolean acceptOnly(SinkSession addSink) {
        Logger.verbose("ConnectionManagement", "accept only  " + addSink + " in " + connectedSinks);
        SinkSession remove = null;
        boolean accept = true;
        for (SinkSession sink : connectedSinks) {
            if (addSink == sink) {
                Logger.error("ConnectionManagement", String.format("acceptOnly - same client %s %s", addSink.getName(), sink.getName()));
                continue;
            }
            Logger.info("ConnectionManagement", "acceptOnly : check connection " + sink);
            if (isSameConnection(sink, addSink)) {
                Logger.info("ConnectionManagement", "acceptOnly : same connection - reconnection");
                addSink.getConnectionInfo().incrementReconnectionCount();
                setCurrentSink(addSink);
                accept = true;
            } else {
                Logger.info("ConnectionManagement", "acceptOnly - deny new connection " + addSink);
                SinkController.getInstance().disconnect(addSink, true, 5, false);
                // Clearing sink leaves remove null below, so the existing session is kept.
                sink = null;
                accept = false;
            }
            remove = sink;
            break;
        }
        if (remove != null) {
            connectedSinks.remove(remove);
            SinkController.getInstance().disconnect(remove, true, 5, false);
        }
        Logger.verbose("ConnectionManagement", "acceptOnly 2 - " + connectedSinks);
        return accept;
    }

    /**
     * retry decides whether the ready session joins connectedSinks; accept is passed to the
     * listener. A positive retry count sets both at once. Otherwise the mode decides:
     * always-accept clears other sessions, and single-sink runs acceptOnly. accept is then set if
     * the endpoint reconnected or a pending failure for the current sink was cancelled. Example: a
     * server-side sink drops and the same endpoint returns within three seconds;
     * hasPendingDisconnect removes the failure message and accept becomes true.
     */
    public synchronized void processConnection(SinkSession sink) {
        Logger.verbose("ConnectionManagement", "processConnection ++ ");

        boolean accept = false;
        boolean retry = false;
        int retrycount = 0;
        if (sink.getConnectionInfo().getRetryCount() > 0) {
            retrycount = sink.getConnectionInfo().getRetryCount();
            accept = true;
            retry = true;
        } else if (alwaysAcceptNewConnection) // new connection replaces all others
        {
            retry = true;
            if (endAllConnectionsExcept(sink)) { // true if sinks were disconnected
                if (sink.getConnectionInfo().hasReconnected()) {
                    Logger.info("ConnectionManagement", "forced reconnection");
                    accept = true;
                }
            } else if (hasPendingDisconnect(sink)) // cancels a pending disconnect of the same sink
            {
                accept = true;
            }
        } else // single sink connection
        {
            retry = acceptOnly(sink);
            if (retry) {
                if (sink.getConnectionInfo().hasReconnected()) {
                    Logger.info("ConnectionManagement", "forced reconnection");
                    accept = true;
                }

                if (hasPendingDisconnect(sink)) // cancels a pending disconnect of the same sink
                {
                    accept = true;
                }
            }
        }

        // A session missing from connectingSinks is logged and never added, so a session already
        // removed by a failure or a finish does not join connectedSinks.
        if (retry) {
            if (connectingSinks.remove(sink)) {
                connectedSinks.add(sink);
                sink.setAccepted(true);
                if (listener != null) {
                    listener.onConnectionReady(sink, accept, retrycount);
                }
            } else {
                Logger.error("ConnectionManagement", "CANNOT FIND in CONNECTING LIST : " + sink);
            }
        } else {
            Logger.fine("ConnectionManagement", "DENY new connection : " + sink);
            sink.setAccepted(false);
        }
        Logger.verbose("ConnectionManagement", "processConnection -- ");
    }

    /**
     * Records the dropped session as current so a quick return can be matched, removes it from the
     * lists and replaces any earlier pending failure. A server-side session gets a failure message
     * three seconds later, which processConnection cancels if the same endpoint returns. A
     * client-side session is reconnected with its retry count plus one.
     */
    public synchronized void processDisconnection(SinkSession sinkSession) {
        Logger.verbose("ConnectionManagement", "processDisconnection");
        setCurrentSink(sinkSession);
        removeSink(sinkSession);
        eventHandler.removeMessages(MSG_SINK_CONNECTION_FAILED);
        if (sinkSession.getConnectionInfo().isServer()) {
            Message msg = eventHandler.obtainMessage(MSG_SINK_CONNECTION_FAILED, sinkSession);
            eventHandler.sendMessageDelayed(msg, 3000);
        } else {
            connectInternal(sinkSession.getName(), sinkSession.getPort(), sinkSession.getConnectionInfo().getRetryCount() + 1);
        }
    }

    /**
     * Any queued failure message is removed whichever sink arrives; true is returned only when the
     * sink's info equals currentSink.
     */
    private boolean hasPendingDisconnect(SinkSession sink) {
        boolean retry = false;
        if (eventHandler.hasMessages(MSG_SINK_CONNECTION_FAILED)) {
            eventHandler.removeMessages(MSG_SINK_CONNECTION_FAILED);
            Logger.finest("ConnectionManagement", "Q has disconnected message");
            if (isCurrentSink(sink)) {
                retry = true;
                Logger.finest("ConnectionManagement", "same Sink " + currentSink + "  =  " + sink.getConnectionInfo());
            }
        }
        return retry;
    }

    /**
     * Under lock, creates the event thread and the server for the type, then starts that server
     * with the UI language; type 0 selects the TCP server and any other value selects the USB one.
     */
    public boolean startServer(int type) {
        boolean ret = false;
        Logger.finest("ConnectionManagement", "startServer ++");
        synchronized (lock) {
            initServers(type);
            ret = (type == 0 ? server.startServer(UIStrings.lang)
                    : mediaShareServer.startServer(UIStrings.lang));
        }
        Logger.finest("ConnectionManagement", "startServer --");
        return ret;
    }

    private void connectInternal(String ip, int port, int retrycount) {
        throw new UnsupportedOperationException("not supported");
    }

    public boolean connect(String ip, int port, int type) {
        synchronized (lock) {
            Logger.verbose("ConnectionManagement", "try to connect : " + ip);
            initServers(type);
            connectInternal(ip, port, 0);
        }
        return true;
    }

    /**
     * Servers and the event thread stop before the lists are emptied, so no queued event runs
     * during the teardown. onErrorExit becomes withNoReason, which cancels sessions instead of
     * disconnecting them, and withMsg is always true here.
     */
    public void stop(boolean onErrorExit) {
        synchronized (lock) {
            Logger.verbose("ConnectionManagement", "stop ++ : no reason ? " + onErrorExit);
            stopServers();
            deinitEventThread();

            finishAllConnections(onErrorExit, true);

            Logger.verbose("ConnectionManagement", "stop --");
        }
    }

    /**
     * True selects the USB server and false the TCP server; nothing happens if that server was
     * never created.
     */
    public void startMediaShareServer(boolean isUsbConnection) {
        Logger.config("ConnectionManagement", "startMediaShareServer " + isUsbConnection);
        if (isUsbConnection) {
            if (mediaShareServer != null) {
                mediaShareServer.startMediaShare();
            }
        } else {
            if (server != null) {
                server.startMediaShare();
            }
        }
    }

    /**
     * Stops media share on whichever of the two servers exist.
     */
    public void stopMediaShareServer() {
        Logger.config("ConnectionManagement", "stopMediaShareServer ");
        if (server != null) {
            server.stopMediaShare();
        }
        if (mediaShareServer != null) {
            mediaShareServer.stopMediaShare();
        }
    }

    public interface MediaShareListener {
        void onMediaShareStarted(int port);

        void onMediaShareNewConnection(Transport transport);
    }

    public interface ConnectionListener {
        void onConnectionReady(SinkSession sink, boolean needAccept, int retrycount);

        void onConnectionAccepted(Transport transport, boolean needAccept, int retrycount);

        void onConnectionFailed(SinkSession sink);

        void onNoSinks();
    }

    public interface SinkConsumer {
        void accept(SinkSession sinkSession);
    }
}
