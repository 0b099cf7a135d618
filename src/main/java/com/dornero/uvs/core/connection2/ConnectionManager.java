/*
 * Tracks sink sessions on two lists, connecting and connected, and decides which new sessions to
 * accept and which existing ones to close. Connect and disconnect callbacks from UvsConnection are
 * posted as messages to a dedicated HandlerThread, whose handleMessage then runs processConnection
 * or processDisconnection, so acceptance decisions run one at a time on that thread. startServer
 * and connect lazily start that thread and create the needed helper (the local socket server or
 * the USB helper); stop stops the helpers, joins the thread and closes every session. Session
 * methods synchronize on the instance, while server setup and teardown use the separate lock
 * object. Outcomes reach the app through EventListener, and media-share events reach it through
 * HelperListener.
 */
package com.dornero.uvs.core.connection2;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.dornero.uvs.core.UIConstants;
import com.dornero.uvs.core.closer.ConnectionCloser;
import com.dornero.uvs.core.connection.UvsConnection;
import com.dornero.uvs.core.connection3.ConnectionSource;
import com.dornero.uvs.core.log.CrashLogger;
import com.dornero.uvs.core.sink.ConnectionInfo;
import com.dornero.uvs.core.sink.SinkInfo;
import com.dornero.uvs.core.transport.UsbAoaManager;

import java.util.LinkedList;

