/*
 * Encodes and decodes the packet framing on a USB link. Each frame starts with a 16-bit channel
 * and a 16-bit code; channel 0 carries shutdown control and channel 1 carries data. handleMessage
 * routes incoming packets, passing data bodies to the DataSink and turning shutdown requests and
 * acknowledgements into a UsbProtocolException. Outgoing frames are written into packets taken
 * from the PacketQueue and submitted back to it.
 */
package com.dornero.uvs.core.usb;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class UsbPacketHandler {

	/**
	 * Shared by data and shutdown frames and starting at 0; shutdown acknowledgements echo the
	 * peer's number instead of taking one.
	 */
	AtomicInteger sequence = new AtomicInteger(0);
	PacketQueue transport;
	private DataSink dataSink;
	
	public interface DataSink {
		void onData(byte[] body, int offset, int size);
	}

	public UsbPacketHandler(DataSink sink, PacketQueue transport) {
		this.transport = transport;
		this.dataSink = sink;
	}

	/**
	 * Reads the two header shorts from the buffer's current position and leaves the rest for the
	 * handler. Unknown channels and codes are ignored.
	 */
	public void handleMessage(Packet what) throws UsbProtocolException {
		ByteBuffer header = what.getBuffer();
		short channel = header.getShort();
		short code = header.getShort();

		switch (channel) {
		case 0x00:
			dispatchControl(code, header);
			break;
		case 0x01:
			dispatchData(code, header);
			break;
		default:
			break;
		}
			
	}

	/* #### Data Message #### */
	private void sendData(ByteBuffer payload) {
		short control = 0x01; // data channel
		short flag = 0x00;
				
		int id = this.nextSequence();
		Packet fs = this.acquirePacket();
		ByteBuffer buffer = fs.getBuffer();
		// Moves to the body before the header is written; after the flip, updateBodySize records
		// the written size.
		fs.seekBody();
		buffer.putShort(control);
		buffer.putShort(flag);
		buffer.putInt(id);
		// The frame is laid out as channel, flag, sequence and payload length. The payload is
		// copied from position 0 to its limit, which matches the length field, and its position
		// ends at the limit.
		buffer.putInt(payload.limit());
		((Buffer) payload).position(0);
		buffer.put(payload);
		((Buffer) buffer).flip();
		fs.updateBodySize();

		this.sendPacket(fs);
	}

	private void receiveData(ByteBuffer buffer) {
		buffer.getInt(); // sequence number, not used
		int length = buffer.getInt();
		// A negative length, or one larger than what remains (for example 100 with 60 remaining),
		// drops the frame.
		if (length < 0 || length > buffer.remaining()) {
			return;
		}
		
		// Passes the backing array and an offset so the sink reads the body in place; the buffer
		// must be array-backed.
		int base = buffer.arrayOffset() + buffer.position(); 
		byte[] data = buffer.array();

		this.dataSink.onData(data, base, length);
	}
	
	private void dispatchData(short type, ByteBuffer buffer) {
		switch (type) {
		case 0x00: // data
			this.receiveData(buffer);
			break;
		default:
			break;
		}
	}
	
	/* #### Shutdown Message #### */
	private void sendShutdown() {
		short control = 0x00; // control channel
		short code = 0x00; // shutdown request
				
		int sequence = this.nextSequence();
		Packet p = this.acquirePacket();
		ByteBuffer buffer = p.getBuffer();
		p.seekBody();
		buffer.putShort(control);
		buffer.putShort(code);
		buffer.putInt(sequence);
		((Buffer) buffer).flip();

		p.updateBodySize();
		// Control frames are marked with option 1; data frames are not.
		p.setOption(1);
		this.sendPacket(p);
	}
	
	private void onShutdownRequest(ByteBuffer buffer) throws UsbProtocolException {
		// the peer requested a shutdown: acknowledge it, then stop
		int sequence = buffer.getInt();

		// The acknowledgement goes out before the exception, so the peer receives it even though
		// this end stops.
		this.sendShutdownAck(sequence);

		throw new UsbProtocolException("USB Shutdown was requested");
	}

	private void sendShutdownAck(int sequence) {
		short control = 0x00; // control channel
		short code = 0x01; // shutdown acknowledge

		Packet p = this.acquirePacket();
		ByteBuffer buffer = p.getBuffer();
		p.seekBody();
		buffer.putShort(control);
		buffer.putShort(code);
		buffer.putInt(sequence);
		((Buffer) buffer).flip();

		p.updateBodySize();
		p.setOption(1);
		this.sendPacket(p);
	}
	
	private void onPeerShutdown(ByteBuffer buffer) throws UsbProtocolException {
		// the peer acknowledged the shutdown
		buffer.getInt();
		// Both shutdown paths end with an exception, which tells the caller to end the link.
		throw new UsbProtocolException("USB Shutdown by PEER");
	}
	
	private void dispatchControl(short control, ByteBuffer buffer) throws UsbProtocolException {
		switch (control) {
		case 0x00: // shutdown request
			this.onShutdownRequest(buffer);
			break;
		case 0x01: // shutdown acknowledge
			this.onPeerShutdown(buffer);
			break;
		default:
			break;
		}
	}
	
	/* #### Shared #### */

	private int nextSequence() {
		return this.sequence.getAndIncrement();
	}
	
	private Packet acquirePacket() {
		return this.transport.acquire();
	}
	
	private void sendPacket(Packet p) {
		p.setPriority(0);
		p.setTypeSingle();
		this.transport.submit(p);	
	}

	// Public Calls
	public void shutdown() {
		this.sendShutdown();
	}
	
	public void send(ByteBuffer payload) {
		this.sendData(payload);
	}
	
}
