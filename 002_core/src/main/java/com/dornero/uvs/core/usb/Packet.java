/*
 * Represents one USB transport packet as a direct ByteBuffer whose first 48 bytes hold a header,
 * with the body after it. The nested Header keeps the header fields in Java and copies them to or
 * from those bytes. Outgoing packets are filled through the setters and setBody, then serialized
 * by prepareForSend or encryptPacket. Incoming packets go through parseHeader, which checks the
 * size, trims the limit and runs the native XOR routine when flagged. Packets order by priority,
 * then by sequence, and release clears their state before handing them to the PacketCallback.
 */
package com.dornero.uvs.core.usb;

import com.dornero.uvs.core.JNIUtilHelper;
import com.dornero.uvs.core.utils.CountDownGate;

import java.nio.ByteBuffer;

public class Packet implements Comparable {

	private Header header = new Header();
	private ByteBuffer buffer;
	private PacketCallback callback;
	private int priority = 2;
	private int transmitCount = 0;
	private int option = 0;
	private CountDownGate owner = null;
	
	/**
	 * Equals the bytes Header.writeTo emits: 2+2+8+8+8+1+1+2+4+4+4+4 = 48, so body data always
	 * starts at this offset.
	 */
	private static final int PACKET_HEADER_SIZE = 48;

	@Override
	public int compareTo(Object another) {
		// Casts without a check, so comparing with anything other than a Packet throws
		// ClassCastException.
		return compareOrder((Packet) another);
	}

	public interface PacketCallback {
		void onRelease(Packet packet);
	}
	
	/**
	 * Field-for-field image of the wire header; writeTo and readFrom use the same field order, so
	 * a new field must go into both and into PACKET_HEADER_SIZE.
	 */
	private static class Header {
		public short version = 1;
		public short tid = 0;
		public long seq = 0;
		public long ack = 0;
		public long ts = 0;
		public byte attr = 0x00; // 0x1 : is_retransmit, 0x2 : duplicate, 0x4 : notify(on_ack)
		public byte type = -1; // -1 : no type set
		public short enc = 0x00;
		public int encSeed = 0;
		public int id;
		public int size;
		public int reserved;

		/**
		 * Clears every field except version, so a reused packet keeps the version it last read, or
		 * the default 1.
		 */
		public void reset() {
			seq = 0;
			tid = 0;
			ack = 0;
			ts = 0;
			attr = 0;
			type = -1;
			enc = 0x00;
			encSeed = 0;
			id = 0;
			size = 0;
			reserved = 0;
		}

		/**
		 * Writes in the buffer's byte order (big-endian unless changed) starting at its current
		 * position, so the caller must set the position first, as writeHeader does.
		 */
		public void writeTo(ByteBuffer dest) {
			dest.putShort(version);
			dest.putShort(tid);
			dest.putLong(seq);
			dest.putLong(ack);
			dest.putLong(ts);
			dest.put(attr);
			dest.put(type);
			dest.putShort(enc);
			dest.putInt(encSeed);
			dest.putInt(id);
			dest.putInt(size);
			dest.putInt(reserved);
		}

		public void readFrom(ByteBuffer src) {
			version = src.getShort();
			tid = src.getShort();
			seq = src.getLong();
			ack = src.getLong();
			ts = src.getLong();
			attr = src.get();
			type = src.get();
			enc = src.getShort();
			encSeed = src.getInt();
			id = src.getInt();
			size = src.getInt();
			reserved = src.getInt();
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Header=[");
			sb.append("ver=").append(version);
			sb.append(", tid=").append(tid);
			sb.append(", seq=").append(seq);
			sb.append(", ack=").append(ack);
			sb.append(", ts=").append(ts);
			sb.append(", attr=");
			if((attr & 0x01) == 0x01)
				sb.append("R");
			else
				sb.append("_");
			if((attr & 0x02) == 0x02)
				sb.append("D");
			else
				sb.append("_");
			if((attr & 0x04) == 0x04)
				sb.append("N");
			else
				sb.append("_");
			sb.append(", type=").append(getTypeName(type));
			sb.append(", enc=").append(getTidName(enc));
			// The seed is shown in hex only when enc is nonzero.
			if(enc != 0)
				sb.append("(").append(Integer.toHexString(encSeed)).append(")");
			sb.append(", id=").append(id);
			sb.append(", size=").append(size);
			sb.append("]");
			return sb.toString();
		}
	}

