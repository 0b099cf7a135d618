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
 * gesture. The unit's pointer events and multi-touch points become such touches too. Keys pass the
 * KeyInterceptor first.
 */
public class UVSInputManager implements HidDevice, HidInput.HidInputListener {

    public interface HidListener {
        void onHidEvent(DisplayTarget target, HidBuffer hidBuffer);
    }

    private static UVSInputManager instance = null;

    /** The motion actions that the unit's action ids stand for, in the order the unit sends them. */
    private static final int[] ACTIONS = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP };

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
    private DisplayTarget target;
    private int[] unitActions = ACTIONS;
    private TouchData2 points;
    private int pointsAction;
    private int pointsActionIndex;
    private boolean buttonDown;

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
        this.target = target;
        unitActions = ACTIONS;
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
        return isOutside(event.getX(), event.getY());
    }

    private boolean isOutside(float x, float y) {
        if (width <= 0 || height <= 0) {
            return false;
        }
        return x < 0 || y < 0 || x >= width || y >= height;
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

    /**
     * The unit's pointer event: a button pressed starts a one-finger touch, moves continue it and
     * the release ends it. Moves with no button pressed are dropped.
     */
    @Override
    public synchronized void onMove(int x, int y, int buttonMask) {
        boolean pressed = buttonMask != 0;
        if (!pressed && !buttonDown) {
            return;
        }
        TouchData2 touch = TouchData2.obtain();
        touch.addPoint(0, x, y);
        touch.setAction(!pressed ? MotionEvent.ACTION_UP : buttonDown ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_DOWN, 0);
        buttonDown = pressed;
        touch.setTarget(target);
        onTouch(touch);
    }

    /**
     * The ids the unit gives its touch actions (down, up, cancel, pointer down, pointer up), which
     * its multi-touch points carry.
     */
    @Override
    public synchronized void onPointerDown(int downId, int upId, int cancelId, int pointerDownId, int pointerUpId) {
        unitActions = new int[] { downId, upId, cancelId, pointerDownId, pointerUpId };
    }

    /**
     * One multi-touch point, gathered until onSync. A point outside the display is dropped; the
     * first point whose action is one of the unit's action ids gives the touch its action, the
     * others move.
     */
    @Override
    public synchronized void onPointerUp(int index, int action, int x, int y, int pointerId) {
        if (isOutside(x, y)) {
            return;
        }
        if (points == null) {
            points = TouchData2.obtain();
            pointsAction = MotionEvent.ACTION_MOVE;
            pointsActionIndex = 0;
        }
        for (int i = 0; i < unitActions.length && pointsAction == MotionEvent.ACTION_MOVE; i++) {
            if (unitActions[i] == action) {
                pointsAction = ACTIONS[i];
                pointsActionIndex = points.getCount();
            }
        }
        points.addPoint(pointerId, x, y);
    }

    /**
     * The end of the unit's multi-touch points: they go on as one touch.
     */
    @Override
    public synchronized void onSync() {
        TouchData2 touch = points;
        points = null;
        if (touch != null) {
            touch.setAction(pointsAction, pointsActionIndex);
            touch.setTarget(target);
            onTouch(touch);
        }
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
