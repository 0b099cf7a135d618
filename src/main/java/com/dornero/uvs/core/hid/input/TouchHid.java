package com.dornero.uvs.core.hid.input;

import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;

import com.dornero.uvs.core.SystemFactory;

/**
 * Absolute single-contact touch. Report ID 1 and coordinates scaled to 0..9999 on each axis.
 */
public class TouchHid extends HidEventBuilder {

	public static final byte DESCRIPTOR[] = { (byte) 0x05, (byte) 0x0d, // USAGE_PAGE
																		// (Digitizers)
			(byte) 0x09, (byte) 0x04, // USAGE (Touch Screen)
			(byte) 0xa1, (byte) 0x01, // COLLECTION (Application)
			(byte) 0x85, (byte) 0x01, // REPORT_ID (1)
			(byte) 0x09, (byte) 0x22, // USAGE (Finger)
			(byte) 0xa1, (byte) 0x02, // COLLECTION (Logical)
			(byte) 0x09, (byte) 0x42, // USAGE (Tip Switch)
			(byte) 0x15, (byte) 0x00, // LOGICAL_MINIMUM (0)
			(byte) 0x25, (byte) 0x01, // LOGICAL_MAXIMUM (1)
			(byte) 0x75, (byte) 0x01, // REPORT_SIZE (1)
			(byte) 0x95, (byte) 0x01, // REPORT_COUNT (1)
			(byte) 0x81, (byte) 0x02, // INPUT (Data,Var,Abs)
			(byte) 0x95, (byte) 0x07, // REPORT_COUNT (7)
			(byte) 0x81, (byte) 0x03, // INPUT (Cnst,Var,Abs)
			(byte) 0x75, (byte) 0x08, // REPORT_SIZE (8)
			(byte) 0x09, (byte) 0x51, // USAGE (Contact Identifier)
			(byte) 0x95, (byte) 0x01, // REPORT_COUNT (1)
			(byte) 0x81, (byte) 0x02, // INPUT (Data,Var,Abs)
			(byte) 0x05, (byte) 0x01, // USAGE_PAGE (Generic Desktop)
			(byte) 0x16, (byte) 0x00, (byte) 0x00, // LOGICAL_MINIMUM (0)
			(byte) 0x26, (byte) 0x10, (byte) 0x27, // LOGICAL_MAXIMUM
													// (10000)
			(byte) 0x36, (byte) 0x00, (byte) 0x00, // PHYSICAL_MINIMUM (0)
			(byte) 0x46, (byte) 0x10, (byte) 0x27, // PHYSICAL_MAXIMUM (10000)
			(byte) 0x75, (byte) 0x10, // REPORT_SIZE (16)
			(byte) 0x09, (byte) 0x30, // USAGE (X)
			(byte) 0x95, (byte) 0x01, // REPORT_COUNT (1)
			(byte) 0x81, (byte) 0x02, // INPUT (Data,Var,Abs)
			(byte) 0x36, (byte) 0x00, (byte) 0x00, // PHYSICAL_MINIMUM (0)
			(byte) 0x46, (byte) 0x10, (byte) 0x27, // PHYSICAL_MAXIMUM (10000)
			(byte) 0x16, (byte) 0x00, (byte) 0x00, // LOGICAL_MINIMUM (0)
			(byte) 0x26, (byte) 0x10, (byte) 0x27, // LOGICAL_MAXIMUM
													// (10000)
			(byte) 0x09, (byte) 0x31, // USAGE (Y)
			(byte) 0x81, (byte) 0x02, // INPUT (Data,Var,Abs)
			(byte) 0xc0, (byte) 0xc0 // END_COLLECTION (Logical), END_COLLECTION (Application)
	};
	
	private byte reportBuffer[] = null;
	
	private final String		tag	= TouchHid.class.getSimpleName();
	
	TouchHid() {
		state = 0;
		setReport(DESCRIPTOR);
		setEnabled(false);
		
		// No pacing delay is needed for touch.
		delayMs = 0;
	}
	
	@Override
	public byte[] buildEvent(MotionEvent event) {
		// Output Report (7byte)
		// Byte 0 : Report ID (고정 0x01)
		// Byte 1 : Flag field (bit 0:Touch)
		// Byte 2 : ID (고정 0x00)
		// Byte 3~4 : X-axis 
		// Byte 5~6 : Y-axis
		// 좌표 유의사항: X, Y 좌표는 각각 0~9999 까지의 범위를 가짐  

		Point point = SystemFactory.getInstance().getViewportSize();

		// A new array is made on every call, so a returned report is not overwritten later.
		byte report[] = new byte[7];

		report[0] = 0x01;

		int x = 0;
		int y = 0;

		Log.i(tag,
				"buildHidEvent! rotation="
						+ SystemFactory.getInstance().getRotationOffset());
		switch(SystemFactory.getInstance().getRotationOffset()){
			case 0 :
				// Example: a 1080-wide viewport with x = 540 gives 5000.
				x = (int) (event.getX() * 10000 / point.x);
				y = (int) (event.getY() * 10000 / point.y);
				break;
			case 90 :
				// Example: a 1920-tall viewport with y = 480 gives x = (1920 - 480) * 10000 / 1920
				// = 7500.
				x = (int) ((point.y - event.getY()) * 10000 / point.y);
				y = (int) (event.getX() * 10000 / point.x);
				break;
			case 180 :
				// Mirrored on both axes, as the display is turned half round.
				x = (int) ((point.x - event.getX()) * 10000 / point.x);
				y = (int) ((point.y - event.getY()) * 10000 / point.y);
				break;
			case 270 :
				x = (int) (event.getY() * 10000 / point.y);
				y = (int) ((point.x - event.getX()) * 10000 / point.x);
				break;
		}
		// Rotations other than 0, 90, 180 and 270 leave both values at 0. All results are held to
		// 0..9999.
		if (x < 0)
			x = 0;
		if (y < 0)
			y = 0;
		if (x >= 10000)
			x = 10000 - 1;
		if (y >= 10000)
			y = 10000 - 1;

		// The tip switch is cleared for an unmasked up or pointer-up action and for a cancel; every
		// other action reports contact.
		if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_POINTER_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			report[1] = 0x00;
		} else {
			report[1] = 0x01;
		}
		report[2] = 0x00;
		// Little-endian, e.g. 5000 = 0x1388 gives 0x88, 0x13.
		report[3] = (byte) (x & 0xFF);
		report[4] = (byte) ((x >> 8) & 0xFF);
		report[5] = (byte) (y & 0xFF);
		report[6] = (byte) ((y >> 8) & 0xFF);

		Log.i(tag,
				String.format(
						"`makeHidEvent! (%d, %d)(%d) (%f,%f) -> (%d,%d)",
						point.x,
						point.y,
						SystemFactory.getInstance().getRotationOffset(),
						event.getX(), event.getY(), x, y));
		
		return report;
	}

	@Override
	public byte[] buildReleaseReport() {
		// No release report, so sendMoveToOrigin only logs for touch.
		return null;
	}

}
