/*
 * Decodes one incoming message at a time from a Transport and turns it into Listener callbacks.
 * processMessage reads a one-byte type code and hands off to a per-type reader. That reader pulls
 * a fixed-size header and, for some types, a length-prefixed payload, then parses fields in
 * ByteBuffer's default big-endian order and calls the listener. onMessageEnd follows each message
 * that was handled without an exception. Most readers share one 128 KiB scratch buffer and fill
 * its backing array directly, so the buffer position stays at zero for parsing; the desktop-size
 * reader uses its own buffer.
 */
package com.dornero.uvs.core.protocol;

import android.util.Log;

import com.dornero.uvs.core.input.TouchFrame;
import com.dornero.uvs.core.transport.Transport;
import com.dornero.uvs.core.utils.ImageSize;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class MessageReader {

    /**
     * Receives every decoded message; each method is called synchronously from processMessage, in
     * the order the fields arrive on the transport.
     */
    public interface Listener {
        public void onMessageEnd();

        public void onKeyEvent(int key, boolean pressed);

        public void onCutText(String text);

        public void onFramebufferRect(int x, int y, int width, int height, int encoding);

        public void onFramebufferUpdateRequest(boolean incremental);

        public void onColorMapEntry(int red, int green, int color);

        public void onSpecialEvent(boolean status, int action);

        public void onDesktopSize(int sessionIdx, int dirtyInfo, int serverStatus, int width, int height, int curqlevel, int autoqlevel);

        public void onMouseEvent(short buttonMask, boolean rightButton, int x, int y, int pkind);

        /**
         * Called once per pointer of a multi-touch message, with the pointer's index as id and its
         * wire id as pointId; one flushTouch call follows the whole batch.
         */
        public void onMultiTouch(int id, int action, int x, int y, int pointId);

        public void flushTouch();

        public void onMessageObject(TouchFrame frame);

        public void onCustomMessage(ByteBuffer buffer);

        /**
         * Receives extended messages whose type is neither 90 nor 81, with the body already read
         * into the header.
         */
        public void onExtendedMessage(ExtendedHeader header);

        public void onExtendedValue(int value);
    }


    Listener listener = null;
    private Transport reader;
    /**
     * Scratch for the type byte; processMessage fills only index 0.
     */
    private byte[] header = new byte[10];
    /**
     * Shared by most readers. Its capacity bounds the cut-text length and holds any simple-event
     * payload, since a short length is at most 32767.
     */
    private ByteBuffer readBuffer = ByteBuffer.allocate(128 * 1024);
    private ImageSize screenInfo;
    /**
     * Per-pointer scratch reused across multi-touch messages; the length of 10 is the pointer cap,
     * and only the first count entries of the current message are meaningful.
     */
    int[] touchX = new int[10];
    int[] touchY = new int[10];
    int[] touchId = new int[10];

    public MessageReader(Listener listener, Transport reader, ImageSize screenInfo) {
        super();
        this.listener = listener;
        this.reader = reader;
        this.screenInfo = screenInfo;
    }

    /**
     * A heap buffer, so array() is backed and arrayOffset() is 0 for direct transport reads.
     */
    private ByteBuffer allocateBuffer(int size) {
        return ByteBuffer.allocate(size);
    }

    /**
     * Java bytes are signed, so the cases -128 and -16 are the wire values 0x80 and 0xF0. An
     * unknown type throws before onMessageEnd, as does any failure inside a reader.
     */
    void processMessage() throws ProtocolException {

        try {
            reader.read(header, 0, 1);
        } catch (ProtocolException e) {
            throw new ProtocolException("processMessage - read STX error");
        }

        switch (header[0]) {
            case 2:
                readSetEncodings();
                break;
            case 0:
                readSetPixelFormat();
                break;
            case 5:
                readPrtEvent();
                break;
            case 3:
                readFramebufferUpdateRequest();
                break;
            case 6:
                readCutText();
                break;
            case 4:
                readKeyEvent();
                break;
            case -128:
                readSimpleEvent();
                break;
            case -16:
                readExtendedMessage();
                break;
            default:
                Log.e("UVSProtocolHandler", "unknown STX code...");
                throw new ProtocolException("processMessage - Unknown STX");
        }
        // dispatch message end
        listener.onMessageEnd();
    }

    /**
     * Consumes a 9-byte body, but only its first byte is used: any nonzero value becomes the flag
     * passed as incremental, and the other 8 bytes are discarded.
     */
    private void readFramebufferUpdateRequest() throws ProtocolException {
        readBuffer.clear();
        try {
            reader.read(readBuffer.array(), readBuffer.arrayOffset(), 9);
        } catch (ProtocolException e) {
            throw new ProtocolException("framebufferUpdateRequest read error");
        }

        boolean fullupdate = readBuffer.get() != 0;
        listener.onFramebufferUpdateRequest(fullupdate);
    }

    /**
     * Reads a 5-byte body made of one byte and then two shorts. The listener gets the two shorts
     * as red and green and the byte, sign-extended, as color.
     */
    private void readPrtEvent() throws ProtocolException {
        readBuffer.clear();
        try {
            reader.read(readBuffer.array(), readBuffer.arrayOffset(), 5);
        } catch (ProtocolException e) {
            throw new ProtocolException("prtEvent read error");
        }
        byte color = readBuffer.get();
        short r = readBuffer.getShort();
        short g = readBuffer.getShort();
        listener.onColorMapEntry(r, g, color);
    }

    /**
     * The 7-byte header holds a lock kind and an option, both read and unused, then a 4-byte
     * length. A negative length or one above the 131072-byte capacity aborts before allocation;
     * zero yields an empty string. If the EUC-KR charset is unavailable, the stack trace is
     * printed and no callback happens, yet the message still counts as handled.
     */
    private void readCutText() throws ProtocolException {
        readBuffer.clear();
        try {
            reader.read(readBuffer.array(), readBuffer.arrayOffset(), 7);
        } catch (ProtocolException e) {
            throw new ProtocolException("cutTextEvent read error");
        }

        byte lockkind = readBuffer.get();
        short option = readBuffer.getShort();
        int length = readBuffer.getInt();
        if (length < 0 || length > readBuffer.capacity()) {
            throw new ProtocolException("cutTextEvent - invalid length : " + length);
        }

        ByteBuffer dataBuffer = allocateBuffer(length);

        try {
            reader.read(dataBuffer.array(), dataBuffer.arrayOffset(), length);
        } catch (ProtocolException e) {
            throw new ProtocolException("cutTextEvent read contents error");
        }

        String cutText;
        try {
            cutText = new String(dataBuffer.array(),
                    "euc-kr");
            listener.onCutText(cutText);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * The 7-byte body is a pressed flag (any nonzero byte), two reserved bytes, then a 32-bit key
     * code.
     */
    private void readKeyEvent() throws ProtocolException {
        readBuffer.clear();
        try {
            reader.read(readBuffer.array(), readBuffer.arrayOffset(), 7);
        } catch (ProtocolException e) {
            throw new ProtocolException("keyEvent read error");
        }
        boolean down = readBuffer.get() != 0;
        readBuffer.getShort();// reserved
        int key = readBuffer.getInt();
        listener.onKeyEvent(key, down);
    }

    /**
     * The buffer's limit is the payload length. Subtype 3 fills a TouchFrame from
     * TouchFrame.obtain. Subtype 0 is a mouse event: an action byte where 1 means right button,
     * one skipped byte, then the fields. Subtype 1 is a rectangle of five ints, 2 is multi-touch
     * and 4 passes the raw buffer on. Other subtypes are dropped silently, though onMessageEnd
     * still follows.
     */
    private void dispatchSimpleEvent(byte subtype, ByteBuffer buffer) {
        switch (subtype) {
            case 3:
                TouchFrame frame = TouchFrame.obtain();
                frame.readFrom(buffer);
                listener.onMessageObject(frame);
                break;
            case 0:
                byte action = buffer.get();
                buffer.get();
                short buttonMask = buffer.getShort();
                int x = buffer.getInt();
                int y = buffer.getInt();
                int pkind = buffer.getInt();
                listener.onMouseEvent(buttonMask, action == 1, x, y, pkind);
                break;
            case 1:
                x = buffer.getInt();
                y = buffer.getInt();
                int width = buffer.getInt();
                int height = buffer.getInt();
                int encoding = buffer.getInt();

                listener.onFramebufferRect(x, y, width, height, encoding);
                break;

            case 2:
                // Each pointer carries id, x and y as three ints, 12 bytes in all. The count must
                // be 0 to 10 and the payload must hold every pointer; otherwise the message is
                // logged and skipped with no touch callbacks and no flushTouch.
                int pinterCount = buffer.getInt();
                if (pinterCount < 0 || pinterCount > touchId.length
                        || buffer.remaining() < pinterCount * 12) {
                    Log.e("UVSProtocolHandler", "MultiTouch pointer count is not valid : " + pinterCount);
                    break;
                }

                for (int i = 0; i < pinterCount; ++i) {
                    touchId[i] = buffer.getInt();
                    touchX[i] = buffer.getInt();
                    touchY[i] = buffer.getInt();
                }

                // Extra bytes mean a 4-byte action per pointer follows. Example: a count of 2
                // needs 24 bytes of pointer data; a 32-byte payload leaves 8, exactly two actions.
                // With only 4 left the check fails, and neither the touch callbacks nor flushTouch
                // are made.
                if (buffer.remaining() > 0) {
                    // an action per pointer follows the pointer data
                    if (buffer.remaining() < pinterCount * 32 / 8) {
                        Log.e("UVSProtocolHandler", "MultiTouch data are not valid : " + buffer.remaining());
                        break;
                    } else {
                        for (int i = 0; i < pinterCount; ++i) {
                            int touchAction = buffer.getInt();
                            listener.onMultiTouch(i, touchAction, touchX[i], touchY[i], touchId[i]);
                        }
                    }
                } else {
                    // no actions sent: the pointer index is passed as action
                    for (int i = 0; i < pinterCount; ++i) {
                        int touchAction = i;
                        listener.onMultiTouch(i, touchAction, touchX[i], touchY[i], touchId[i]);
                    }
                }

                // Ends one multi-touch batch after all its per-pointer callbacks.
                listener.flushTouch();
                break;
            case 4:
                listener.onCustomMessage(buffer);
                break;
        }
    }

    /**
     * A 3-byte prefix gives the subtype and a signed 16-bit payload length, and a negative length
     * aborts. The payload is then read into the same scratch buffer, overwriting the prefix.
     */
    private void readSimpleEvent() throws ProtocolException {
        readBuffer.clear();
        try {
            reader.read(readBuffer.array(), readBuffer.arrayOffset(), 3);
        } catch (ProtocolException e) {
            throw new ProtocolException("UVSSimpleEvent read error");
        }

        byte subtype = readBuffer.get();
        short length = readBuffer.getShort();
        if (length < 0) {
            throw new ProtocolException("UVSSimpleEvent - invalid length : " + length);
        }
        readBuffer.clear();
        try {
            reader.read(readBuffer.array(), readBuffer.arrayOffset(), length);
        } catch (ProtocolException e) {
            throw new ProtocolException("UVSSimpleEvent read data error");
        }
        // clear() left the limit at capacity. Narrowing it to the payload makes remaining() in
        // dispatchSimpleEvent count only this message's bytes, which the multi-touch size checks
        // depend on.
        readBuffer.limit(length);
        readBuffer.position(0);

        dispatchSimpleEvent(subtype, readBuffer);

    }

    /**
     * Decodes two extended types here: 90 carries a status int (nonzero means true) and an action
     * int, and 81 carries a single int. It returns false for any other type, so the caller
     * forwards the whole header instead.
     */
    private boolean handleExtendedMessage(ExtendedHeader header) {
        if (header.type == 90) {
            boolean status = header.body.getInt() != 0;
            int action = header.body.getInt();
            listener.onSpecialEvent(status, action);
            return true;
        } else if (header.type == 81) {
            int value = header.body.getInt();

            listener.onExtendedValue(value);
            return true;
        }
        return false;
    }

    /**
     * Reads a fixed 39-byte header that must start with a 0xFF marker. It fills type, subtype,
     * vendor and signature, reads and ignores order, offset and option, then reads length bytes of
     * body into the header's own buffer before dispatching.
     */
    private void readExtendedMessage() throws ProtocolException {
        ExtendedHeader header = new ExtendedHeader();

        readBuffer.clear();
        try {
            reader.read(readBuffer.array(), readBuffer.arrayOffset(), 39);
        } catch (ProtocolException e) {
            throw new ProtocolException("entendedMessage read Header error");
        }

        byte sign = readBuffer.get();
        if (sign != (byte) 0xFF) {
            throw new ProtocolException("extendedMessage - invalid header..");
        }

        header.type = readBuffer.get();
        header.subtype = readBuffer.get();
        readBuffer.get(header.vendor);
        readBuffer.get(header.signature);
        int order = readBuffer.getInt();
        int offset = readBuffer.getInt();
        short option = readBuffer.getShort();
        header.length = readBuffer.getInt();

        header.allocate(header.length);

        try {
            reader.read(header.body.array(), readBuffer.arrayOffset(), header.length);
            if (!handleExtendedMessage(header)) {
                listener.onExtendedMessage(header);
            }
        } catch (ProtocolException e) {
            throw new ProtocolException("entendedMessage read Body error");
        }

    }

    /**
     * Uses its own 20-byte buffer because readSetEncodings is still iterating the shared scratch,
     * which holds the remaining encoding ids. The layout is a screen count, 3 padding bytes, id,
     * x, y, width, height, then an option int. Exactly one screen is accepted.
     */
    private void readSetEncodingExtendedDesktopSize()
            throws ProtocolException {
        ByteBuffer readBuffer = allocateBuffer(20);
        try {
            reader.read(readBuffer.array(), readBuffer.arrayOffset(),
                    20);
        } catch (ProtocolException e) {
            throw new ProtocolException("setEncodingExendedDesktopSize read error");
        }

        byte screenCount = readBuffer.get();
        byte padding0 = readBuffer.get();
        short padding1 = readBuffer.getShort();
        if (screenCount > 1)
            throw new ProtocolException("setEncodingExendedDesktopSize - Too many screen : " + screenCount);
        if (screenCount == 0)
            throw new ProtocolException("setEncodingExendedDesktopSize : No screen");

        int id = readBuffer.getInt();
        short xposition = readBuffer.getShort();
        short yposition = readBuffer.getShort();
        short width = readBuffer.getShort();
        short height = readBuffer.getShort();
        int resolutionOption = readBuffer.getInt();
        // The high 16 bits are quality and the low 16 bits the auto level. This is an arithmetic
        // shift: 0x00050001 gives quality 5 and auto 1, while a set top bit makes quality
        // negative.
        int quality = (resolutionOption & 0xFFFF0000) >> 16;
        int auto = resolutionOption & 0x0000FFFF;

        Log.i("UVSProtocolHandler", String.format("request new size : id = %d, x = %d, y = %d, w = %d, h = %d, q = %d, a = %d",
                id, xposition, yposition, width, height, quality, auto));

        // A rejected size doesn't throw: the listener is still called, with reason 3. Example on a
        // 1920x1080 screen at offset 0,0: 1280x720 passes because both sides divide by 16, while
        // 1366x768 fails because 1366 % 16 = 6.
        int errorReason = 0;
        if ((xposition == 0) && (yposition == 0)) {
            if (width > screenInfo.getWidth()) {
                Log.e("UVSProtocolHandler", "setEncodingExendedDesktopSize : width error");
                errorReason = 3;
            } else if (height > screenInfo.getHeight()) {
                Log.e("UVSProtocolHandler", "setEncodingExendedDesktopSize : height error");
                errorReason = 3;
            } else if ((width % 16 != 0) || (height % 16 != 0)) {
                Log.e("UVSProtocolHandler", "setEncodingExendedDesktopSize : width of height is not multi. of 16");
                errorReason = 3;
            }
        } else {
            Log.e("UVSProtocolHandler", "setEncodingExendedDesktopSize : all offset  must be 0 ");
            errorReason = 3;
        }

        listener.onDesktopSize(id, 1, errorReason, width, height, quality, auto);
    }

    /**
     * The 3-byte header is a padding byte, then a signed 16-bit count of 4-byte encoding ids,
     * which are then read together into the scratch buffer. A count of zero aborts.
     */
    private void readSetEncodings() throws ProtocolException {
        readBuffer.clear();
        try {
            reader.read(readBuffer.array(), readBuffer.arrayOffset(), 3);
        } catch (ProtocolException e) {
            throw new ProtocolException("setEncodings read error");
        }
        readBuffer.get();// padding

        short encodingsCount = readBuffer.getShort();
        readBuffer.clear();
        if (encodingsCount == 0) {
            throw new ProtocolException("setEncoding - no encodings information");
        }

        try {
            reader.read(readBuffer.array(), readBuffer.arrayOffset(),
                    encodingsCount * 4);
        } catch (ProtocolException e) {
            throw new ProtocolException(
                    "setEncoding - encodings information read error");
        }

        for (int i = 0; i < encodingsCount; ++i) {
            int encoding = readBuffer.getInt();
            // -308 pulls a 20-byte desktop-size block from the transport in the middle of the
            // list. -415 and 9 are accepted with no action, as is anything from -512 to -412
            // inclusive. Example: -420 passes, while -411 or 7 throws and stops processing of the
            // remaining ids.
            switch (encoding) {
                case -308:
                    try {
                        readSetEncodingExtendedDesktopSize();
                    } catch (ProtocolException e) {
                        throw new ProtocolException(
                                "setEncodingExendedDesktopSize - error : " + e.toString());
                    }
                    break;
                case -415:
                    break;

                case 9:
                    break;
                default:
                    if ((encoding > -412) || (encoding < -512)) {
                        throw new ProtocolException(
                                "setEncodings - unknown encodings : " + encoding);
                    }
            }
        }
    }

    /**
     * The 19-byte body is consumed so the next type byte is read from the right place. Nothing in
     * it is parsed, and no listener method besides onMessageEnd is called.
     */
    private void readSetPixelFormat() throws ProtocolException {
        readBuffer.clear();
        try {
            reader.read(readBuffer.array(), readBuffer.arrayOffset(), 19);
        } catch (ProtocolException e) {
            throw new ProtocolException("setPixelFormat read error");
        }
    }
}
