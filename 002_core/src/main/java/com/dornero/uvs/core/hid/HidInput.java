/*
 * Turns touch frames into HID report packets for one connection and tracks the acknowledgements
 * that come back. setup selects the mouse or touch builder by hidType and sends its descriptor
 * under a new sequence number. handleMessage matches an ack against that number to set the
 * builder's pressed flag, and reports go out only while that flag is set. In mouse mode, frames
 * pass through a worker thread that drops stale frames and paces sends; in touch mode,
 * onTouchEvent sends on the caller's thread. Packets reach the listener in pooled HidBuffer
 * instances, and destroy stops the worker and clears the builder selection.
 */
package com.dornero.uvs.core.hid;

import android.annotation.TargetApi;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dornero.uvs.core.accessibility.TopActivityAccessibility;
import com.dornero.uvs.core.input.InputHandler;
import com.dornero.uvs.core.input.TouchFrame;
import com.dornero.uvs.core.input.UVSInputManager;
import com.dornero.uvs.core.protocol.Connection;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

@TargetApi(14)
public class HidInput implements InputHandler {
    /**
     * Each HidBuffer handed to these callbacks is already flipped, so it reads from position 0 up
     * to the packet length; onStatus receives every ack value, whether or not its id matched.
     */
    public static interface HidListener {
        void onDescriptorReady(Connection connection, HidBuffer descriptor);
        void onReportReady(Connection connection, HidBuffer report);
        void onStatus(int state);
    }

    private boolean mouseMode = false;

    /**
     * Ten reusable pointer slots are passed to TouchFrame.toMotionEvent for every conversion
     * instead of allocating new ones per event.
     */
    private MotionEvent.PointerProperties[] pointerProperties = null;
    private MotionEvent.PointerCoords[] pointerCoords = null;

    /**
     * A single counter numbers descriptor and report packets alike, so no two packets from this
     * instance share an id.
     */
    private AtomicLong sequence = new AtomicLong(0);

    private HidListener listener;
    Connection connection = null;
    HidEventBuilder eventBuilder = null;
    MouseEventBuilder mouseBuilder = null;
    TouchEventBuilder touchBuilder = null;
    /** 키이벤트 관련 */
    long lastDownTime = 0;
    /**
     * Non-null only between a mouse-mode setup and destroy.
     */
    TouchProcessor thread = null;

    public HidInput(HidListener listener) {
        this.listener = listener;

        initPointers();
    }

    private void initPointers() {
        if (pointerProperties == null) {
            pointerProperties = new MotionEvent.PointerProperties[10];
            pointerCoords = new MotionEvent.PointerCoords[10];
            for (int i = 0 ; i < 10 ; i++) {
                pointerProperties[i] = new MotionEvent.PointerProperties();
                pointerCoords[i] = new MotionEvent.PointerCoords();
            }
        }
    }

    class TouchProcessor extends Thread
    {
        private boolean stopped = false;
        /**
         * Capacity is 30. enqueue uses offer, which returns false and drops the frame rather than
         * blocking when the queue is full.
         */
        private BlockingQueue<TouchFrame> queue = new LinkedBlockingQueue<>(30);

        void clearQueue() {
            queue.clear();
        }

        boolean enqueue(TouchFrame frame) {
            return queue.offer(frame);
        }

        void requestStop() {
            stopped = true;
            interrupt();
        }

