/*
 * Reads a DeviceState element and reports Bluetooth, WiFi and hotspot state to a listener, and
 * builds the matching DeviceState response documents. parse walks events to the closing
 * DeviceState tag. Bluetooth and WiFi children are both read into a BluetoothState by the
 * InterfaceType enum, whose constant supplies the end tag to stop on. Hotspot children fill a
 * HotspotInfo that is reported only when it is valid. The static builders wrap one Bluetooth or
 * Hotspot block in UVS/DeviceState with fixed version, type and activation attributes and return
 * the serialized text.
 */
package com.dornero.uvs.core.xml;

import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import com.dornero.uvs.core.bluetooth.BluetoothInfo;
import com.dornero.uvs.core.protocol.Connection;
import com.dornero.uvs.core.wifi.HotspotInfo;

public class DeviceStateParser implements XmlElementParser {

	/**
	 * Each of the three callbacks is skipped while this is null.
	 */
	private DeviceStateListener listener;
	
	public interface DeviceStateListener {
		void onBluetooth(BluetoothState bluetoothInfo);
		void onWifi(BluetoothState bluetoothState);
		void onHotspot(HotspotInfo hotspotInfo);
	}

	/**
	 * Holds one interface's State text, Address text and Discoverable flag, and is used for both
	 * Bluetooth and WiFi. Discoverable stays false when its element is absent.
	 */
	public static class BluetoothState {
		private String state;
		private String address;
		private boolean discoverable = false;
		public void setState(String state) {
			this.state = state;
		}
		public void setAddress(String address) {
			this.address = address;
		}
		public void setDiscoverable(boolean discoverable) {
			this.discoverable = discoverable;
		}
		@Override
		public String toString() {
			return "state : " + state + " address : " + address + " discoverable : " + discoverable;
		}
	}

	@Override
	public String getName() {
		return "DeviceState";
	}

	@Override
	public void parse(XmlPullParser parser, Connection connection) throws IOException, XmlPullParserException {
		parseDeviceState(parser);
	}
	
	private boolean parseDeviceState(XmlPullParser parser) throws IOException, XmlPullParserException {
		
		int event = parser.getEventType();
		String element = parser.getName();		
		// The loop ends on the DeviceState end tag. Child readers return on their own end tag, so
		// next() steps past them.
		while(!(event == XmlPullParser.END_TAG && element.equals("DeviceState"))) {
			switch (event) {
				case XmlPullParser.START_TAG:
					if (element.equals("Bluetooth")) {
						BluetoothState state = new BluetoothState();
						// InterfaceType.parse swallows its own errors, so onBluetooth still
						// receives whatever fields were set before a failure, and the walk
						// continues from wherever the parser stopped.
						InterfaceType.BT.parse(parser, state);
						if (listener != null)
							listener.onBluetooth(state);
					} else if (element.equals("WiFi")) {
						BluetoothState state = new BluetoothState();
						// WiFi is read into the same BluetoothState type and reported through
						// onWifi.
						InterfaceType.WIFI.parse(parser, state);
						if (listener != null)
							listener.onWifi(state);
					} else if (element.equals("Hotspot")) {
						parseHotspot(parser);
					}
				case XmlPullParser.TEXT:
				default:
					break;
			}
			event = parser.next();
			element = parser.getName();

		}
		return true;
	}
	
	private void parseHotspot(XmlPullParser parser) throws IOException, XmlPullParserException {
		int event = parser.getEventType();
		String element = parser.getName();
		// A fresh HotspotInfo is made on each Hotspot element, so values never carry over between
		// messages.
		HotspotInfo hotspotInfo = new HotspotInfo();

		while(!(event == XmlPullParser.END_TAG && element.equals("Hotspot"))) {
			switch (event) {
				case XmlPullParser.START_TAG:
					if (element.equals("State")) {
						hotspotInfo.setEnabled(XmlValues.readOnOff(parser));
					} else if (element.equals("Address")) {
						hotspotInfo.setMac(XmlValues.readText(parser));
					} else if (element.equals("SSID")) {
						hotspotInfo.setSsid(XmlValues.readText(parser));
					} else if (element.equals("Password")) {
						hotspotInfo.setPassword(XmlValues.readText(parser));
					} else if (element.equals("Type")) {
						hotspotInfo.setSecurityType(XmlValues.readText(parser));
					} else if (element.equals("ControlPort")) {
						// ControlPort is read as an integer.
						hotspotInfo.setControlPort(XmlValues.readInt(parser));
					}
				case XmlPullParser.TEXT:
				default:
					break;
			}
			event = parser.next();
			element = parser.getName();
		}

		// When isValid is false, the collected values are dropped without any callback.
		if (hotspotInfo.isValid()) 
			if (listener != null)
				listener.onHotspot(hotspotInfo);
	}
	
