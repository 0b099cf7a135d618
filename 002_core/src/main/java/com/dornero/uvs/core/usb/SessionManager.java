/*
 * Routes packets from a USB link to per-session sockets and to the control, data and event
 * handlers, and keeps the registry of open sessions by ID. Type-1 packets carry a sub-type and ID
 * header that picks the handler, and type-2 packets carry data queued to the matching socket.
 * Sessions enter the registry through createSession or connectSocket and leave through closeSocket
 * or closeAll. Socket pause and resume become acks sent through the event handler, and incoming
 * pause, resume and reply signals become calls on the matching socket.
 */
package com.dornero.uvs.core.usb;

import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.nio.ByteBuffer;

public class SessionManager implements RequestTracker.AckCallback, FlagSender.FlagListener, UsbSocket.SocketListener {
    /**
     * Every access to this map holds sessionLock.
     */
    private SparseArray<Session> sessions = new SparseArray<>();
    private Object sessionLock = new Object();
    private UsbTransport transport;
    private PacketQueue channel;
    private short transactionId = 0;
    private FlagSender eventHandler;
    private ControlSync controlHandler;
    private RequestTracker dataHandler;

    public SessionManager(UsbTransport transport, PacketQueue channel, short transactionId)
    {
        this.transport = transport;
        this.channel = channel;
        this.transactionId = transactionId;
        controlHandler = new ControlSync(this.channel, this);
        dataHandler = new RequestTracker(this, this.channel);
        eventHandler = new FlagSender(this, this.channel);
    }



    /**
     * Each onShutdown runs while sessionLock is held.
     */
    public void closeAll(){
        controlHandler.reset();

        synchronized(sessionLock){
            while(sessions.size() > 0) {
                int id = sessions.keyAt(0);
                Session session = sessions.get(id);
                session.getDevice().onShutdown();
                sessions.remove(id);
            }
        }
    }

    /**
     * Packet types other than 1 and 2 throw without the packet being released.
     */
    public void dispatch(Packet packet){
        switch(packet.getType()){
            case 1:
                // request (control & data)
                handlePacket(packet);
                break;
            case 2:
                handleData(packet);
                break;
            default:
                throw new IllegalArgumentException("invalid packet type");
        }
    }

    /**
     * 세션에 새 소켓을 만들어 등록.
     */
    public UsbSocket createSession(Session session){
        // The socket takes the transaction ID current at this moment; register throws
        // IllegalStateException if the ID is taken, after the device has already been attached.
        UsbSocket device = new UsbSocket(this, session.getId(), transport.getMode(), transactionId, this);
        session.setDevice(device);

        register(session);
        return device;
    }

    public UsbServerPort openSocket(int type){
        int id = controlHandler.getSessionState(type);
        return new UsbServerPort(id, this);
    }

    protected UsbSocket connectSocket(int sessionId) throws IOException{
        Session session = controlHandler.getSession(sessionId);
        session.setDevice(new UsbSocket(this, session.getId(), transport.getMode(), transactionId, this));
        session.setStatus(true, "requested session was established");

        register(session);

        return session.getDevice();
    }

    protected void releaseSession(int id){
        controlHandler.release(id);
    }

    /**
     * Removal is under the lock, but the handler request and release run outside it; only a
     * registered session closed with peer true sends a timed request with the socket's limit, and
     * the socket is released in every case.
     */
    public void closeSocket(UsbSocket socket, boolean peer){
        Session session = null;
        int id = socket.getSessionId();
        int limit = socket.getLimit();
        synchronized(sessionLock) {
            session = sessions.get(id);
            if(session != null){
                sessions.remove(id);
            }
        }

        if(session == null){
            Log.e("usb-trans.Control", "closeSocket : cannot find session id " + socket.getSessionId());
        }else if(peer == true){
            dataHandler.requestWithTimeout(session.getId(), limit);
        }

        socket.release();
    }

