/*
 * Frames system messages on a PacketHandler: each packet starts with a major and a minor short,
 * where major 0 carries a shutdown request or acknowledgement and major 1 carries data.
 * handlePacket reads this header and routes the packet to the shutdown or data handler, and
 * incoming data reaches the DataListener as a range of the packet's backing array. Outgoing
 * messages take a packet from the transport, are stamped with a sequence number from one shared
 * counter, and are sent with urgent priority as system packets. A received shutdown request or
 * acknowledgement surfaces as a ShutdownException thrown to the caller of handlePacket.
 */
package com.dornero.uvs.core.transport;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Handler for USB related logic
 * Should be connected to {@link PacketHandler} in order to work
 */
public class UsbProtocolHandler {

    public interface DataListener {
        void onData(byte[] buffer, int offset, int length);
    }

    AtomicInteger seqCounter = new AtomicInteger(0);
    PacketHandler transport;
    private DataListener listener;

    public UsbProtocolHandler(DataListener listener, PacketHandler transport) {
        this.transport = transport;
        this.listener = listener;
    }

    public void handlePacket(Packet packet) throws ShutdownException {
        /*
            system util packet structure: [major:short, minor:short, contents]
            1st: 0x0000 -> 0x0000: SHUTDOWN_REQUESTED
                 0x0000 -> 0x0001: SHUTDOWN_ACKNOWLEDGED
            2nd: 0x0001 -> 0x0000: DATA TRANSFER
         */

        ByteBuffer buff = packet.getBuffer();
        short majorType = buff.getShort();
        short minorType = buff.getShort();

        // Unknown major or minor types are ignored without any error.
        switch (majorType) {
            case 0:
                dispatchShutdown(minorType, buff);
                break;
            case 1:
                dispatchMessage(minorType, buff);
                break;
        }
    }


    /*---------------*/
    /*  OUT METHODS  */
    /*---------------*/
    private void sendData(final ByteBuffer buff) {
        int seq = nextSeq();
        Packet packet = obtainPacket();
        ByteBuffer packetBuff = packet.getBuffer();
        packet.seekBody();

        // Written as [1, 0, seq, length, bytes]; for example, a 5-byte buffer gives 2+2+4+4+5 = 17
        // bytes.
        packetBuff.putShort((short) 1);
        packetBuff.putShort((short) 0);

        packetBuff.putInt(seq);
        // The length is buff.limit() and the copy starts from position 0, so the caller's current
        // position is ignored and the buffer ends fully consumed.
        packetBuff.putInt(buff.limit());
        ((Buffer) buff).position(0);
        packetBuff.put(buff);
        ((Buffer) packetBuff).flip();
        packet.updateBodySize();

        sendPacket(packet);
    }

    /*---------------*/
    /*  IN METHODS   */
    /*---------------*/
    private void handleData(ByteBuffer buff) {
        // - message structure:   [seq:int, body-size:int, body-data]
        int seq = buff.getInt();
        int bodySize = buff.getInt();
        // A negative length, or one longer than the bytes that follow, drops the message instead
        // of reading past the packet.
        if (bodySize < 0 || bodySize > buff.remaining()) {
            return;
        }
        byte[] buffer = buff.array();
        // Passes the packet's backing array without copying, so the buffer must be array-backed;
        // the data starts right after the two ints.
        listener.onData(buffer, buff.arrayOffset() + buff.position(), bodySize);
    }

    private void dispatchMessage(short minor, ByteBuffer buff) {
        switch (minor) {
            case 0:
                handleData(buff);
                break;
        }
    }

    private void sendShutdown() {
        int seq = nextSeq();
        Packet packet = obtainPacket();
        ByteBuffer buff = packet.getBuffer();
        packet.seekBody();

        // - message structure:   [seq:int]
        buff.putShort((short) 0);
        buff.putShort((short) 0);
        buff.putInt(seq);
        ((Buffer) buff).flip();
        packet.updateBodySize();
        packet.setOwnerTag(1);
        sendPacket(packet);
    }

    private void handleShutdownRequest(ByteBuffer buff) throws ShutdownException {
        // - message structure:   [seq:int]
        int seq = buff.getInt(); // seq
        // The acknowledgement echoes the peer's sequence number before the exception propagates
        // out of handlePacket.
        sendShutdownAck(seq);
        throw new ShutdownException("USB Shutdown was requested");
    }

    private void sendShutdownAck(int seq) {
        Packet packet = obtainPacket();
        ByteBuffer buff = packet.getBuffer();
        packet.seekBody();

        // - message structure:   [seq:int]
        buff.putShort((short) 0);
        buff.putShort((short) 1);
        buff.putInt(seq);
        ((Buffer) buff).flip();
        packet.updateBodySize();
        packet.setOwnerTag(1);
        sendPacket(packet);
    }

    private void handleShutdownByPeer(ByteBuffer buff) throws ShutdownException {
        // - message structure:   [seq:int]
        int seq = buff.getInt(); // seq
        throw new ShutdownException("USB Shutdown by PEER");
    }

    private void dispatchShutdown(short minor, ByteBuffer buff) throws ShutdownException {
        switch (minor) {
            case 0:
                handleShutdownRequest(buff);
                break;
            case 1:
                handleShutdownByPeer(buff);
                break;
        }
    }


    /*-------------*/
    /*   COMMON    */
    /*-------------*/
    /******************
     *  Common logic  *
     ******************/
    private int nextSeq() {
        // One counter, starting at 0, numbers both data and shutdown messages.
        return seqCounter.getAndIncrement();
    }

    private Packet obtainPacket() {
        return transport.allocatePacket();
    }

    private void sendPacket(Packet packet) {
        packet.setPriority(Packet.PRIORITY_URGENT);
        packet.setSystemType();
        transport.sendPacket(packet);
    }

    /******************
     *      APIs      *
     ******************/
    public void shutdown() {
        sendShutdown();
    }

    public void send(ByteBuffer buff) {
        sendData(buff);
    }
}
