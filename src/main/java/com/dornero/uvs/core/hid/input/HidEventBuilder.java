/*
 * Base for the builders that turn a MotionEvent into a HID report byte array. It holds the
 * descriptor sent at setup, the device id and range, the minimum delay between events, the enabled
 * flag and the id of the pending initialization request.
 */
package com.dornero.uvs.core.hid.input;

import android.view.MotionEvent;

/*
 *  HID ここでは、HID用のレポートデータを構築する。
 * 	ここで必要な情報として、以下のデータが存在する
 * 	1. 今現在のタッチ状態、タッチ有無のみ考慮
 * 	2. 今現在のタッチ座標（コンテントのサイズを超えないようにする
 * 	3. タッチの開始か、終了か、それとも移動しているのか
 * */
public abstract class HidEventBuilder {
	private final static String TAG = HidEventBuilder.class.getSimpleName();
	
	/**
	 * -1 means not ready; isReady turns true only once a subclass sets this to 0, as MouseHid does
	 * in its constructor.
	 */
	protected int state = -1; // HID Info
	
	protected byte[] report = null;		// HID Report
	protected int deviceId = 1;			// HID Device ID
	protected int maxRange = 100;		// HID Range

	protected int delayMs = 41;
	protected long touchId = -1;
	protected boolean enabled = false;
	
	public HidEventBuilder(){}

	public boolean isReady(){
		return state == 0;
	}
	
	public int getDeviceId() {
		return deviceId;
	}

	public int getMaxRange() {
		return maxRange;
	}
	
	public int getDelayMs() {
		return delayMs;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean isEnabled) {
		this.enabled = isEnabled;
	}
	
	public void setTouchId(long touchId) {
		this.touchId = touchId;
	}
	
	public long getTouchId() {
		return touchId;
	}
	
	public void setReport(byte[] report) {
		this.report = report;
	}
	
	public byte[] getReport() {
		return report;
	}
	
	public int getReportLength() {
		return report != null ? report.length : 0;
	}

	public abstract byte[] buildEvent(MotionEvent event);
	public abstract byte[] buildReleaseReport();
}