    /**
     * Picks the first session under the lock and calls it with the lock released. The loop ends
     * only when the registry is empty, so each onReset or onIoException must lead to the session's
     * removal, or the same session is picked again.
     */
    private void drainSessions(boolean error){
        Session session = null;
        while(true){
            synchronized(sessionLock) {
                if (sessions.size() > 0) {
                    int id = sessions.keyAt(0);
                    session = sessions.get(id);
                }
                else {
                    session = null;
                }
            }

            if(session != null){
                if(error){
                    session.getDevice().onIoException();
                }
                else {
                    session.getDevice().onReset();
                }
            }else{
                break;
            }
        }
    }
    /**
     * Sockets made later use the new ID; existing ones get onReset.
     */
    public void setTransactionId(short transactionId) {
        this.transactionId = transactionId;
        drainSessions(false);
    }

    public void flushSessions(){
        drainSessions(true);
    }


    private void routeToControl(short id, ByteBuffer buffer){
        controlHandler.dispatch(id, buffer);
    }

    private void routeToData(short id, ByteBuffer buffer){
        dataHandler.dispatch(id, buffer);
    }

    private void routeToEvent(short id, ByteBuffer buffer){
        eventHandler.dispatch(id, buffer);
    }

    /**
     * Reading the two header shorts moves the buffer past four bytes before the handler sees it;
     * an unknown sub-type is dropped, and the packet is released after routing in every case.
     */
    private void handlePacket(Packet packet)
    {
        ByteBuffer buffer = packet.getBuffer();
        short type = buffer.getShort();
        short id = buffer.getShort();

        if(type == 0){
            routeToControl(id, buffer);
        }else if(type == 1){
            routeToData(id, buffer);
        }else if(type == 2){
            routeToEvent(id, buffer);
        }
        packet.release();
    }

    private UsbSocket findSocket(int sessionId){
        Session session = findSession(sessionId);
        return (session == null)? null : session.getDevice();
    }

    private void register(Session session){
        synchronized(sessionLock) {
            Session old = sessions.get(session.getId());
            if (old != null) {
                throw new IllegalStateException("same session id is already exist : prev=" + old + ", new=" + session);
            }

            sessions.append(session.getId(), session);
        }
    }

    // No-op.
    private void onSocketIdle(UsbSocket socket)
    {
    }

    private void resetSession(int sessionId)
    {
        Session session = findSession(sessionId);
        if(session != null) {
            session.getDevice().onPeerClosed();
        }
    }

    /**
     * Data for an unknown session is released; an IOException from enqueue is only printed.
     */
    private void handleData(Packet recvPkt)
    {
        UsbSocket socket = findSocket(recvPkt.getId());
        if(socket == null){
            recvPkt.release();
        }else{
            try {
                socket.enqueue(recvPkt);
            } catch(IOException e){
                e.printStackTrace();
            }
        }
    }




    //====================================== USER APIs ======================================
    public int write(UsbSocket socket, byte[] data, int offset, int len) throws IOException
    {
        checkSocket(socket);
        return transport.writeBytes(socket, data, offset, len);
    }

    private Session findSession(int sessionId){
        synchronized(sessionLock){
            return sessions.get(sessionId);
        }
    }

    /**
     * A socket whose session is no longer registered is rejected with IOException.
     */
    private void checkSocket(UsbSocket socket) throws IOException
    {
        Session session = findSession(socket.getSessionId());
        if(session == null){
            onSocketIdle(socket);
            throw new IOException("invalid socket");
        }
    }

    @Override
    public void onReply(int sessionId) {
        resetSession(sessionId);
    }

    @Override
    public void onPause(UsbSocket socket) {
        eventHandler.sendAck(socket.getSessionId(), true);
    }

    @Override
    public void onResume(UsbSocket socket){
        eventHandler.sendAck(socket.getSessionId(), false);
    }

    /**
     * pause true calls beginWrite on the socket and false calls endWrite; unknown session IDs are
     * ignored.
     */
    @Override
    public void onAck(int sessionId, boolean pause) {
        Session session = findSession(sessionId);
        if(session != null){
            if(pause){
                session.getDevice().beginWrite();
            }else{
                session.getDevice().endWrite();
            }
        }
    }
}