	public Packet(PacketCallback adder) {
		callback = adder;
		header = new Header();
		// Header-only packet: the buffer holds just the 48 header bytes and leaves no room for a
		// body.
		buffer = ByteBuffer.allocateDirect(PACKET_HEADER_SIZE);
	}
	
	public Packet(PacketCallback adder, int capacity) {
		callback = adder;
		header = new Header();
		// With a capacity of 0 or below, no buffer is allocated and buffer stays null.
		if(capacity > 0)
			buffer = ByteBuffer.allocateDirect(capacity);
	}

	public boolean isSimple() {
		return header.type == 0;
	}
	
	public short getTid() {
		return header.tid;
	}

	public long getSeq() {
		return header.seq;
	}

	public long getAck() {
		return header.ack;
	}

	public byte getType() {
		return header.type;
	}

	public int getId() {
		return header.id;
	}

	public int getPriority() {
		return priority;
	}

	public ByteBuffer getBuffer() {
		return buffer;
	}

	public void setOption(final int value) {
		option = value;
	}

	public int getOption() {
		return option;
	}
	
	/**
	 * The retransmit bit stays set once raised, while transmitCount records how many times this
	 * ran; reset clears both.
	 */
	public void incrementTransmitCount() {
		header.attr |= 0x01; // ex) 0x00 (normal) -> 0x01(retransmitted once)
		transmitCount++;
	}

	public boolean hasTransmitCount() {
		return transmitCount > 0;
	}

	public int getTransmitCount() {
		return transmitCount;
	}
	
	public void markDuplicate() {
		header.attr |= 0x02;		
	}
	
	public boolean isDuplicate() {
		return (header.attr & 0x02) == 0x02;
	}

	public boolean isEncrypted() {
		return header.enc != 0x00;
	}
	
	public void setTid(short value) {
		header.tid = value;
	}

	public void setSeq(long value) {
		header.seq = value; 
	}

	public void setAck(long value, boolean notify) {
		header.ack = value;
		if (notify) {
			header.attr |= 0x04; // ex) 0x00 -> 0x04 (notify mode is enabled)
		}
		else {
			header.attr &= ~(0x04);
		}
	}

	public boolean isNotify() {
		return (header.attr & 0x04) == 0x04;
	}
	
	public void setTs(long value) {
		header.ts = value; 
	}

	public void setTypeControl() {
		header.type = 1;
	}

	public void setTypeSingle() {
		header.type = 0;
	}

	public void setTypeData() {
		header.type = 2;
	}

	public void setId(int value) {
		header.id = value; 
	}

	/**
	 * Derives the body size from an already filled buffer: a limit of 148 gives a size of 100.
	 */
	public void updateBodySize() {
		header.size = buffer.limit() - PACKET_HEADER_SIZE;			
	}

	public void setPriority(int value) {
		priority = value;
	}

	public int setBody(byte[] buf, int offset, int byteCount) {
		if (buf == null)
			throw new IllegalArgumentException("setBody : buf is null");

		if (byteCount <= 0)
			throw new IllegalArgumentException("setBody : invalid byteCount " + byteCount);

		if (offset + byteCount > buf.length)
			throw new IllegalArgumentException("setBody : overflow - buf size( " + buf.length + ") < offset(" + offset + ") + count(" + byteCount + ")");

		// The body is cut to the room after the header: capacity 1024 with byteCount 2000 copies
		// 976 bytes, and the return value tells the caller how many went in.
		int cap = buffer.capacity() - PACKET_HEADER_SIZE;
		header.size = (cap > byteCount) ? byteCount : cap;

		System.arraycopy(buf, offset, buffer.array(), buffer.arrayOffset() + PACKET_HEADER_SIZE, header.size);

		return header.size;		
	}
	
	
	private void markEncrypted(final int seed) {
		header.enc = 0x01;
		header.encSeed = seed;		
	}
	
	
	/**
	 * Runs the native routine over the buffer up to its limit, then rewrites the header from the
	 * fields, so the first 48 bytes always end up as Header's values whatever the routine did to
	 * them.
	 */
	public void applyXor(int seed) {
		buffer.position(0);
		JNIUtilHelper.XOREncryption(seed, buffer, buffer.limit());
		writeHeader();
	}
	
	public void encryptPacket(final int seed) {
		// The header is marked first so that the header rewritten by applyXor carries enc and the
		// seed.
		markEncrypted(seed);
		applyXor(seed);
	}
	