	/**
	 * Binds each interface constant to its XML tag, so one loop serves both Bluetooth and WiFi.
	 */
	private enum InterfaceType {
		BT("Bluetooth"), WIFI("WiFi");
		private String tag;

		InterfaceType(String tag) {
			this.tag = tag;
		}
		private String getTag() {
			return tag;
		}
		
		/**
		 * It stops on the end tag named by this constant. Exceptions are printed and the method
		 * returns normally, leaving the parser wherever it failed.
		 */
		public void parse(XmlPullParser parser, BluetoothState state) { 
			try {
				int event = parser.getEventType();
				String element = parser.getName();		
				while(!(event == XmlPullParser.END_TAG && element.equals(getTag()))) {
					switch (event) {
						case XmlPullParser.START_TAG:
							if (element.equals("State")) {
								state.setState(XmlValues.readText(parser));
							} else if (element.equals("Address")) {
								state.setAddress(XmlValues.readText(parser));
							} else if (element.equals("Discoverable")) {
								// Discoverable is read as a boolean, unlike the State and Address
								// text fields.
								state.setDiscoverable(XmlValues.readBoolean(parser));
							}
						case XmlPullParser.TEXT:
						default:
							break;
					}
					event = parser.next();
					element = parser.getName();
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Serialization errors are printed, and whatever bytes were written so far are returned, which
	 * may be a partial document. os.toString decodes with the platform default charset.
	 */
	public static String toBluetoothXml(BluetoothInfo info) {
		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

		try {
			serializer.setOutput(os, "UTF-8");
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "UVS");
			serializer.startTag(null, "DeviceState")
					.attribute(null, "version", "1.0")
					.attribute(null, "type", "response")
					.attribute(null, "activation", "true");
			serializer.startTag(null, "Bluetooth");
			// The enabled flag is written as the text on or off, the form the State element uses.
			XmlValues.writeText(serializer, "State", info.isEnabled() ? "on" : "off");
			XmlValues.writeText(serializer, "Address", info.getMac());
			XmlValues.writeBoolean(serializer, "Discoverable", info.isDiscoverable());
			serializer.endTag(null, "Bluetooth");
			serializer.endTag(null, "DeviceState");
			serializer.endTag(null, "UVS");
			serializer.endDocument();
			serializer.flush();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return os.toString();
	}
	
	public static String toHotspotXml(HotspotInfo info) {
		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

		try {
			serializer.setOutput(os, "UTF-8");
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "UVS");
			serializer.startTag(null, "DeviceState")
					.attribute(null, "version", "1.0")
					.attribute(null, "type", "response")
					.attribute(null, "activation", "true");
			serializer.startTag(null, "Hotspot");
			XmlValues.writeText(serializer, "State", info.isEnabled() ? "on" : "off");
			// When the hotspot is disabled, only State and ControlPort are written.
			if (info.isEnabled()) {
				XmlValues.writeText(serializer, "Address", info.getMac());
				XmlValues.writeText(serializer, "SSID", info.getSsid());
				// Password is left out only when the security type is exactly NONE.
				if (!info.getSecurityType().equals("NONE")) 
					XmlValues.writeText(serializer, "Password", info.getPassword());
				XmlValues.writeText(serializer, "Type", info.getSecurityType());
			}
			// ControlPort is written whatever the enabled state.
			XmlValues.writeInt(serializer, "ControlPort", info.getControlPort());
			serializer.endTag(null, "Hotspot");
			serializer.endTag(null, "DeviceState");
			serializer.endTag(null, "UVS");
			serializer.endDocument();
			serializer.flush();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return os.toString();
	}
}
