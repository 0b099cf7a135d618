/*
 * Turns single-pointer touch events into 5-byte relative mouse reports: a button byte followed by
 * 16-bit little-endian X and Y moves. The descriptor is the report that HidInput sends at
 * initialization. buildEvent follows one pointer, keeps its last clamped position in lastPoint and
 * reports the change since then. buildReleaseReport gives a move of -32767 on both axes with no
 * button pressed.
 */
package com.dornero.uvs.core.hid.input;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;

import com.dornero.uvs.core.SystemFactory;

public class MouseHid extends HidEventBuilder {

	private static final String TAG = MouseHid.class.getSimpleName();
	
	private byte mouseReport[] = null;

	
	private byte descriptor[] = {
			(byte) 0x05, (byte) 0x01,                          // Usage Page
            (byte) 0x09, (byte) 0x02,                          // Usage (Mouse)
            (byte) 0xa1, (byte) 0x01,                          // Collection (Application)
            (byte) 0x09, (byte) 0x01,                          //   Usage (Pointer)
            (byte) 0xa1, (byte) 0x00,                          //   Collection (Physical)
            (byte) 0x05, (byte) 0x09,                          //     Usage Page
            (byte) 0x19, (byte) 0x01,                          //     Usage Minimum (1)
            (byte) 0x29, (byte) 0x05,                          //     Usage Maximum (5)
            (byte) 0x15, (byte) 0x00,                          //     Logical Minimum (0)
            (byte) 0x25, (byte) 0x01,                          //     Logical Maximum (1)
            (byte) 0x75, (byte) 0x01,                          //     Report Size (1)
            (byte) 0x95, (byte) 0x05,                          //     Report Count (5)
            (byte) 0x81, (byte) 0x02,                          //     Input (Data,Var,Abs)
            (byte) 0x75, (byte) 0x03,                          //     Report Size (3)
            (byte) 0x95, (byte) 0x01,                          //     Report Count (1)
            (byte) 0x81, (byte) 0x01,                          //     Input (Cnst,Ary,Abs)
            (byte) 0x05, (byte) 0x01,                          //     Usage Page
            (byte) 0x09, (byte) 0x30,                          //     Usage (X)
            (byte) 0x09, (byte) 0x31,                          //     Usage (Y)
            (byte) 0x16, (byte) 0x01, (byte) 0x80,             //     Logical Minimum (-32767)
            (byte) 0x26, (byte) 0xff, (byte) 0x7f,             //     Logical Maximum (32767)
            (byte) 0x75, (byte) 0x10,                          //     Report Size (16)
            (byte) 0x95, (byte) 0x02,                          //     Report Count (2)
            (byte) 0x81, (byte) 0x06,                          //     Input (Data,Var,Rel)
            (byte) 0xc0, (byte) 0xc0                           //    End Collection End Collection
			
	};

	/**
	 * -1 while no pointer is tracked; it is set on ACTION_DOWN and cleared on up or pointer-up.
	 */
	private int pointerId = -1;
	private Point lastPoint = new Point(0, 0);

	/**
	 * Every report is written into this one array, so each call overwrites the previous report;
	 * HidInput copies the bytes into a HidBuffer before building another.
	 */
	private byte[] blankReport = { 0, 0, 0, 0, 0 };

	
	MouseHid() {
		super();

		state = 0;
		setReport(descriptor);
		setEnabled(false);
	}
	
	private void fillReport(int x, int y, int type){
		mouseReport = blankReport;
		mouseReport[0] = 0;

		// Down and move set the button bit, then fall through to the coordinate writes. Up,
		// pointer-up and cancel write the coordinates with the button clear, and any other type
		// only clears byte 0.
		switch(type){
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				mouseReport[0] = 0x01;	// button pressed, then write the movement
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Each axis is split low byte first: a move of -5 (0xFFFFFFFB) gives 0xFB then
				// 0xFF, and -32767 gives 0x01 then 0x80.
				mouseReport[1] = (byte)(x & 0xff);
				mouseReport[2] = (byte)(x >> 8 & 0xff);
				mouseReport[3] = (byte)(y & 0xff);
				mouseReport[4] = (byte)(y >> 8 & 0xff);
				return;
		}

	}
	public byte[] buildReport(int x, int y, int type){

		fillReport(x,y,type);
		return mouseReport;
	}

	@Override
	public byte[] buildEvent(MotionEvent event) {
		
		if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			pointerId = event.getPointerId(event.getActionIndex());
		}
		
		int actionIndex = -1;
		for(int idx = 0; idx < event.getPointerCount(); idx++) {
			if(event.getPointerId(idx) == pointerId) {
				actionIndex = idx;
				break;
			}
		}
	
		// A move event carries action index 0, so moves are reported only while the tracked
		// pointer sits at that index; an action by any other pointer yields null.
		if(event.getPointerId(event.getActionIndex()) != pointerId || actionIndex < 0)
			return null;
		
		Point size = SystemFactory.getInstance().getViewportSize();
			
		Point nowPoint = clampToRect((int)event.getX(actionIndex), (int)event.getY(actionIndex), new Rect(0, 0, size.x,size.y));
		// The stored point is clamped again against the current viewport size, which may differ
		// from the size when the point was saved.
		Point lastPoint = clampToRect(this.lastPoint.x, this.lastPoint.y, new Rect(0, 0, size.x,size.y));
		
		Log.i(TAG,String.format("buildHidEvent! (%d,%d) / (%d,%d)", size.x, size.y, (int)event.getX(actionIndex), (int)event.getY(actionIndex)));
		int xMove=0,yMove=0;
			
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_CANCEL:
			xMove=0;
			yMove=0;
			break;
		// Up and pointer-up report no motion and reset the stored point and pointer, so the next
		// press measures again from (0, 0).
		case MotionEvent.ACTION_UP:
			xMove=0;
			yMove=0;

			this.lastPoint.set(0, 0);
			pointerId = -1;
			break;
		case MotionEvent.ACTION_DOWN:
			// Example: a press at (100, 200) reports a move of (100, 200) from (0, 0); a following
			// move to (110, 195) reports (10, -5) and stores (110, 195).
			xMove=nowPoint.x;
			yMove=nowPoint.y;

			this.lastPoint.set(nowPoint.x, nowPoint.y);
			break;
		case MotionEvent.ACTION_MOVE:
			xMove=nowPoint.x-lastPoint.x;
			yMove=nowPoint.y-lastPoint.y;

			this.lastPoint.set(nowPoint.x, nowPoint.y);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			xMove=0;
			yMove=0;

			this.lastPoint.set(0, 0);
			pointerId = -1;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			xMove=0;
			yMove=0;
			break;
		case MotionEvent.ACTION_HOVER_MOVE:
			xMove=0;
			yMove=0;
			break;
		default:
			xMove=0;
			yMove=0;
			break;
		}
		
		return buildReport(xMove, yMove, event.getAction());
	}

	@Override
	public byte[] buildReleaseReport() {
		// With ACTION_CANCEL the button byte stays 0, and -32767 is the descriptor's logical
		// minimum for X and Y.
		return buildReport(-32767, -32767, MotionEvent.ACTION_CANCEL);
	}

	private Point clampToRect(int x, int y, Rect area) {
		// Right and bottom are inclusive, so a point can equal the viewport width or height: x =
		// 1080 stays 1080 in a 1080-wide viewport.
		if(x < area.left)
			x = area.left;
		if(y < area.top)
			y = area.top;
		if(x > area.right)
			x = area.right;
		if(y > area.bottom)
			y = area.bottom;
		
		return new Point(x, y);
	}
	

}
