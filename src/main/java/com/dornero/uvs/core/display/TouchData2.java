package com.dornero.uvs.core.display;

import android.view.MotionEvent;

import com.dornero.uvs.core.connection.DisplayTarget;

import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * One multi-touch event of the head unit, pooled. Wire form (big endian): byte action
 * (MotionEvent.ACTION_*), byte action index, short pointer count, then per pointer int id, int x,
 * int y.
 */
public class TouchData2 {
    private static final int MAX_POINTERS = 10;
    private static final LinkedList<TouchData2> pool = new LinkedList<TouchData2>();

    private int action;
    private int actionIndex;
    private int count;
    private final int[] ids = new int[MAX_POINTERS];
    private final int[] xs = new int[MAX_POINTERS];
    private final int[] ys = new int[MAX_POINTERS];
    private long downTime;
    private DisplayTarget target;

    public static TouchData2 obtain() {
        synchronized (pool) {
            TouchData2 data = pool.pollFirst();
            return (data != null) ? data : new TouchData2();
        }
    }

    public void recycle() {
        target = null;
        count = 0;
        synchronized (pool) {
            pool.add(this);
        }
    }

    public void readFrom(ByteBuffer buffer) {
        setAction(buffer.get(), buffer.get());
        count = Math.min(buffer.getShort(), MAX_POINTERS);
        for (int i = 0; i < count; i++) {
            ids[i] = buffer.getInt();
            xs[i] = buffer.getInt();
            ys[i] = buffer.getInt();
        }
    }

    /**
     * The action and the index of its pointer; a down starts the touch's time.
     */
    public void setAction(int action, int actionIndex) {
        this.action = action;
        this.actionIndex = actionIndex;
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = android.os.SystemClock.uptimeMillis();
        }
    }

    /**
     * Adds a pointer (ten at most, as the unit's multi-touch points are).
     */
    public void addPoint(int id, int x, int y) {
        ids[count] = id;
        xs[count] = x;
        ys[count] = y;
        count++;
    }

    public int getCount() {
        return count;
    }

    public void setTarget(DisplayTarget target) {
        this.target = target;
    }

    public DisplayTarget getTarget() {
        return target;
    }

    public boolean isUp() {
        return action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
    }

    /**
     * Fills the given pointer arrays (room for every pointer) and builds the event.
     */
    public MotionEvent toMotionEvent(MotionEvent.PointerProperties[] properties, MotionEvent.PointerCoords[] coords, long eventTime) {
        for (int i = 0; i < count; i++) {
            properties[i].clear();
            properties[i].id = ids[i];
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i].clear();
            coords[i].x = xs[i];
            coords[i].y = ys[i];
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        int fullAction = action | (actionIndex << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        return MotionEvent.obtain(downTime == 0 ? eventTime : downTime, eventTime, fullAction, count, properties, coords,
                0, 0, 1f, 1f, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