        @Override
        public void run()
        {
            Log.i("HIDInput", "TouchDataProcThread +++");
            long lastTime = System.currentTimeMillis();
            long current;
            long delta;
            try {
                // take blocks until a frame arrives; the interrupt from requestStop wakes it with
                // InterruptedException, which ends the loop.
                for (;;) {
                    if (interrupted()) {
                        break;
                    }
                    if (stopped) {
                        Log.i("HIDInput", "isStop is ture.");
                        break;
                    }

                    TouchFrame frame = queue.take();

                    if (null != frame) {
                        delta = System.currentTimeMillis() - lastTime;
                        // Intermediate frames are dropped while newer ones are queued, up frames are always sent
                        if ((queue.size() != 0) && (!frame.isUp())) {
                            frame.recycle();
                            continue;
                        }
                        // Spaces sends at least mouseBuilder.delay ms apart: with the default 41,
                        // a frame taken 10 ms after the previous send waits 31 ms.
                        if (delta < mouseBuilder.delay) {
                            long waitTime = mouseBuilder.delay - delta;
                            try {
                                sleep(waitTime);
                            } catch (Exception e) {
                            }
                        }
                        sendTouchEvent(frame);
                        lastTime = System.currentTimeMillis();

                        // After an up frame, the builder's release report is also sent, about one
                        // millisecond later.
                        if (frame.isUp()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            returnToOrigin();
                        }
                        frame.recycle();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.i("HIDInput", "TouchDataProcThread ---");
        }
    }

    public void setCallback(InputHandler.KeyFilter filter) {
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    public void setup(Connection connection, int hidType) {
        this.connection = connection;

        // Each builder is created once and kept across setup and destroy, so its pressed flag and
        // other state carry over to the next setup.
        if (mouseBuilder == null)
            mouseBuilder = new MouseEventBuilder();
        if (touchBuilder == null)
            touchBuilder = new TouchEventBuilder();

        Log.i("HIDInput", "HID Type : " + hidType);
        // Any other hidType leaves eventBuilder and mouseMode as the previous setup left them.
        switch (hidType) {
            case 0:
                Log.i("HIDInput", "HID Mouse is selected.");
                eventBuilder = mouseBuilder;
                mouseMode = true;
                break;
            case 1:
                Log.i("HIDInput", "HID Touch is selected.");
                eventBuilder = touchBuilder;
                mouseMode = false;
                break;
            default:
                break;
        }

        sendDescriptor(connection);

        // The worker runs only in mouse mode and is started at most once until destroy clears it.
        if (mouseMode) {
            if (thread == null) {
                thread = new TouchProcessor();
                thread.start();
            }
        }
    }

    private void sendDescriptor(Connection connection) {
        HidBuffer hb = HidBuffer.obtain();
        ByteBuffer buffer = hb.getBuffer();

        long seq = sequence.getAndIncrement();

        // Layout: int 0, long sequence, int 0, device id, max range, delay, byte 0, int descriptor
        // length, descriptor bytes. flip() leaves position 0 and limit at the end of what was
        // written.
        buffer.putInt(0);
        buffer.putLong(seq);
        // Recording the sequence lets handleAck recognise the ack for this descriptor.
        eventBuilder.setPendingId(seq);

        buffer.putInt(0);
        buffer.putInt(eventBuilder.getDeviceId());
        buffer.putInt(eventBuilder.getMaxRange());
        buffer.putInt(eventBuilder.getDelay());

        buffer.put((byte) 0);
        buffer.putInt(eventBuilder.getDescriptorLength());
        buffer.put(eventBuilder.getDescriptor());
        buffer.flip();

        listener.onDescriptorReady(connection, hb);
    }

    private void handleAck(long id, int value) {
        if (eventBuilder != null) {
            // Acks with any other id leave pressed unchanged; for a matching id, value 0 enables
            // sending and any other value disables it.
            if (eventBuilder.getPendingId() == id) {
                if (value == 0) {
                    eventBuilder.setPressed(true);
                } else {
                    eventBuilder.setPressed(false);
                }
            }
        }

        listener.onStatus(value);
    }

    private void handleAbsolute(long id, long value) {
        // Leaving NOP
    }

    private void handleRelative(long id, long value) {
        // Leaving NOP
    }

    public void handleMessage(ByteBuffer buffer) {
        // The message is read as int type, int subtype, long id and int value, 20 bytes from the
        // buffer's position; only type 2 is accepted.
        int type = buffer.getInt();
        int subtype = buffer.getInt();
        long id = buffer.getLong();

        int value = buffer.getInt();
        if (type != 2)
            throw new IllegalArgumentException("Invaid type : " + type);
        switch (subtype) {
            case 0:
                handleAck(id, value);
                break;
            case 1:
                handleAbsolute(id, value);
                break;
            case 2:
                handleRelative(id, value);
                break;
            default:
                break;
        }
    }

    public void moveCursor(int cx, int cy, float scrWPer, float scrHPer) {
        // not-support
    }

    public void resetState() {
    }

    public void destroy() {
        // requestStop sets the flag and interrupts the thread; join then waits until run returns,
        // and clearQueue discards any frames still queued.
        if (thread != null) {
            thread.requestStop();
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            thread.clearQueue();
            thread = null;
        }

        // Only the selection is cleared; mouseMode, connection and both builders stay as they
        // were.
        eventBuilder = null;
        Log.i("HIDInput", "destroy ---");
    }

    /**
     * HID Input 의 Interface
     */

    @Override
    public void onKey(int key, boolean pressed) {
        throw new UnsupportedOperationException("Unsupported operation");
    }

    @Override
    public void onKeyData(short keyCode, boolean isPressed, int metaState, int flags, int eventDevId, boolean hasContent) {
        // Only the back key is handled; every other key code is ignored.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
                KeyEvent kEvent;
                // The press time is stored so the matching release can carry the same down time.
                if (isPressed)
                    lastDownTime = System.currentTimeMillis();

                // eventDevId only chooses this branch; it is not placed in the built event.
                if ((metaState != 0) || (flags != 0) || (eventDevId != 0)) {
                    kEvent = new KeyEvent(lastDownTime, System.currentTimeMillis(), isPressed?
                        KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keyCode, 0, metaState);
                    if (flags != 0)
                        kEvent = KeyEvent.changeFlags(kEvent, flags);
                } else {
                    kEvent = new KeyEvent(isPressed?
                        KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keyCode);
                }

                TopActivityAccessibility.handleKeyEvent(kEvent);
        }
    }

    @Override
    public void onTouch(int type, int x, int y) {
        throw new UnsupportedOperationException("Unsupported operation");
    }

    @Override
    public void onMultiTouch(int id, int type, int x, int y, int speed) {
        throw new UnsupportedOperationException("Unsupported operation");
    }

    @Override
    public void endMultiTouch() {
        throw new UnsupportedOperationException("Unsupported operation");
    }

    @Override
    public void onSwipe(int idx, int action, int direction, int pressure, int touchRadius) {
        throw new UnsupportedOperationException("Unsupported operation");
    }

    /**
     * 터치이벤트 처리
     */
    void sendTouchEvent(TouchFrame frame) {
        Connection connection = frame.getTarget();
        // Nothing is sent until an ack with value 0 has set pressed for the current descriptor.
        if (eventBuilder.isPressed() == false)
            return;

        long now = SystemClock.uptimeMillis();
        MotionEvent event = frame.toMotionEvent(pointerProperties, pointerCoords, now);
        // When the input manager consumes the event, no report is built; the event is recycled in
        // both cases.
        if (false == UVSInputManager.getInstance().handleMotion(event)) {
            byte[] report = eventBuilder.buildReport(event);
            if (null != report && report.length > 0) {
                HidBuffer hb = HidBuffer.obtain();
                ByteBuffer buffer = hb.getBuffer();

                // Report packet layout: int 1, long sequence, device id, max range, report length,
                // then the report bytes; flip sets the limit to the packet length.
                buffer.putInt(1);
                buffer.putLong(sequence.getAndIncrement());
                buffer.putInt(eventBuilder.getDeviceId());
                buffer.putInt(eventBuilder.getMaxRange());
                buffer.putInt(report.length);

                buffer.put(report);
                buffer.flip();

                listener.onReportReady(connection, hb);
            } else {
                Log.e("HIDInput", "Cannot build a event.");
            }
        }
        event.recycle();
    }

    void returnToOrigin() {
        if (false == eventBuilder.isPressed())
            return;

        // The touch builder returns null here, so in touch mode this path only logs.
        byte[] report = eventBuilder.buildReleaseReport();
        if (null != report && report.length > 0) {
            HidBuffer hb = HidBuffer.obtain();
            ByteBuffer buffer = hb.getBuffer();
            // Uses the connection stored by setup, not the frame's target as sendTouchEvent does.
            Connection connection = this.connection;

            buffer.putInt(1);
            buffer.putLong(sequence.getAndIncrement());
            buffer.putInt(eventBuilder.getDeviceId());
            buffer.putInt(eventBuilder.getMaxRange());
            buffer.putInt(report.length);
            buffer.put(report);

            buffer.flip();

            listener.onReportReady(connection, hb);
        } else {
            Log.e("HIDInput", "Cannot build a event or not needed to move to origin.");
        }
    }

    @Override
    public void onTouchEvent(TouchFrame frame) {
        // In mouse mode the worker takes over the frame and recycles it after sending; in touch
        // mode the frame is sent and recycled on the caller's thread.
        if (mouseMode) {
            if (null != thread)
                thread.enqueue(frame);
        } else {
            sendTouchEvent(frame);
            // The null check covers calls that arrive after destroy has cleared the builder.
            if (null != eventBuilder && eventBuilder.isReady()) {
                if (frame.isUp()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    returnToOrigin();
                }
            }
            frame.recycle();
        }
    }

    @Override
    public void onBuffer(ByteBuffer data) {
        handleMessage(data);
    }
}