	public void seekBody() {
		buffer.position(PACKET_HEADER_SIZE);
	}

	
	
	public void reset() {
		buffer.clear();
		header.reset();
		transmitCount = 0;
		option = 0;
	}


	public void writeHeader() {
		buffer.position(0);
		header.writeTo(buffer);
	}


	public ByteBuffer prepareForSend() {
		buffer.clear();
		
		// write header
		writeHeader();
		
		// Skips over the body already in place: a size of 100 puts the position at 148.
		buffer.position(PACKET_HEADER_SIZE + header.size);

		// When room remains and the length is an exact multiple of 512, one zero byte is appended:
		// 48 + 464 = 512 becomes 513. The written size field stays 464, so parseHeader later trims
		// that byte off.
		if (buffer.position() < buffer.capacity()) {
			if (buffer.position() % 512 == 0) {					
				buffer.put((byte) 0x00);
			}
		}
		// Flip sets the limit to the end of the data and the position to 0, ready for writing out.
		buffer.flip();
		return buffer;
	}


	/**
	 * Expects the limit to be set to the received length, with the buffer holding the bytes as
	 * received.
	 */
	public void parseHeader() {
		if (buffer.limit() < PACKET_HEADER_SIZE) {
			throw new IllegalStateException(String.format("buffer size is less than PACKET_HEADER_SIZE. (buffer : %d, header : %d)", buffer.limit(), PACKET_HEADER_SIZE));
		}

		buffer.position(0);
		header.readFrom(buffer);
		if (header.size < 0) {
			throw new IllegalStateException("body size is lower than zero : " + header.size);
		}

		// With a limit of 600, a size of 500 passes and the limit is then cut to 548, so trailing
		// bytes are ignored; a size of 560 throws.
		if (header.size + PACKET_HEADER_SIZE > buffer.limit()) {
			throw new IllegalStateException("body size( " + header.size + ") + HeaderSize(" + PACKET_HEADER_SIZE + ") is greater than buffer's limit( " + buffer.limit() + " )");
		}

		try {
			buffer.limit(header.size + PACKET_HEADER_SIZE);
		} catch (java.lang.IllegalArgumentException ex) {
			ex.printStackTrace();
			throw new IllegalStateException("Invalid buffer info - " + this);
		}
		
		// The routine runs only after the limit is trimmed, so it covers just the header and body,
		// using the seed read from the header.
		if (isEncrypted() && header.enc == 0x01) {
			applyXor(header.encSeed);
		}
	}

	
	/**
	 * State is cleared before the callback, so whoever receives the packet gets it reset and with
	 * no owner.
	 */
	public void release() {
		reset();
		owner = null;

		if (callback != null) {
			callback.onRelease(this);
		}
	}

	/**
	 * Lower priority values sort first (0 before 2); within equal priority the smaller seq sorts
	 * first, and equal priority with equal seq gives 1 in both directions.
	 */
	public int compareOrder(Packet other) {
		int result = RESULT_GREATER;
		if (priority <= other.getPriority()) {
			if (priority < other.getPriority())  {
				result = RESULT_LOWER;
			}
			else if(getSeq() < other.getSeq()) {
				result = RESULT_LOWER;
			}
		}
		return result;
	}
	
	private static final int RESULT_LOWER = -1;
	private static final int RESULT_GREATER = 1;
	
	/**
	 * Header.toString passes the enc value through this mapping.
	 */
	public static String getTidName(final short tid) {
		if(tid == 0)
			return "NOR";
		else if(tid == 1)
			return "XOR";
		return "???";
	}
	
	public static String getTypeName(final byte type) {
		if(type == 2)
			return "D";
		else if(type == 1)
			return "C";
		else if(type == 0)
			return "S";
		return "?";
	}
	
	public static String getPriorityName(final int priority) {
		if(priority == 2)
			return "NORM";
		else if(priority == 1)
			return "HIGH";
		else if(priority == 0)
			return "URGT";
		return "?";
	}
		

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("packet={" + header);
		sb.append(", bufferSize=").append(buffer.limit()).append("(").append(buffer.capacity()).append(")");
		sb.append(", priority=").append(getPriorityName(priority));
		sb.append(", tc=").append(transmitCount);
		sb.append("] }");
		return sb.toString();
	}
	

	public void setOwner(CountDownGate owner) {
		this.owner = owner;
	}
	
	public CountDownGate getOwner() {
		return owner;
	}
}
