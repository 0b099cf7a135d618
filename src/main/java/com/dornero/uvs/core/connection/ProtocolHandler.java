/*
 * Reads a byte-oriented message stream from a ConnectionSource and turns each message into calls
 * on a Listener. readMessage reads a one-byte message type and hands off to a per-type handler.
 * Each handler pulls that message's fixed-size fields into one shared 128 KiB scratch buffer,
 * decodes them in ByteBuffer's default big-endian order and calls the matching callback.
 * readMessage then signals onMessageEnd. Every handler and the multi-touch arrays reuse the same
 * fields, so messages are parsed one at a time. A read failure is rethrown as a ProtocolException
 * whose text names the step that failed.
 */
package com.dornero.uvs.core.connection;

import android.util.Log;

import com.dornero.uvs.core.connection3.ConnectionSource;
import com.dornero.uvs.core.display.TouchData2;
import com.dornero.uvs.core.utils.Dimension;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Holds no parse state between messages beyond the reused scratch arrays, so each readMessage call
 * starts from a cleared buffer.
 */
public class ProtocolHandler {

    public interface Listener {
        void onCutText(String cutText);

        void onFramebufferRequest(boolean bIncremental);
        void onKeyEvent(int key, boolean isDown);
        void onDesktopSize(int id, int layout, int x, int y, int w, int h, int flag);
        void onMultiTouchPoint(int state, int id, int x, int y, int pressure);
        void onMultiTouchEnd();
        void onPointerEvent(short mask, boolean eventType, int actionDownId, int posId, int time);
        void onTripleEvent(int x, int y, int z);
        void onTouchEvent(int actionDownId, int actionUpId, int actionCancelId, int actionPointerDownId, int actionPointerUpId);
        void onBufferData(ByteBuffer buffer);
        void onPayload(TouchData2 data);
        void onMessageEnd();
        void onExtendedMessage(ExtendedMessage.Frame frame);
        void onFlagAndValue(boolean flag, int value);
        void onCodeReceived(int code);
    }

    /**
     * Called for every decoded message without a null check, so a null listener throws
     * NullPointerException on the first message.
     */
    Listener listener = null;
    private ConnectionSource reader;
    private Dimension screen;
    /**
     * Only index 0 is used, to hold the message-type byte.
     */
    private byte[] header = new byte[10];
    /**
     * Every handler calls clear() before reading, because reader.read writes straight into the
     * backing array and leaves position untouched, so the getters must start at index 0. The
     * capacity also caps the cut-text length.
     */
    private ByteBuffer buffer = ByteBuffer.allocate(128 * 1024);
    /**
     * Sized for at most 10 touch points, and the multi-touch count check compares against
     * ids.length.
     */
    int xs[] = new int[10];
    int ys[] = new int[10];
    int ids[] = new int[10];

    public ProtocolHandler(Listener listener,
                           ConnectionSource reader,
                           Dimension screen) {
        super();
        this.listener = listener;
        this.reader = reader;
        this.screen = screen;
    }

    private ByteBuffer allocateBuffer(int length) {
        return ByteBuffer.allocate(length);
    }