public class ConnectionManager implements
        android.os.Handler.Callback,
        ConnectionHelper.Callback,
        UvsConnection.ConnectionCallback {

    private static final String TAG = "ConnectionManagement";
    /**
     * What each message code does: DISCONNECTED is posted 3000 ms after a server-side session
     * drops and reports onSinkConnectFailed if nothing cancels it first. CONNECTED and
     * DISCONNECTED_AND_RECONNECT are posted by the onConnected and onDisconnected callbacks.
     */
    private static final int UVS_SOCKET_DISCONNECTED = 1000;   // connection error
    private static final int UVS_SOCKET_CONNECTED = 1001;
    private static final int UVS_SOCKET_DISCONNECTED_AND_RECONNECT = 1002;

    EventListener eventListener;

    /**
     * The consumer runs while this instance's monitor is held. It must not add to or remove from
     * the connected list, for example through removeConnection, because the LinkedList iterator
     * would then throw ConcurrentModificationException.
     */
    synchronized
    public void forEachConnected(ConnectionConsumer consumer) {
        for (UvsConnection session : connectedSessions) {
            consumer.accept(session);
        }
    }

    public interface ConnectionConsumer {
        void accept(UvsConnection session);
    }

    public interface EventListener {
        void onConnectionEvent(ConnectionSource source, boolean reconnect, int retryCount);

        void onServerError();  // local server or usb server

        void onSinkConnectFailed(UvsConnection client);

        void onSinkConnectionEvent(UvsConnection client, boolean reconnect, int retryCount);
    }

    public interface HelperListener {
        void onMediaShareServerStarted(int localPort);

        void onMediaShareConnection(ConnectionSource connectionSource);
    }


    HelperListener helperListener;
    /**
     * A session enters connectingSessions in queueConnection and moves here only when
     * processConnection accepts it. Both lists are guarded by the instance monitor.
     */
    private LinkedList<UvsConnection> connectedSessions = new LinkedList<>();
    private LinkedList<UvsConnection> connectingSessions = new LinkedList<>();

    private HandlerThread eventThread = null;
    private Handler eventHandler = null;

    /**
     * Created on demand by initServer: localServer when port 0 is requested, remoteServer from
     * UsbAoaManager otherwise. Both are cleared by stopServers.
     */
    private ConnectionHelper localServer = null;
    private ConnectionHelper remoteServer = null;

    /**
     * When true, processConnection closes the other connected sessions instead of letting
     * acceptOnly deny the newcomer.
     */
    private boolean alwaysAcceptNewConnection;
    /**
     * ConnectionInfo of the session most recently recorded by setCurrentSession. It is set on
     * every disconnect and on every detected reconnection, and hasPendingDisconnect compares
     * against it.
     */
    private ConnectionInfo currentSession = null;

    private void stopServers() {
        if (localServer != null) {
            localServer.stopServer();
            localServer = null;
        }
        if (remoteServer != null) {
            remoteServer.stopServer();
            remoteServer = null;
        }
    }

    private void setCurrentSession(UvsConnection client) {
        currentSession = client.getConnectionInfo();
    }

    /**
     * Returns false until some session has been recorded. The match uses ConnectionInfo.equals,
     * not object identity.
     */
    private boolean isCurrentSession(UvsConnection client) {
        if (currentSession == null) {
            return false;
        }
        return client.getConnectionInfo().equals(currentSession);
    }

    /**
     * Two distinct UvsConnection objects count as the same session when their ConnectionInfo
     * values are equal. Null on either side gives false.
     */
    private boolean isSameSession(UvsConnection newSession, UvsConnection currentSession) {
        if (newSession == null || currentSession == null) {
            return false;
        }
        return newSession.getConnectionInfo().equals(currentSession.getConnectionInfo());
    }

    public void setEventListener(EventListener listener) {
        this.eventListener = listener;
    }

    public void setHelperListener(HelperListener listener) {
        helperListener = listener;
    }


    public void setAlwaysAcceptNewConnection(boolean always) {
        CrashLogger.logVerbose(TAG, "setAlwaysAcceptNewConnection - " + always);
        alwaysAcceptNewConnection = always;
    }

    /**
     * The thread-start guard means the Handler exists before any callback posts to it. Calling
     * this again reuses the existing thread and helpers. Each new helper gets this manager as its
     * listener.
     */
    private void initServer(int port) {
        if (!threadStarted) {
            eventThread = new HandlerThread("UVSSink.EventThread");
            eventThread.start();
            eventHandler = new Handler(eventThread.getLooper(), this);
            threadStarted = true;
        }

        // 0 selects the local server, anything else the USB helper
        if (port == 0) {
            if (localServer == null) {
                localServer = new ServerConnectionHelper();
                localServer.setListener(this);
            }
        } else {
            if (remoteServer == null) {
                remoteServer = UsbAoaManager.getInstance().getHelper();
                remoteServer.setListener(this);
            }
        }
    }

    /**
     * Quitting the looper discards queued messages, including a pending delayed DISCONNECTED
     * report. The join waits until the thread has actually ended.
     */
    private void deinit() {
        if (threadStarted) {
            if (eventThread != null) {
                eventThread.quit();

                try {
                    CrashLogger.logFatal(TAG, "deinit - waiting for end of event thread...");
                    eventThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                eventThread = null;
            }
            threadStarted = false;
        }
    }


    /**
     * Runs on the event thread, with msg.obj carrying the UvsConnection. Returning true marks
     * every code as handled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        UvsConnection client;

        switch (msg.what) {
            case UVS_SOCKET_DISCONNECTED:   // check UVS client is disconnected
                // Reached only if the 3000 ms delay ran out before hasPendingDisconnect or a later
                // processDisconnection removed the message.
                if (eventListener != null) {
                    client = (UvsConnection) msg.obj;
                    eventListener.onSinkConnectFailed(client);
                }
                break;
            case UVS_SOCKET_CONNECTED:
                client = (UvsConnection) msg.obj;
                processConnection(client);
                break;
            case UVS_SOCKET_DISCONNECTED_AND_RECONNECT:
                client = (UvsConnection) msg.obj;
                processDisconnection(client);
                break;
            default:
                break;
        }
        return true;
    }


    /**
     * The client is added to the connecting list before start(). That way a quick onConnected
     * still finds it there when processConnection moves it to the connected list.
     */
    public void queueConnection(UvsConnection client) {
        client.setCallback(this);
        synchronized (this) {
            connectingSessions.add(client);
        }
        client.start();
    }

    @Override
    public void onConnected(ConnectionSource connectionSource, boolean reconnect, int retryCount) {
        if (eventListener != null) {
            eventListener.onConnectionEvent(connectionSource, reconnect, retryCount);
        }
    }

    @Override
    public void onConnectFailed(String msg, int port, int retryCount) {
        // A positive retry count is reported as a sink failure, with no client object. A count of
        // 0 means the server itself failed.
        if (retryCount > 0) {
            if (eventListener != null) {
                eventListener.onSinkConnectFailed(null);
            }
        } else {
            if (eventListener != null) {
                eventListener.onServerError();
            }
        }
    }

    @Override
    public void onWaitingForClient(int port) {

    }

    @Override
    public void onServerClosed() {

    }

    @Override
    public void onMediaSharePort(int port) {
        // Without a listener the port is only logged and dropped.
        if (helperListener == null) {
            CrashLogger.logVerbose(TAG, "onConnectionHelperMediaShareServerStart : Listener is null ");
            return;
        }
        helperListener.onMediaShareServerStarted(port);
    }

    @Override
    public void onMediaShareConnected(ConnectionSource connectionSource) {
        if (helperListener == null) {
            CrashLogger.logVerbose(TAG, "onConnectionHelperMediaShareNewConnection : Listener is null ");
            return;
        }
        helperListener.onMediaShareConnection(connectionSource);
    }

    @Override
    public void onConnecting(UvsConnection client) {
        CrashLogger.logVerbose(TAG, "New sink try to connect..");
    }

    @Override
    synchronized
    public void onConnectFailed(UvsConnection client) {
        CrashLogger.logTrace(TAG, "sink connect fails..");
        removeConnection(client);
        if (client.getConnectionInfo().getRetryCount() > 0) {
            if (eventListener != null) {
                eventListener.onSinkConnectFailed(client);
            }
        } else {
            if (eventListener != null) {
                eventListener.onServerError();
            }
        }
    }

    @Override
    synchronized
    public void onConnected(UvsConnection client) {
        CrashLogger.logVerbose(TAG, "onConnected - " + client);
        Message m = eventHandler.obtainMessage(UVS_SOCKET_CONNECTED, client);
        eventHandler.sendMessage(m);
    }

    @Override
    synchronized
    public void onDisconnected(UvsConnection client) {
        CrashLogger.logVerbose(TAG, "onDisconnect - " + client);
        Message m = eventHandler.obtainMessage(UVS_SOCKET_DISCONNECTED_AND_RECONNECT, client);
        eventHandler.sendMessage(m);
    }

    synchronized
    public void closeConnection(SinkInfo sink, int reason) {
        boolean closed = false;

        for (UvsConnection client : connectedSessions) {
            if (sink == client.getSinkInfo()) {
                ConnectionCloser.getInstance().closeWithReason(client, false, reason, false);
                closed = true;
                break;
            }
        }
        if(!closed) {
            CrashLogger.logTrace(TAG, "cannot find " + sink);
        }
    }


    synchronized
    public void closeAllConnections(int reason) {
        for (UvsConnection client : connectedSessions) {
            ConnectionCloser.getInstance().closeWithReason(client, false, reason, false);
        }
    }

    synchronized
    public boolean hasConnections() {
        return connectedSessions.size() > 0;
    }

    synchronized
    public int connectionCount() {
        return (connectedSessions.size());

    }

    synchronized
    public void finishAllConnections(boolean sendBye, boolean duringReconnection) {
        CrashLogger.logVerbose(TAG, "  Connected : " + connectedSessions);
        CrashLogger.logVerbose(TAG, "  Connecting : " + connectingSessions);

        for (UvsConnection client : connectedSessions) {
            client.setSilent(true);
        }
        for (UvsConnection client : connectingSessions) {
            client.setSilent(true);
        }

        while (!connectingSessions.isEmpty()) {
            UvsConnection client = connectingSessions.removeFirst();
            CrashLogger.logVerbose(TAG, "finishAllConnections - connecting sink " + client);
            if (sendBye) {
                ConnectionCloser.getInstance().close(client);
            } else {
                ConnectionCloser.getInstance().closeWithReason(client, true, 1, duringReconnection);
            }
        }

        while (!connectedSessions.isEmpty()) {
            UvsConnection s = connectedSessions.removeFirst();
            CrashLogger.logVerbose(TAG, "finishAllConnections - connected sink " + s);
            if (sendBye) {
                ConnectionCloser.getInstance().close(s);
            } else {
                ConnectionCloser.getInstance().closeWithReason(s, true, 1, duringReconnection);
            }
        }
    }

    synchronized
    public void resetAllConnections() {
        CrashLogger.logVerbose(TAG, "resetAllConnections ++");

        CrashLogger.logVerbose(TAG, "  Connected : " + connectedSessions);
        CrashLogger.logVerbose(TAG, "  Connecting : " + connectingSessions);

        for (UvsConnection client : connectedSessions) {
            client.setSilent(false);
        }
        for (UvsConnection client : connectingSessions) {
            client.setSilent(true);
        }

        while (!connectingSessions.isEmpty()) {
            UvsConnection s = connectingSessions.removeFirst();
            CrashLogger.logVerbose(TAG, "resetAllConnections - connecting sink " + s);
            ConnectionCloser.getInstance().close(s);
        }

        while (!connectedSessions.isEmpty()) {
            UvsConnection s = connectedSessions.removeFirst();
            CrashLogger.logVerbose(TAG, "resetAllConnections - connected sink " + s);
            ConnectionCloser.getInstance().stopInBackground(s);
        }
        CrashLogger.logVerbose(TAG, "resetAllConnections --");
    }

    synchronized
    public boolean endAllConnectionsExcept(UvsConnection client) {

        boolean reconnect = false;

        while (!connectedSessions.isEmpty()) {
            UvsConnection s = connectedSessions.removeFirst();
            if (client == s) {
                String msg = "endAllConnectionsExcept - same client " + client + " = " + s;
                CrashLogger.logTrace(TAG, msg);
                CrashLogger.logTrace(TAG, msg);
                CrashLogger.logTrace(TAG, msg);
            } else {
                CrashLogger.logVerbose(TAG, "endAllConnectionsExcept - close connection " + s);

                if (isSameSession(s, client)) {
                    CrashLogger.logVerbose(TAG, "same connection - reconnection");
                    client.getConnectionInfo().incrementReconnectionCount();
                    setCurrentSession(client);
                }

                ConnectionCloser.getInstance().closeWithReason(s, true, 4, false);
                reconnect = true;
            }
        }
        return reconnect;
    }

    synchronized
    public boolean removeConnection(UvsConnection c) {
        if (connectingSessions.remove(c)) {
            ConnectionCloser.getInstance().close(c);
        }
        if (connectedSessions.remove(c)) {
            ConnectionCloser.getInstance().close(c);
        }
        return true;
    }


    // just check the same connection from same client
    private boolean acceptOnly(UvsConnection c) {
        // Only the first connected session other than c decides the outcome. If its ConnectionInfo
        // matches, c replaces it as a reconnection; if not, c is closed with reason 5 and denied.
        // An empty list, or one holding only c, accepts c.
        boolean willAccept = true;
        UvsConnection cc = null;

        CrashLogger.logVerbose(TAG, "accept only  " + c  + " in " + connectedSessions);

        for (UvsConnection s : connectedSessions) {
            if (c == s) {
                String msg = String.format("acceptOnly - same client %s %s", c.getAddress(), s.getAddress());

                CrashLogger.logError(TAG, msg);
                continue;
            }
            CrashLogger.logInfo(TAG, "acceptOnly : check connection " + s);

            if (isSameSession(s, c)) {
                CrashLogger.logInfo(TAG, "acceptOnly : same connection - reconnection");
                c.getConnectionInfo().incrementReconnectionCount();
                setCurrentSession(c);
                cc = s;
                break;
            } else {
                CrashLogger.logInfo(TAG, "acceptOnly - deny new connection " + c);
                ConnectionCloser.getInstance().closeWithReason(c, true, 5, false);
                willAccept = false;
                break;
            }
        }
        // The replaced session is removed after the loop, because removing it while iterating
        // would throw ConcurrentModificationException.
        if (cc != null) {
            connectedSessions.remove(cc);
            ConnectionCloser.getInstance().closeWithReason(cc, true, 5, false);
        }
        CrashLogger.logVerbose(TAG, "acceptOnly 2 - " + connectedSessions);

        return willAccept;
    }

    /**
     * Rules: a retry (retry count > 0) is accepted without looking at other sessions. With
     * alwaysAcceptNewConnection, every other connected session is closed. Otherwise acceptOnly
     * decides. Acceptance only takes effect if c is still in connectingSessions. If it is not,
     * notifyAcception is never called and no event is sent. The retry count reported is 0 unless the
     * session is a retry.
     */
    synchronized
    public void processConnection(UvsConnection c) {
        CrashLogger.logVerbose(TAG, "processConnection ++ ");
        boolean accept = false;
        int retrycount = 0;
        boolean causedByReconnect = false;
        // Retries skip every check and carry their count into the event. Every other path reports
        // 0.
        if (c.getConnectionInfo().getRetryCount() > 0) {
            retrycount = c.getConnectionInfo().getRetryCount();
            accept = true;
            causedByReconnect = true;
        } else {
            if (alwaysAcceptNewConnection) {
                boolean cancelCurrentSession = endAllConnectionsExcept(c);
                if( cancelCurrentSession ) {
                    if (c.getConnectionInfo().hasReconnected()) {
                        CrashLogger.logInfo(TAG, "forced reconnection");
                        causedByReconnect = true;
                    }
                } else {
                    // No other session was closed, but a delayed disconnect report is still queued
                    // for this same sink. That means it came back within the 3000 ms window, so
                    // the event is reported as a reconnect.
                    if (hasPendingDisconnect(c)) {
                        causedByReconnect = true;
                    }
                }

                accept = true;
            } else {
                accept = acceptOnly(c);
                if( accept ) {
                    if (c.getConnectionInfo().hasReconnected()) {
                        CrashLogger.logInfo(TAG, "forced reconnection");
                        causedByReconnect = true;
                    }
                    if (hasPendingDisconnect(c)) {
                        causedByReconnect = true;
                    }
                }
            }
        }

        if (accept) {
            // The remove-then-add moves c only if it is still in the connecting list.
            if (connectingSessions.remove(c)) {
                connectedSessions.add(c);
                c.notifyAcception(true);
                if (eventListener != null) {
                    eventListener.onSinkConnectionEvent(c,causedByReconnect, retrycount);
                }
            } else {
                CrashLogger.logError(TAG, "CANNOT FIND in CONNECTING LIST : " + c);
            }
        }
        if (!accept) {
            CrashLogger.logTrace(TAG, "DENY new connection : " + c);
            c.notifyAcception(false);
        }
        CrashLogger.logVerbose(TAG, "processConnection -- ");
    }

    synchronized
    public void processDisconnection(UvsConnection c) {
        CrashLogger.logVerbose(TAG, "processDisconnection");
        setCurrentSession(c);
        removeConnection(c);
        // Only one disconnect report is pending at a time. A newer disconnect cancels the older
        // one's report.
        eventHandler.removeMessages(UVS_SOCKET_DISCONNECTED);
        // A server-side session waits 3000 ms for the sink to return before failure is reported.
        // Otherwise a reconnect is tried with the retry count one higher, for example 2 after a
        // session whose count was 1.
        if (c.getConnectionInfo().isServer()) {
            Message m = eventHandler.obtainMessage(UVS_SOCKET_DISCONNECTED, c);
            eventHandler.sendMessageDelayed(m, 3000);
        } else {
            connectInternal(c.getAddress(), c.getPort(), c.getConnectionInfo().getRetryCount() + 1);
        }
    }

    private boolean hasPendingDisconnect(UvsConnection c) {
        // Checking removes any pending disconnect report, whether or not c matches the current
        // session. The result is true only when it does match.
        if (eventHandler.hasMessages(UVS_SOCKET_DISCONNECTED)) {
            eventHandler.removeMessages(UVS_SOCKET_DISCONNECTED);
            CrashLogger.logFatal(TAG, "Q has disconnected message");
            if( isCurrentSession(c) ) {
                CrashLogger.logFatal(TAG, "same Sink " + currentSession + "  =  " + c.getConnectionInfo());
                return true;
            }
        }
        return false;
    }

    /**
     * The argument only chooses the helper: 0 picks the local server, and anything else picks the
     * USB helper. Both listen on UIConstants.serverPort. The helper's own result is returned.
     */
    public boolean startServer(int port) {
        boolean ret = true;

        CrashLogger.logFatal(TAG, "startServer ++");

        synchronized (lock) {
            initServer(port);
            if (port == 0) {
                ret = localServer.startServer(UIConstants.serverPort);
            } else {
                ret = remoteServer.startServer(UIConstants.serverPort);
            }
        }
        CrashLogger.logFatal(TAG, "startServer --");
        return ret;
    }


    private boolean threadStarted = false;

    /**
     * Guards helper and thread setup and teardown. stop takes this lock and then the instance
     * monitor inside finishAllConnections, so code holding the monitor must not take this lock.
     */
    private Object lock = new Object();

    private void connectInternal(String address, int port, int retrycount) {
        throw new UnsupportedOperationException("not supported");
    }

    /**
     * retrycount is handed to initServer, so 0 selects the local helper and anything else the USB
     * helper. connectInternal always receives a retry count of 0, and true is returned regardless.
     */
    public boolean connect(String address, int port, int retrycount) {
        synchronized (lock) {
            CrashLogger.logVerbose(TAG, "try to connect : " + address);
            initServer(retrycount);
            connectInternal(address, port, 0);
        }
        return true;
    }

    /**
     * The event thread is quit and joined before sessions are finished, so queued connect or
     * disconnect messages are discarded. The parameter is passed to finishAllConnections as
     * sendBye, with true as its duringReconnection.
     */
    public void stop( boolean duringReconnection ) {
        synchronized (lock) {
        CrashLogger.logVerbose(TAG, "stop ++ : no reason ? " + duringReconnection);

            stopServers();
            deinit();

            finishAllConnections(duringReconnection, true);
        CrashLogger.logVerbose(TAG, "stop --");
        }
    }

    // for media sharing

    public void startMediaShareServer( boolean isUsbConnection ) {
        // Nothing happens if startServer has not yet created the chosen helper.
        CrashLogger.logAssert(TAG, "startMediaShareServer " + isUsbConnection);
        if( isUsbConnection ) {
            if( remoteServer != null ) {
                remoteServer.startMediaShareServer();
            }
        }
        else {
            if( localServer != null ) {
                localServer.startMediaShareServer();
            }
        }

    }

    public void stopMediaShareServer() {
        // Stops media sharing on whichever helpers currently exist.
        CrashLogger.logAssert(TAG, "stopMediaShareServer ");
        if (localServer != null) {
            localServer.stopMediaShareServer();
        }
        if (remoteServer != null) {
            remoteServer.stopMediaShareServer();
        }
    }
}
