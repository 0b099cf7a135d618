package com.dornero.uvs.core.display;

import android.accessibilityservice.GestureDescription;
import android.content.Context;
import android.graphics.Path;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import com.dornero.uvs.core.accessibility.TopActivityAccessibility;
import com.dornero.uvs.core.connection.DisplayTarget;
import com.dornero.uvs.core.display.KeyDispatcher.KeyInterceptor;
import com.dornero.uvs.core.hid.input.HidBuffer;
import com.dornero.uvs.core.hid.input.HidInput;

import java.nio.ByteBuffer;

/**
 * Injects the head unit's input on the phone. With a HID sink, touches become HID reports sent
 * back to the unit (HidInput); otherwise each touch stroke is replayed as an accessibility
 * gesture. Keys pass the KeyInterceptor first.
 */
public class UVSInputManager implements HidDevice, HidInput.HidInputListener {

    public interface HidListener {
        void onHidEvent(DisplayTarget target, HidBuffer hidBuffer);
    }

    private static UVSInputManager instance = null;

    private final FrameTransform transform = new FrameTransform();
    private final HidInput hidInput = new HidInput(this);
    private final MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[10];
    private final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[10];

    private HidListener listener;
    private KeyInterceptor interceptor;
    private boolean hidMode = false;
    private int width = 0;
    private int height = 0;
    private Path stroke;
    private long strokeStart;

    private UVSInputManager() {
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            coords[i] = new MotionEvent.PointerCoords();
        }
    }

    public static synchronized UVSInputManager getInstance() {
        if (instance == null) {
            instance = new UVSInputManager();
        }
        return instance;
    }

    /**
     * Returns true when the phone can take the sink's input: HID touch reports for a HID sink,
     * otherwise gestures through the connected accessibility service.
     */
    public synchronized boolean initialize(Context context, DisplayTarget target, boolean isHid, HidListener listener) {
        this.listener = listener;
        this.hidMode = isHid;
        if (isHid) {
            hidInput.configure(target, 1);
        }
        return isHid || TopActivityAccessibility.isConnected();
    }

    public synchronized void clearListener() {
        listener = null;
    }

    public synchronized void shutdown() {
        hidInput.destroy();
        hidMode = false;
        listener = null;
        stroke = null;
    }

    public synchronized void flush() {
        hidInput.reset();
        stroke = null;
    }

    public synchronized void setDisplay(int width, int height, float scaleX, float scaleY) {
        this.width = width;
        this.height = height;
        transform.configure(width, height, scaleX, scaleY);
    }

    public synchronized void setCallback(KeyInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    /**
     * True for a touch outside the configured display, which is not sent.
     */
    public boolean filterEvent(MotionEvent event) {
        if (width <= 0 || height <= 0) {
            return false;
        }
        return event.getX() < 0 || event.getY() < 0 || event.getX() >= width || event.getY() >= height;
    }

    @Override
    public void onKey(int key, boolean down) {
        int code = KeyMapper.toKeyCode(key);
        KeyInterceptor keyInterceptor = interceptor;
        if (keyInterceptor != null && keyInterceptor.onKey(code, down)) {
            return;
        }
        onReport((short) code, down, 0, 0, 0, false);
    }

    @Override
    public void onReport(short keyCode, boolean down, int metaState, int flags, int source, boolean onScreenButton) {
        hidInput.onReport(keyCode, down, metaState, flags, source, onScreenButton);
    }

    @Override
    public void onMove(int x, int y, int scale) {
        Log.i("UVSInputManager", "no cursor to move");
    }

    @Override
    public void onPointerDown(int action, int touchAction, int touchId, int x, int y) {
        // Touches arrive whole through onTouch.
    }

    @Override
    public void onPointerUp(int index, int id, int x, int y, int pressure) {
        // Touches arrive whole through onTouch.
    }

    @Override
    public void onSync() {
    }

    @Override
    public synchronized void onTouch(TouchData2 touchData) {
        if (hidMode) {
            hidInput.onTouch(touchData);
            return;
        }
        MotionEvent event = touchData.toMotionEvent(properties, coords, SystemClock.uptimeMillis());
        touchData.recycle();
        float x = transform.rotateX((int) event.getX(), (int) event.getY(), 0);
        float y = transform.rotateY((int) event.getX(), (int) event.getY(), 0);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stroke = new Path();
                stroke.moveTo(x, y);
                strokeStart = event.getEventTime();
                break;
            case MotionEvent.ACTION_MOVE:
                if (stroke != null) {
                    stroke.lineTo(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                TopActivityAccessibility service = TopActivityAccessibility.getInstance();
                if (stroke != null && service != null) {
                    stroke.lineTo(x, y);
                    long duration = Math.max(1, event.getEventTime() - strokeStart);
                    service.dispatchGesture(new GestureDescription.Builder()
                            .addStroke(new GestureDescription.StrokeDescription(stroke, 0, duration)).build(), null, null);
                }
                stroke = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                stroke = null;
                break;
        }
        event.recycle();
    }

    @Override
    public void onBuffer(ByteBuffer buffer) {
        hidInput.onBuffer(buffer);
    }

    @Override
    public boolean isSupported() {
        return hidMode;
    }

    @Override
    public void onBufferQueued(DisplayTarget target, HidBuffer hidBuffer) {
        HidListener l = listener;
        if (l != null) {
            l.onHidEvent(target, hidBuffer);
        }
    }

    @Override
    public void onBufferSent(DisplayTarget target, HidBuffer hidBuffer) {
        onBufferQueued(target, hidBuffer);
    }

    @Override
    public void onStateChanged(int state) {
        Log.i("UVSInputManager", "HID state " + state);
    }
}