    /**
     * Each call consumes exactly one message, from its type byte to the last byte of its payload.
     */
    void readMessage() throws ProtocolException{
        try {
            reader.read(header, 0, 1);
        } catch (ProtocolException e) {
            throw new ProtocolException("processMessage - read STX error");
        }

        // The switch compares signed bytes, so the cases -128 and -16 match type bytes with the
        // high bit set.
        switch (header[0]) {
            case 3:
                handleFramebufferUpdateRequest();
                break;
            case 4:
                handleKeyEvent();
                break;
            case 5:
                handlePointerEvent();
                break;
            case 6:
                handleCutText();
                break;
            case 0:
                // this is unnecessary. Do not support.
                handleSetPixelFormat();
                break;
            case 2:
                handleSetEncodings();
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
        // Runs only after a handler returns normally, so unknown types and failed reads never
        // reach it.
        listener.onMessageEnd();
    }

    private void handleFramebufferUpdateRequest() throws ProtocolException{
        ((Buffer) buffer).clear();
        try {
            // Nine bytes are consumed to keep the stream aligned, but only the first one is
            // decoded.
            reader.read(buffer.array(), buffer.arrayOffset(), 9);
        } catch (ProtocolException e) {
            throw new ProtocolException("framebufferUpdateRequest read error");
        }
        boolean bIncremental = buffer.get() != 0;
        listener.onFramebufferRequest(bIncremental);
    }

    private void handlePointerEvent() throws ProtocolException {
        ((Buffer) buffer).clear();
        try {
            reader.read(buffer.array(), buffer.arrayOffset(), 5);
        } catch (ProtocolException e) {
            throw new ProtocolException("prtEvent read error");
        }
        // The byte and the shorts are sign-extended into ints, so a mask byte 0xFF arrives as -1.
        int btMask = buffer.get();
        int x = buffer.getShort();
        int y = buffer.getShort();

        // Arguments go in the order x, y, mask, matching the listener's x, y, z parameters.
        listener.onTripleEvent(x, y, btMask);
    }

    private void handleCutText() throws ProtocolException {
        ((Buffer) buffer).clear();
        try {
            // Seven header bytes: one padding byte, two skipped bytes, then a four-byte text
            // length.
            reader.read(buffer.array(), buffer.arrayOffset(), 7);
        } catch (ProtocolException e) {
            throw new ProtocolException("cutTextEvent read error");
        }
        buffer.get();   // padding
        buffer.getShort();
        int length = buffer.getInt();
        // Bounds the length to 0..131072, so a header announcing 200000 bytes throws before
        // anything is allocated.
        if (length < 0 || length > buffer.capacity()) {
            throw new ProtocolException("cutTextEvent invalid length : " + length);
        }

        // The buffer is sized exactly to length, so the String built from the whole backing array
        // covers only the text.
        ByteBuffer dataBuffer = allocateBuffer(length);
        try {
            reader.read(dataBuffer.array(), dataBuffer.arrayOffset(), length);
        } catch (ProtocolException e) {
            throw new ProtocolException("cutTextEvent read contents error");
        }


        try {
            String data = new String(dataBuffer.array(), "euc-kr");
            listener.onCutText(data);
        } catch (UnsupportedEncodingException e) {
            // If the charset is unavailable, the stack trace is printed and no onCutText call is
            // made, but the message still ends normally.
            e.printStackTrace();
        }
    }

    private void handleKeyEvent() throws ProtocolException {
        ((Buffer) buffer).clear();
        try {
            // Seven bytes: a down flag, two skipped bytes and a four-byte key code.
            reader.read(buffer.array(), buffer.arrayOffset(), 7);
        } catch (ProtocolException e) {
            throw new ProtocolException("keyEvent read error");
        }
        boolean isDown = buffer.get() != 0;
        buffer.getShort();

        int key = buffer.getInt();
        listener.onKeyEvent(key, isDown);
    }


    /**
     * Reads from position 0 up to the limit that readSimpleEvent set, so remaining() equals the
     * unread payload bytes.
     */
    private void dispatchSimpleEvent(byte type, ByteBuffer buffer) {
        switch (type) {
            case 0:
            {
                // Type 0 payload is 16 bytes: event byte, padding, mask short and three ints. An
                // event byte of 1 becomes true.
                byte eventType = buffer.get();
                buffer.get();   // padding

                short btMask = buffer.getShort();
                int actionDownId = buffer.getInt();
                int posId = buffer.getInt();
                int time = buffer.getInt();

                listener.onPointerEvent(btMask, (eventType == 1), actionDownId, posId, time);
            }
            break;
            case 1:
            {
                int actionDownId = buffer.getInt();
                int actionUpId = buffer.getInt();
                int actionCancelId = buffer.getInt();
                int actionPointerDownId = buffer.getInt();
                int actionPointerUpId = buffer.getInt();

                listener.onTouchEvent(actionDownId, actionUpId, actionCancelId, actionPointerDownId, actionPointerUpId);
            }
            break;
            case 2:
            {
                int pCount = buffer.getInt();      // count
                // Each point takes 12 bytes, so a 28-byte payload leaves 24 bytes after the count
                // and allows at most 2 points. A count above 10 is rejected too.
                if (pCount < 0 || pCount > ids.length || pCount > buffer.remaining() / 12) {
                    Log.e("UVSProtocolHandler", "MultiTouch count is not valid : " + pCount);
                    // Returning here skips onMultiTouchEnd, so the listener sees no points and no
                    // end for a rejected event.
                    return;
                }
                for (int i = 0; i < pCount; i++) {
                    // Each triple is read in the order id, x, y.
                    ids[i] = buffer.getInt();
                    xs[i] = buffer.getInt();
                    ys[i] = buffer.getInt();
                }
                // optional trailing actions (the unit's action ids of simple event 1), one int per point
                if (buffer.remaining() > 0) {
                    // Compares bits, so it needs at least 4 bytes per point. With 3 points, 12
                    // trailing bytes pass and 8 fail.
                    if ((buffer.remaining() * 8) < (32 * pCount)) {
                        Log.e("UVSProtocolHandler", "MultiTouch data are not valid : " + buffer.remaining());
                        return;
                    }

                    for (int i = 0; i < pCount; i++) {
                        // Passes the index, the trailing int, x, y, and the triple's first int as
                        // the last argument.
                        listener.onMultiTouchPoint(i, buffer.getInt(), xs[i], ys[i], ids[i]);
                    }
                } else {
                    for (int i = 0; i < pCount; i++) {
                        // With no trailing ints, the index stands in for the second argument too.
                        listener.onMultiTouchPoint(i, i, xs[i], ys[i], ids[i]);
                    }
                }
                listener.onMultiTouchEnd();
            }
            break;
            case 4:
                // Hands over the shared scratch buffer itself. The next message clears and
                // overwrites it, so its contents hold only during this callback.
                listener.onBufferData(buffer);
                break;
            case 3:
            {
                // Decoding of this payload is left to TouchData2.readFrom, which reads from the
                // same buffer position.
                TouchData2 data = TouchData2.obtain();
                data.readFrom(buffer);
                listener.onPayload(data);
            }
            break;
            default:
                // Unknown simple-event types are ignored after their payload has been consumed, so
                // the stream stays aligned.
                break;
        }
    }

    private void readSimpleEvent() throws ProtocolException {
        ((Buffer) buffer).clear();
        try {
            reader.read(buffer.array(), buffer.arrayOffset(), 3);
        } catch (ProtocolException e) {
            throw new ProtocolException("UVSSimpleEvent read error");
        }
        byte type = buffer.get();
        // The length is read as unsigned, so 0xFFFF gives 65535 rather than -1, which always fits
        // the 128 KiB buffer.
        int len = buffer.getShort() & 0xFFFF;

        ((Buffer) buffer).clear();
        try {
            reader.read(buffer.array(), buffer.arrayOffset(), len);
        } catch (ProtocolException e) {
            throw new ProtocolException("UVSSimpleEvent read data error");
        }
        ((Buffer) buffer).limit(len);
        ((Buffer) buffer).position(0);
        dispatchSimpleEvent(type, buffer);
    }

    /**
     * Returns true when a frame type is consumed here. Type 90 carries a flag int and a value int,
     * and type 81 carries one code int.
     */
    private boolean handleExtendedMessage(ExtendedMessage.Frame frame) {
        if (frame.type == 90) {
            boolean flag = frame.buffer.getInt() != 0;
            int value = frame.buffer.getInt();
            listener.onFlagAndValue(flag, value);
            return true;
        } else if (frame.type == 81) {
            int code = frame.buffer.getInt();
            listener.onCodeReceived(code);
            return true;
        }
        return false;
    }


    private void readExtendedMessage() throws ProtocolException {
        ExtendedMessage.Frame frame = new ExtendedMessage.Frame();
        ((Buffer) buffer).clear();
        try {
            // The 39-byte header starts with a 0xFF marker, followed by type, subtype, the two
            // header arrays, two lengths, a skipped short and the body size.
            reader.read(buffer.array(), buffer.arrayOffset(), 39);
        } catch (ProtocolException e) {
            throw new ProtocolException("entendedMessage read Header error");
        }
        byte b = buffer.get();
        if (b != (byte)0xFF) {
            throw new ProtocolException("extendedMessage - invalid header..");
        }
        frame.type = buffer.get();
        frame.subtype = buffer.get();
        buffer.get(frame.headerA);
        buffer.get(frame.headerB);
        int length1 = buffer.getInt();
        int length2 = buffer.getInt();
        buffer.getShort();

        frame.size = buffer.getInt();
        // A negative body size is rejected before any allocation.
        if (frame.size < 0) {
            throw new ProtocolException("extendedMessage - invalid length : " + frame.size);
        }

        frame.allocateBody(frame.size);
        try {
            // The body is read directly into the frame's own buffer, so it does not touch the
            // shared scratch buffer.
            reader.read(frame.buffer.array(), buffer.arrayOffset(), frame.size);
        } catch (ProtocolException e) {
            throw new ProtocolException("entendedMessage read Body error");
        }

        // Frames not consumed by handleExtendedMessage are passed whole to onExtendedMessage.
        if (!handleExtendedMessage(frame))
            listener.onExtendedMessage(frame);
    }

    /**
     * Called from handleSetEncodings, so its 20 bytes come from the stream after the full encoding
     * list.
     */
    private void handleDesktopSize() throws  ProtocolException {
        ((Buffer) buffer).clear();
        try {
            reader.read(buffer.array(), buffer.arrayOffset(), 20);
        } catch (ProtocolException e) {
            throw new ProtocolException("setEncodingExendedDesktopSize read error");
        }

        byte ns = buffer.get();
        byte padding1 = buffer.get();
        short padding2 = buffer.getShort();

        // Exactly one screen is accepted. Counts of 0 or more than 1 throw.
        if (ns > 1) {
            throw new ProtocolException("setEncodingExendedDesktopSize - Too many screen : " + ns);
        } else if (ns == 0) {
            throw new ProtocolException("setEncodingExendedDesktopSize : No screen");
        }

        int id = buffer.getInt();
        short x = buffer.getShort();
        short y = buffer.getShort();
        short w = buffer.getShort();
        short h = buffer.getShort();
        int mask = buffer.getInt();

        // The upper 16 bits of the mask become q and the lower 16 become a.
        int q = ((mask & 0xFFFF0000) >> 16);
        int a = (mask & 0x0000FFFF);

        Log.i("UVSProtocolHandler", String.format("request new size : id = %d, x = %d, y = %d, w = %d, h = %d, q = %d, a = %d", id, x, y, w, h, q, a));

        // 3 marks a rejected request, 0 an accepted one
        int layout = 3;
        // The first failing check decides which error is logged, and layout stays 3.
        if (x != 0 || y != 0) {
            Log.e("UVSProtocolHandler", "setEncodingExendedDesktopSize : all offset  must be 0 ");
        } else if (w > screen.getWidth()) {
            Log.e("UVSProtocolHandler", "setEncodingExendedDesktopSize : width error");
        } else if (h > screen.getHeight()) {
            Log.e("UVSProtocolHandler", "setEncodingExendedDesktopSize : height error");
        } else if (((w % 16) == 0) && ((h % 16) == 0)) {
            layout = 0;
        } else {
            Log.e("UVSProtocolHandler", "setEncodingExendedDesktopSize : width of height is not multi. of 16");
        }
        // Passes id, the constant 1, the accept/reject code, w, h, q and a, in that order, to the
        // listener's positional parameters.
        listener.onDesktopSize(id, 1, layout, w, h, q, a);
    }

    private void handleSetEncodings() throws ProtocolException {
        ((Buffer) buffer).clear();
        try {
            reader.read(buffer.array(), buffer.arrayOffset(), 3);
        } catch (ProtocolException e) {
            throw new ProtocolException("setEncodings read error");
        }

        byte padding = buffer.get();
        // The count is a signed short. A count of zero throws before the list is read.
        short noEncodings = buffer.getShort();

        ((Buffer) buffer).clear();

        if (noEncodings == 0) {
            throw new ProtocolException("setEncoding - no encodings information");
        }
        try {
            // All 4 * noEncodings bytes are read up front, so the loop then parses only from the
            // scratch buffer.
            reader.read(buffer.array(), buffer.arrayOffset(), 4 * noEncodings);
        } catch (ProtocolException e) {
            throw new ProtocolException("setEncoding - encodings information read error");
        }

        for (int i = 0; i < noEncodings; i++) {
            int type = buffer.getInt();
            switch (type) {
                case 9:     // do not support
                    break;
                case -308:
                    // handleDesktopSize clears and refills the shared buffer, so the ints still to
                    // be parsed are saved first. With 3 encodings and -308 first, 8 bytes are
                    // saved, put back and flipped so the loop reads them from position 0.
                    byte[] rest = new byte[4 * (noEncodings - i - 1)];
                    buffer.get(rest);
                    try {
                        handleDesktopSize();
                    } catch (ProtocolException e) {
                        throw new ProtocolException("setEncodingExendedDesktopSize - error : " + e.toString());
                    }
                    ((Buffer) buffer).clear();
                    buffer.put(rest);
                    ((Buffer) buffer).flip();
                    break;
                default:
                    // Types from -512 to -412 inclusive are accepted silently. For example, -500
                    // passes, while -411 or 7 throws.
                    if (type > -412 || type < -512) {
                        throw new ProtocolException("setEncodings - unknown encodings : " + type);
                    }
                    break;
            }
        }
    }

    private void handleSetPixelFormat() throws ProtocolException {
        ((Buffer) buffer).clear();
        try {
            // The 19 bytes are read and discarded, so the next type byte is read at the right
            // place.
            reader.read(buffer.array(), buffer.arrayOffset(), 19 );
        } catch (ProtocolException e) {
            throw new ProtocolException("setPixelFormat read error");
        }
    }

}
