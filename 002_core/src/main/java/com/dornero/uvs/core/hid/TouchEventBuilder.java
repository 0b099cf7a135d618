/*
 * Builds 7-byte absolute single-contact touch reports: report id 1, a tip-switch byte, contact
 * identifier 0, then X and Y as 16-bit little-endian values in 0..9999. buildReport scales the
 * event's coordinates, read without a pointer index, by the frame size and rotates them by the
 * system rotation offset. buildReleaseReport returns null, so touch mode sends no release packet.
 * delay is set to 0 instead of the base default.
 */
package com.dornero.uvs.core.hid;

import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;

import com.dornero.uvs.core.SystemFactory;

public class TouchEventBuilder extends HidEventBuilder {
    private final String tag = TouchEventBuilder.class.getSimpleName();
    private byte[] cachedReport = null;
    public static final byte[] TOUCH_DESCRIPTOR = new byte[] {
        (byte)0x05, (byte)0x0d,                    // USAGE_PAGE (Digitizers)
        (byte)0x09, (byte)0x04,                    // USAGE (Touch Screen)
        (byte)0xa1, (byte)0x01,                    // COLLECTION (Application)
        (byte)0x85, (byte)0x01,                    //   REPORT_ID (1)
        (byte)0x09, (byte)0x22,                    //   USAGE (Finger)
        (byte)0xa1, (byte)0x02,                    //   COLLECTION (Logical)
        (byte)0x09, (byte)0x42,                    //     USAGE (Tip Switch)
        (byte)0x15, (byte)0x00,                    //     LOGICAL_MINIMUM (0)
        (byte)0x25, (byte)0x01,                    //     LOGICAL_MAXIMUM (1)
        (byte)0x75, (byte)0x01,                    //     REPORT_SIZE (1)
        (byte)0x95, (byte)0x01,                    //     REPORT_COUNT (1)
        (byte)0x81, (byte)0x02,                    //     INPUT (Data,Var,Abs)
        (byte)0x95, (byte)0x07,                    //     REPORT_COUNT (7)
        (byte)0x81, (byte)0x03,                    //     INPUT (Cnst,Var,Abs)
        (byte)0x75, (byte)0x08,                    //     REPORT_SIZE (8)
        (byte)0x09, (byte)0x51,                    //     USAGE (Contact Identifier)
        (byte)0x95, (byte)0x01,                    //     REPORT_COUNT (1)
        (byte)0x81, (byte)0x02,                    //     INPUT (Data,Var,Abs)
        (byte)0x05, (byte)0x01,                    //     USAGE_PAGE (Generic Desktop)
        (byte)0x16, (byte)0x00, (byte)0x00,        //     LOGICAL_MINIMUM (0)
        (byte)0x26, (byte)0x10, (byte)0x27,        //     LOGICAL_MAXIMUM (10000)
        (byte)0x36, (byte)0x00, (byte)0x00,        //     PHYSICAL_MINIMUM (0)
        (byte)0x46, (byte)0x10, (byte)0x27,        //     PHYSICAL_MAXIMUM (10000)
        (byte)0x75, (byte)0x10,                    //     REPORT_SIZE (16)
        (byte)0x09, (byte)0x30,                    //     USAGE (X)
        (byte)0x95, (byte)0x01,                    //     REPORT_COUNT (1)
        (byte)0x81, (byte)0x02,                    //     INPUT (Data,Var,Abs)
        (byte)0x36, (byte)0x00, (byte)0x00,        //     PHYSICAL_MINIMUM (0)
        (byte)0x46, (byte)0x10, (byte)0x27,        //     PHYSICAL_MAXIMUM (10000)
        (byte)0x16, (byte)0x00, (byte)0x00,        //     LOGICAL_MINIMUM (0)
        (byte)0x26, (byte)0x10, (byte)0x27,        //     LOGICAL_MAXIMUM (10000)
        (byte)0x09, (byte)0x31,                    //     USAGE (Y)
        (byte)0x81, (byte)0x02,                    //     INPUT (Data,Var,Abs)
        (byte)0xc0,                                //   END_COLLECTION
        (byte)0xc0                                 // END_COLLECTION
    };


    TouchEventBuilder() {
        state = 0;
        // report 맨 앞에 REPORT ID 가 들어가는 것 꼭 기억할 것.
        // 중요하다.
        setDescriptor(TOUCH_DESCRIPTOR);
        setPressed(false);
        delay = 0;
    }

    @Override
    public byte[] buildReport(MotionEvent event) {
        Point frame = SystemFactory.getInstance().getFrameSize();

        // Byte 0 is the id declared by REPORT_ID (1), followed by the byte that holds the tip
        // switch and its seven padding bits.
        byte[] report = new byte[7];
        report[0] = (byte)1;

        int x = 0, y = 0;
        Log.i(tag, "buildHidEvent! rotation=" + SystemFactory.getInstance().getRotationOffset());

        // With rotation 0, frame.x 1080 and x 540 give 5000, sent as 0x88, 0x13. At 90 and 270 the
        // axes are swapped, so the event's Y drives the report's X. Any other offset leaves both
        // values at 0.
        switch (SystemFactory.getInstance().getRotationOffset()) {
        case 0:
            x = ((int) (event.getX() * 10000f / frame.x));
            y = ((int) (event.getY() * 10000f / frame.y));
            break;
        case 180:
            x = ((int) ((frame.x - event.getX()) * 10000f / frame.x));
            y = ((int) ((frame.y - event.getY()) * 10000f / frame.y));
            break;
        case 90:
            x = ((int) ((frame.y - event.getY()) * 10000f / frame.y));
            y = ((int) (event.getX() * 10000f / frame.x));
            break;
        case 270:
            x = ((int) (event.getY() * 10000f / frame.y));
            y = ((int) ((frame.x - event.getX()) * 10000f / frame.x));
            break;
        }

        // Clamps to 0..9999: a touch exactly at frame.x scales to 10000 and is stored as 9999.
        if (x < 0) {
            x = 0;
        }

        if (y < 0) {
            y = 0;
        }

        if (x >= 10000 ) {
            x = 10000 - 1;
        }

        if (y >= 10000) {
            y = 10000 - 1;
        }

        // Tip switch is off for UP, POINTER_UP and CANCEL; every other action
        // reports contact.
        if (event.getAction() == MotionEvent.ACTION_UP ||
                event.getAction() == MotionEvent.ACTION_POINTER_UP ||
                event.getAction() == MotionEvent.ACTION_CANCEL) {
            report[1] = (byte)0;
        } else {
            report[1] = (byte)1;
        }

        // Contact identifier, always 0, since only one contact is ever reported.
        report[2] = (byte)0;

        // X and Y are stored low byte first, matching the 16-bit fields in the descriptor.
        report[3] = (byte)(x & 0xff);
        report[4] = (byte)((x >> 8) & 0xff);

        report[5] = (byte)(y & 0xff);
        report[6] = (byte)((y >> 8) & 0xff);
        Log.i(tag, String.format("`makeHidEvent! (%d, %d)(%d) (%f,%f) -> (%d,%d)", frame.x, frame.y, SystemFactory.getInstance().getRotationOffset(),
                event.getX(), event.getY(), x, y));

        return report;
    }


    @Override
    public byte[] buildReleaseReport() {
        // Returning null makes returnToOrigin skip sending and only log.
        return null;
    }
}
