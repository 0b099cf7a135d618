/*
 * Parses a DeviceControl element and reports its power, Bluetooth and hotspot requests to a
 * listener. parse resets the power fields, then walks events until the closing DeviceControl tag
 * and hands Power, Bluetooth and Hotspot children to their own loops, each of which consumes
 * events up to its own end tag. Bluetooth and hotspot actions are reported as soon as they are
 * read. The power choice and time are kept in fields and reported once, after the whole element is
 * read. A pull-parser error calls onError and is rethrown.
 */
package com.dornero.uvs.core.xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.dornero.uvs.core.protocol.Connection;

public class DeviceControlParser implements XmlElementParser {

	/**
	 * Receives every callback; it is called without a null check, so one must be supplied.
	 */
	private DeviceControlListener listener;
	/**
	 * Power state gathered by parsePower and reported by parse; it is reset on each call.
	 */
	private boolean powerOn;
	private int time;
	
	public interface DeviceControlListener {
		void setPower(boolean on, int time);
		void setBluetooth(boolean on);
		void setHotspot(boolean on);
		void setDiscoverable(int timeout);
		void onError();
	}
	
	public DeviceControlParser(DeviceControlListener listener) {
		this.listener = listener;
	}
	
	@Override
	public String getName() {
		return "DeviceControl";
	}
	@Override
	public void parse(XmlPullParser parser, Connection connection) 
			throws IOException, XmlPullParserException {
		// Defaults that apply when no Power element is present, so setPower is still called with
		// power on and time 0.
		powerOn = true;
		time = 0;
		try {
			parseDeviceControl(parser);
			listener.setPower(powerOn, time);
		} catch (XmlPullParserException e) {
			// Only XmlPullParserException reaches onError; an IOException propagates without
			// notifying the listener.
			listener.onError();
			throw e;
		} 
	}	
	private boolean parseDeviceControl(XmlPullParser parser) 
			throws IOException, XmlPullParserException {
		
		int event = parser.getEventType();
		String element = parser.getName();		
		// The parser starts on the DeviceControl start tag. The short-circuit means getName is
		// compared only on END_TAG events, where it is non-null.
		while(!(event == XmlPullParser.END_TAG && element.equals("DeviceControl"))) {
			switch (event) {
				case XmlPullParser.START_TAG:
					if (element.equals("Power")) {
						// Each child loop returns positioned on its own end tag, so the following
						// next() moves past it.
						parsePower(parser);
					} else if (element.equals("Bluetooth")) {
						parseBluetooth(parser);
					} else if (element.equals("Hotspot")) {
						parseHotspot(parser);
					}
				default:
					break;
			}
			event = parser.next();
			element = parser.getName();
		}
		return true;
	}
	
	private boolean parsePower(XmlPullParser parser) throws IOException, XmlPullParserException {
		int event = parser.getEventType();
		String element = parser.getName();
		while(!(event == XmlPullParser.END_TAG && element.equals("Power"))) {
			switch (event) {
				case XmlPullParser.START_TAG:
					if (element.equals("Action")) {
						String timeStr = "0";
						String readText = null;
						try {
							// The time attribute is optional: if it is missing, time is 0;
							// time="30" gives 30; a non-numeric value raises
							// XmlPullParserException.
							timeStr = parser.getAttributeValue(null, "time");
							if (timeStr == null) {
								time = 0;
							} else {
								time = Integer.parseInt(timeStr);
							}
						} catch (NumberFormatException e) {
							throw new XmlPullParserException("invalid time value " + timeStr);
						}
								
						readText = XmlValues.readText(parser);
						// The comparison is exact and case sensitive. Any text other than WakeUp
						// or Sleep aborts the whole DeviceControl, so setPower is never called.
						if (readText.equals("WakeUp")) 
							powerOn = true;
						else if (readText.equals("Sleep")) 
							powerOn = false;
						else
							throw new XmlPullParserException("invalid value : " + readText);
						
					}
					break;
				case XmlPullParser.TEXT:
				default:
					break;
			}
			event = parser.next();
			element = parser.getName();
		}
		
		return true;
	}
	
	private void parseBluetooth(XmlPullParser parser) throws IOException, XmlPullParserException {
		int event = parser.getEventType();
		String element = parser.getName();
		while(!(event == XmlPullParser.END_TAG && element.equals("Bluetooth"))) {
			switch (event) {
				case XmlPullParser.START_TAG:
					if (element.equals("Action")) {
						boolean state = XmlValues.readOnOff(parser);
						listener.setBluetooth(state);
					} else if (element.equals("Discoverable")) {
						int interval = XmlValues.readInt(parser);
						// The integer text of Discoverable is passed on unchanged as the timeout.
						listener.setDiscoverable(interval);
					}
					break;
				default:
					break;
			}
			event = parser.next();
			element = parser.getName();
		}
	}
	
	private void parseHotspot(XmlPullParser parser) throws IOException, XmlPullParserException {
		int event = parser.getEventType();
		String element = parser.getName();
		while(!(event == XmlPullParser.END_TAG && element.equals("Hotspot"))) {
			switch (event) {
				case XmlPullParser.START_TAG:
					if (element.equals("Action")) {
						boolean state = XmlValues.readOnOff(parser);
						listener.setHotspot(state);											
					}
					break;
				default:
					break;
			}
			event = parser.next();
			element = parser.getName();
		}
	}
	
}
