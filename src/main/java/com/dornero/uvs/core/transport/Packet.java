/*
 * Models one transport packet as a fixed 48-byte header followed by a body, both held in one heap
 * ByteBuffer, while a nested Header object keeps the decoded header values. To send, callers set
 * header fields and the body (setBody, or write after seekBody and call updateBodySize),
 * optionally call encrypt, then call prepareForSend, which writes the header and returns a flipped
 * buffer. To receive, the bytes go into the buffer with the limit at their end, and parseHeader
 * decodes, checks and trims it, then runs the XOR helper with the stored key. Packets order by
 * priority and then by sequence number, and release resets the packet before handing it to its
 * listener.
 */
package com.dornero.uvs.core.transport;

import com.dornero.uvs.core.JNIUtilHelper;
import com.dornero.uvs.core.utils.Latch;

import java.nio.ByteBuffer;

public class Packet implements Comparable{

    /**
     * The sizes written by Header.writeTo add up to this value: 2+2+8+8+8+1+1+2+4+4+4+4 = 48
     * bytes, and the body always starts at this offset.
     */
    private static final int PACKET_HEADER_SIZE = 48;

    /**
     * release calls this after reset, so the receiver always gets a cleared packet.
     */
    public static interface PacketListener {
        void onReleased(Packet packet);
    }

    /**
     * A lower value is more urgent, because compareByPriority sorts in ascending order, so URGENT
     * (0) comes before NORMAL (2).
     */
    public static final int PRIORITY_URGENT = 0;
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_NORMAL = 2;

    public static final byte TYPE_SYSTEM  = (byte)0;
    public static final byte TYPE_CONTROL = (byte)1;
    public static final byte TYPE_DATA    = (byte)2;

    /**
     * Each flag uses its own bit in Header.flags, so the flags are set and tested independently.
     */
    public static final byte FLAG_RETRANSMITTED = (byte)0x01;
    public static final byte FLAG_DUMMY         = (byte)0x02;
    public static final byte FLAG_NACK          = (byte)0x04;

    public static final byte ENCODING_NO = (byte) 0;
    public static final byte ENCODING_XOR = (byte) 1;

    /**
     * The buffer's first 48 bytes match these values only after writeHeader, and they are read
     * back into them only by parseHeader.
     */
    private Header header;

    private int priority;

    /**
     * Counts markRetransmit calls since the last reset, and zero means the packet has not been
     * retransmitted.
     */
    private int txCount;

    private int ownerTag;

    private PacketListener listener;

    private ByteBuffer buffer;

    private Latch timer;

    @Override
    public int compareTo(Object o) {
        // The cast is unchecked, so comparing with a non-Packet throws ClassCastException.
        return compareByPriority((Packet) o);
    }

    public Packet(PacketListener listener) {
        header = new Header();
        priority = PRIORITY_NORMAL;
        txCount = 0;
        ownerTag = 0;

        timer = null;

        this.listener = listener;
        // This gives a header-only capacity: setBody copies zero bytes here because availSpace is
        // 0.
        buffer = ByteBuffer.allocate(PACKET_HEADER_SIZE);
    }

    public Packet(PacketListener listener, int capacity) {
        header = new Header();
        priority = PRIORITY_NORMAL;
        txCount = 0;
        ownerTag = 0;

        timer = null;

        this.listener = listener;
        // A capacity of zero or less leaves buffer null, and every method that touches the buffer
        // then throws NullPointerException.
        if (capacity > 0) {
            buffer = ByteBuffer.allocate(capacity);
        }
    }

