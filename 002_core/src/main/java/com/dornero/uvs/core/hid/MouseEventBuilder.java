/*
 * Builds 5-byte relative mouse reports: one byte of button bits, with bit 0 as button 1, then
 * 16-bit little-endian X and Y movement, matching the descriptor. buildReport follows the pointer
 * that went down, clamps its position to the frame size and converts it into movement from the
 * last position. buildReleaseReport instead sends the most negative movement the descriptor
 * allows, with no button held. Setting state to 0 in the constructor makes the builder ready as
 * soon as it is created.
 */
package com.dornero.uvs.core.hid;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;

import com.dornero.uvs.core.SystemFactory;

public class MouseEventBuilder extends HidEventBuilder {
    private static final String TAG = MouseEventBuilder.class.getSimpleName();
    /**
     * After the first fill this points at blankReport, so every returned report is the same array,
     * overwritten by the next build.
     */
    private byte[] report = null;
    /**
     * Pointer id of the tracked pointer; -1 means none is tracked.
     */
    private int trackingId = -1;
    private Point lastPosition = new Point(0, 0);
    private byte[] reportDescriptor = new byte[] {
        (byte)0x05, (byte)0x01, // USAGE_PAGE (Generic Desktop)
        (byte)0x09, (byte)0x02,       // USAGE (Mouse)

        (byte)0xa1, (byte)0x01,       // COLLECTION (Application)
        (byte)0x09, (byte)0x01,       //   USAGE (Pointer)
        (byte)0xa1, (byte)0x00,       //   COLLECTION (Physical)

        (byte)0x05, (byte)0x09,       //     USAGE_PAGE (Button)
        (byte)0x19, (byte)0x01,       //     USAGE_MINIMUM (Button 1)
        (byte)0x29, (byte)0x05,       //     USAGE_MAXIMUM (Button 5)
        (byte)0x15, (byte)0x00,       //     LOGICAL_MINIMUM (0)
        (byte)0x25, (byte)0x01,       //     LOGICAL_MAXIMUM (1)
        (byte)0x75, (byte)0x01,       //     REPORT_SIZE (1)
        (byte)0x95, (byte)0x05,       //     REPORT_COUNT (5)
        (byte)0x81, (byte)0x02,       //     INPUT (Data,Var,Abs,No Wrap,Linear,Preferred State,No Null Position)
        (byte)0x75, (byte)0x03,       //     REPORT_SIZE (3)
        (byte)0x95, (byte)0x01,       //     REPORT_COUNT (1)
        (byte)0x81, (byte)0x01,       //     INPUT (Cnst,Ary,Abs)

        (byte)0x05, (byte)0x01,       //     USAGE_PAGE (Generic Desktop Ctrls)
        (byte)0x09, (byte)0x30,       //     USAGE (X)
        (byte)0x09, (byte)0x31,       //     USAGE (Y)
        (byte)0x16, (byte)0x01, (byte)0x80,  //     LOGICAL_MINIMUM (0x8001)
        (byte)0x26, (byte)0xff, (byte)0x7f,  //     LOGICAL_MAXIMUM (0x7fff)
        (byte)0x75, (byte)0x10,              //     REPORT_SIZE (16)
        (byte)0x95, (byte)0x02,              //     REPORT_COUNT (2)
        (byte)0x81, (byte)0x06,              //     INPUT (Data,Var,Rel)

        (byte)0xc0,                                   //   END_COLLECTION
        (byte)0xc0,                                         // END_COLLECTION
    };

    private byte[] blankReport = new byte[] {
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte) 0x00
    };


    MouseEventBuilder() {
        state = 0;
        setDescriptor(reportDescriptor);

        setPressed(false);
    }

    /**
     * Down and move set button 1; up, cancel and pointer-up clear it. For any other action only
     * byte 0 is cleared, and bytes 1 to 4 keep their previous values.
     */
    private void fillReport(int dx, int dy, int action) {
        report = blankReport;
        report[0] = (byte) 0x00;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                report[0] = (byte) (0x1 | 0x0);
                // Each axis is stored low byte first: dx = -10 gives 0xF6 then 0xFF.
                report[1] = (byte) (dx & 0xff);
                report[2] = (byte) ((dx >> 8) & 0xff);
                report[3] = (byte) (dy & 0xff);
                report[4] = (byte) ((dy >> 8) & 0xff);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                report[0] = (byte) (0x0);
                report[1] = (byte) (dx & 0xff);
                report[2] = (byte) ((dx >> 8) & 0xff);
                report[3] = (byte) (dy & 0xff);
                report[4] = (byte) ((dy >> 8) & 0xff);
        }
    }


    public byte[] buildReportAt(int dx, int dy, int action) {
        fillReport(dx, dy, action);
        return report;
    }

    @Override
    public byte[] buildReport(MotionEvent event) {
        if (MotionEvent.ACTION_DOWN == event.getActionMasked()) {
            trackingId = event.getPointerId(event.getActionIndex());
        }

        int idx = -1;
        for (int i = 0 ; i < event.getPointerCount() ; i++) {
            if (event.getPointerId(i) == trackingId) {
                idx = i;
                break;
            }
        }

        byte[] report = null;
        // For ACTION_MOVE the action index is 0, so a move builds a report only when the tracked
        // pointer is at index 0.
        if (event.getPointerId(event.getActionIndex()) == trackingId && idx >= 0) {
            int dx = 0;
            int dy = 0;
            Point frame = SystemFactory.getInstance().getFrameSize();
            Point p = clampToRect((int) event.getX(idx), (int) event.getY(idx), new Rect(0, 0, frame.x, frame.y));
            Point lastP = clampToRect(lastPosition.x, lastPosition.y, new Rect(0, 0, frame.x, frame.y));

            Log.i(TAG, String.format("buildHidEvent! (%d,%d) / (%d,%d)", frame.x, frame.y, (int)event.getX(idx), (int)event.getY(idx)));

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A down reports the clamped absolute position as the movement, so a touch at
                    // (300,500) moves by (300,500).
                    dx = p.x;
                    dy = p.y;
                    lastPosition.set(p.x, p.y);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    lastPosition.set(0, 0);
                    trackingId = -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A move is the change between clamped positions: last (100,200) and now
                    // (130,190) give dx 30, dy -10.
                    dx = p.x - lastP.x;
                    dy = p.y - lastP.y;
                    lastPosition.set(p.x, p.y);
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    break;
            }

            // The raw action is passed rather than the masked one, and up and pointer-up leave dx
            // and dy at 0.
            report = buildReportAt(dx, dy, event.getAction());
        }

        return report;
    }

    @Override
    public byte[] buildReleaseReport() {
        // Short.MIN_VALUE + 1 is -32767, encoded as 0x01, 0x80 on both axes, which is the
        // descriptor's LOGICAL_MINIMUM; no button is set.
        return buildReportAt(Short.MIN_VALUE + 1, Short.MIN_VALUE + 1, MotionEvent.ACTION_CANCEL);
    }


    /**
     * The bounds are inclusive, so x is limited to 0..right and y to 0..bottom, the frame width
     * and height here.
     */
    private Point clampToRect(int x, int y, Rect clamp) {
        int clampedX = x;
        int clampedY = y;

        if (x < clamp.left) {
            clampedX = clamp.left;
        }

        if (y < clamp.top) {
            clampedY = clamp.top;
        }

        if (clampedX > clamp.right) {
            clampedX = clamp.right;
        }

        if (clampedY > clamp.bottom) {
            clampedY = clamp.bottom;
        }

        return new Point(clampedX, clampedY);
    }

}
