/*
 * Sends flag packets that report a result for a request number, and turns incoming ack packets
 * into FlagListener.onAck calls on the dispatching thread.
 */
package com.dornero.uvs.core.usb;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class FlagSender {

    public interface FlagListener {
        public void onAck(int requestNumber, boolean result);
    }

    private PacketQueue transport;
    AtomicInteger requestIds = new AtomicInteger(0);

    FlagListener listener;

    public FlagSender(FlagListener client, PacketQueue transport) {
        this.transport = transport;
        this.listener = client;
    }

    private int nextRequestId() {
        return requestIds.getAndIncrement();
    }

    /**
     * Each call takes a new sequence id counting up from 0; requestNumber travels as the target
     * id.
     */
    public void sendAck(int requestNumber, boolean result) {
        int prevId = nextRequestId();
        send(requestNumber, prevId, result);
    }

    private static final short REQUEST_TYPE_ACK = 0x0001;
    private static final short REQUEST_TYPE_FLAG = 0x0002;

    public void dispatch(short requestType, ByteBuffer body) {

        switch (requestType) {
            case REQUEST_TYPE_ACK:
                handleAck(body);
                break;
            default:
                break;
        }
    }

    private Packet obtainPacket() {
        return transport.obtainPacket();
    }

    private void sendPacket(Packet request, boolean isFirst) {
        request.setPriority(isFirst ? 1 : 2);
        request.setTypeControl();
        transport.enqueue(request);
    }

    private void send(int targetId, int prevId, boolean result) {
        Packet request = obtainPacket();

        ByteBuffer buffer = request.getBuffer();
        request.seekBody();
        // Layout: short 2, short 1, then sequence id, target id and an error code that inverts
        // result, so true is sent as 0 and false as 1.
        buffer.putShort(REQUEST_TYPE_FLAG);
        buffer.putShort((short) 1);     //request type ack
        buffer.putInt(prevId);
        buffer.putInt(targetId);
        buffer.putInt(result ? 0 : 1);  //0 = success
        ((Buffer) buffer).flip();
        request.updateBodySize();

        sendPacket(request, true);
    }

    private void handleAck(ByteBuffer body) {

        body.getInt();
        int targetId = body.getInt();
        // Only 0 means success; any other code, such as 1, reaches the listener as false. The
        // leading sequence id is read past and ignored.
        int error = body.getInt();
        boolean result = (error == 0) ? true : false;

        listener.onAck(targetId, result);
    }
}