    public boolean isSystemType() {
        return header.type == TYPE_SYSTEM;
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

    public void setOwnerTag(int tag) {
        ownerTag = tag;
    }

    public int getOwnerTag() {
        return ownerTag;
    }

    /**
     * Sets the retransmit flag and increments txCount, and isRetransmitted reads the counter, not
     * the flag.
     */
    public void markRetransmit() {
        header.flags |= FLAG_RETRANSMITTED;
        txCount += 1;
    }

    public boolean isRetransmitted() {
        return txCount > 0;
    }

    public int getTxCount() {
        return txCount;
    }

    public void markDummy() {
        header.flags |= FLAG_DUMMY;
    }

    public boolean isDummy() {
        return (header.flags & FLAG_DUMMY) == FLAG_DUMMY;
    }

    public boolean isEncrypted() {
        return header.encoding != ENCODING_NO;
    }

    public void setTid(short tid) {
        header.tid = tid;
    }

    public void setSeq(long seq) {
        header.seq = seq;
    }

    /**
     * The NACK bit is cleared when nack is false, so an earlier NACK does not stay set after a
     * plain ack.
     */
    public void setAck(long ack, boolean nack) {
        header.ack = ack;
        if (nack) {
            header.flags |= FLAG_NACK;
        } else {
            header.flags &= ~FLAG_NACK;
        }
    }

    public boolean isNack() {
        return (header.flags & FLAG_NACK) == FLAG_NACK;
    }

    public void setTimestamp(long time) {
        header.timestamp = time;
    }

    public void setControlType() {
        header.type = TYPE_CONTROL;
    }

    public void setSystemType() {
        header.type = TYPE_SYSTEM;
    }

    public void setDataType() {
        header.type = TYPE_DATA;
    }

    public void setId(int id) {
        header.id = id;
    }

    /**
     * Works out the body size from the limit, for callers that wrote the body themselves after
     * seekBody; for example a limit of 148 gives 100, and a limit below 48 gives a negative size.
     */
    public void updateBodySize() {
        header.bodySize = buffer.limit() - PACKET_HEADER_SIZE;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Copies straight into the backing array at offset 48 without moving position or limit, and
     * cuts the body down to the space after the header. For example, capacity 1048 with byteCount
     * 2000 gives bodySize 1000, and that value is returned so the caller knows how much was taken.
     */
    public int setBody(byte[] buf, int offset, int byteCount) {
        if (buf == null) {
            throw new IllegalArgumentException("setBody : buf is null");
        }
        if (byteCount <= 0) {
            throw new IllegalArgumentException("setBody : invalid byteCount " + byteCount);
        }
        if (offset + byteCount > buf.length) {
            throw new IllegalArgumentException("setBody : overflow - buf size( " + buf.length +") < offset(" + offset + ") + count(" + byteCount + ")");
        }
        int availSpace = buffer.capacity() - PACKET_HEADER_SIZE;

        // choose smaller one
        header.bodySize = availSpace <= byteCount ? availSpace : byteCount;

        System.arraycopy(buf, offset, buffer.array(), buffer.arrayOffset() + PACKET_HEADER_SIZE, header.bodySize);

        return header.bodySize;
    }

    private void markEncrypted(int key) {
        header.encoding = ENCODING_XOR;
        header.key = key;
    }

    /**
     * Passes the whole buffer, from position 0 to the limit, to the native XOR helper. It then
     * rewrites the first 48 bytes from the header fields, so the header goes out as plain fields
     * whatever the helper did to those bytes, and the position is left at 48.
     */
    public void xorEncrypt(int key) {
        buffer.position(0);
        JNIUtilHelper.XOREncryption(key, buffer, buffer.limit());
        writeHeader();
    }

    /**
     * markEncrypted must run first, because the writeHeader inside xorEncrypt writes out the
     * encoding and key, and the receiver's parseHeader reads those to decide whether to call
     * xorEncrypt with that key.
     */
    public void encrypt(int key) {
        markEncrypted(key);
        xorEncrypt(key);
    }

    public void seekBody() {
        buffer.position(PACKET_HEADER_SIZE);
    }

    /**
     * Clears the buffer (position 0, limit set to capacity) and every header field except version,
     * and zeroes the counters; priority and timer are kept.
     */
    public void reset() {
        buffer.clear();

        header.reset();
        txCount = 0;
        ownerTag = 0;
    }

    public void writeHeader() {
        buffer.position(0);
        header.writeTo(buffer);
    }

    /**
     * 48 + bodySize must fit within the capacity, or position() throws IllegalArgumentException;
     * the buffer returned has position 0 and its limit at the end of the body plus any padding
     * byte.
     */
    public ByteBuffer prepareForSend() {
        buffer.clear();
        writeHeader();
        buffer.position(PACKET_HEADER_SIZE + header.bodySize);

        // Adds one zero byte when the length falls on a multiple of 512 and there is room for it,
        // so 48 + 464 = 512 bytes becomes 513. bodySize still says 464, so parseHeader on the
        // receiving side trims the extra byte off.
        if (buffer.position() < buffer.capacity() && buffer.position() % 512 == 0) {
            buffer.put((byte) 0);
        }

        buffer.flip();

        return buffer;
    }

    /**
     * Checks the declared body size against the received limit before trimming: for example a
     * limit of 513 with bodySize 464 becomes 512, while a bodySize of 500 throws.
     */
    public void parseHeader() {
        if (buffer.limit() < PACKET_HEADER_SIZE) {
            throw new IllegalStateException(String.format("buffer size is less than PACKET_HEADER_SIZE. (buffer : %d, header : %d)", buffer.limit(), PACKET_HEADER_SIZE));
        }

        buffer.position(0);
        header.readFrom(buffer);

        if (header.bodySize < 0) {
            throw new IllegalStateException("body size is lower than zero : " + header.bodySize);
        }
        if (header.bodySize + PACKET_HEADER_SIZE > buffer.limit()) {
            throw new IllegalStateException("body size( " + header.bodySize + ") + HeaderSize(" + PACKET_HEADER_SIZE + ") is greater than buffer's limit( " + buffer.limit() + " )");
        }

        try {
            buffer.limit(header.bodySize + PACKET_HEADER_SIZE);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            throw new IllegalStateException("Invalid buffer info - " + this);
        }

        // Encoding values other than XOR count as encrypted but are left untouched.
        if (isEncrypted()) {
            if (header.encoding == ENCODING_XOR) {
                xorEncrypt(header.key);
            }
        }
    }

    public void release() {
        reset();
        timer = null;
        if (listener != null) {
            listener.onReleased(this);
        }
    }

    /**
     * Equal priorities fall back to ascending seq, so NORMAL packets with seq 7 and 9 order 7
     * first; the result is 0 only when both priority and seq match.
     */
    public int compareByPriority(Packet another) {
        if (priority > another.getPriority()) {
            return 1;
        } else if (priority < another.getPriority()) {
            return -1;
        } else {
            return Long.compare(getSeq(), another.getSeq());
        }
    }

    @Override
    public String toString() {
        String info = "packet={" + header;
        info = info + ", bufferSize=" + buffer.limit() + "(" + buffer.capacity() + ")";
        info = info + ", priority=" + priorityName(priority);
        info = info + ", tc=" + txCount;
        info = info + "] }";
        return info;
    }

    public void setTimer(Latch timer) {
        this.timer = timer;
    }

    public Latch getTimer() {
        return timer;
    }

    /**
     * Header.toString uses these one-letter codes, and the unset type -1 shows as ?.
     */
    public static String typeName(byte t) {
        if (t == TYPE_DATA) {
            return "D";
        } else if (t == TYPE_CONTROL) {
            return "C";
        } else if (t == TYPE_SYSTEM) {
            return "S";
        } else {
            return "?";
        }
    }

    public static String encodingName(short e) {
        if (e == ENCODING_NO) {
            return "NOR";
        } else if (e == ENCODING_XOR) {
            return "XOR";
        } else {
            return "???";
        }
    }

    public static String priorityName(int p) {
        if (p == PRIORITY_NORMAL) {
            return "NORM";
        } else if (p == PRIORITY_HIGH) {
            return "HIGH";
        } else if (p == PRIORITY_URGENT) {
            return "URGT";
        } else {
            return "?";
        }
    }

    /**
     * The field order here is the wire layout, and writeTo and readFrom must use the same order
     * and sizes or every later field shifts. Values use the buffer's byte order, which is
     * big-endian unless changed.
     */
    private static class Header {
        public short version;
        public short tid;
        public long seq;
        public long ack;
        public long timestamp;
        public byte flags;
        public byte type;
        public short encoding;
        public int key;
        public int id;
        public int bodySize;
        public int reserved;

        public Header() {
            version = 1;
            tid = 0;
            seq = 0;
            ack = 0;
            timestamp = 0;
            flags = 0;
            // -1 marks an unset type that matches none of the TYPE_ constants.
            type = -1;
            encoding = 0;
            key = 0;
            id = 0;
            bodySize = 0;
            reserved = 0;
        }

        /**
         * version is kept: the constructor sets it to 1 and readFrom may overwrite it with the
         * received value.
         */
        public void reset() {
            seq = 0;
            tid = 0;
            ack = 0;
            timestamp = 0;
            flags = 0;
            type = -1;
            encoding = 0;
            key = 0;
            id = 0;
            bodySize = 0;
            reserved = 0;
        }

        /**
         * Writes at the buffer's current position and moves it forward by 48, so callers set the
         * position first.
         */
        public void writeTo(ByteBuffer buffer) {
            buffer.putShort(version);
            buffer.putShort(tid);
            buffer.putLong(seq);
            buffer.putLong(ack);
            buffer.putLong(timestamp);
            buffer.put(flags);
            buffer.put(type);
            buffer.putShort(encoding);
            buffer.putInt(key);
            buffer.putInt(id);
            buffer.putInt(bodySize);
            buffer.putInt(reserved);
        }

        public void readFrom(ByteBuffer buffer) {
            version = buffer.getShort();
            tid = buffer.getShort();
            seq = buffer.getLong();
            ack = buffer.getLong();
            timestamp = buffer.getLong();
            flags = buffer.get();
            type = buffer.get();
            encoding = buffer.getShort();
            key = buffer.getInt();
            id = buffer.getInt();
            bodySize = buffer.getInt();
            reserved = buffer.getInt();
        }

        @Override
        public String toString() {
            StringBuilder info = new StringBuilder();

            info.append("Header=[");
            info.append("ver=").append(version);
            info.append(", tid=").append(tid);
            info.append(", seq=").append(seq);
            info.append(", ack=").append(ack);
            info.append(", ts=").append(timestamp);

            info.append(", attr=");
            // Shows the three flag bits as three fixed characters, so RETRANSMITTED plus NACK
            // prints as R_N.
            if ((flags & FLAG_RETRANSMITTED) == FLAG_RETRANSMITTED) {
                info.append("R");
            } else {
                info.append("_");
            }
            if ((flags & FLAG_DUMMY) == FLAG_DUMMY) {
                info.append("D");
            } else {
                info.append("_");
            }
            if ((flags & FLAG_NACK) == FLAG_NACK) {
                info.append("N");
            } else {
                info.append("_");
            }

            info.append(", type=").append(Packet.typeName(type));
            info.append(", enc=").append(Packet.encodingName(encoding));
            if (encoding != ENCODING_NO) {
                info.append("(").append(Integer.toHexString(key)).append(")");
            }
            info.append(", id=").append(id);
            info.append(", size=").append(bodySize);
            info.append("]");

            return info.toString();
        }
    }
}
