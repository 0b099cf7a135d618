/*
 * Reads a LockState element and reports each Status integer to a listener, and builds a LockState
 * request document carrying a status. It is an ElementHandler identified by getTagName and
 * receives a DisplayTarget that it does not use. parse walks events to the closing LockState tag
 * and calls onStatus for every Status start tag found.
 */
package com.dornero.uvs.core.xml;

import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import com.dornero.uvs.core.connection.DisplayTarget;
import com.dornero.uvs.core.protocol.messages.ElementHandler;
import com.dornero.uvs.core.protocol.messages.XmlParseUtils;

public class LockStateParser implements ElementHandler {

	private LockStateListener listener;
	
	public interface LockStateListener {
		void onStatus(int status);
	}

	@Override
	public void parse(XmlPullParser parser, DisplayTarget c) throws IOException, XmlPullParserException {
		// Exceptions pass to the caller unchanged.
		try {
			parseStatus(parser);
		} catch (XmlPullParserException e) {
			throw e;
		}
	}	

	private void parseStatus(XmlPullParser parser) throws IOException, XmlPullParserException {	
		int event = parser.getEventType();
		String element = parser.getName();		
		
		while(!(event == XmlPullParser.END_TAG && element.equals("LockState"))) {
			switch (event) {
				case XmlPullParser.START_TAG:
					// Each Status element gives its own callback, so several Status children mean
					// several calls.
					if (element.equals("Status")) {
						listener.onStatus(XmlParseUtils.parseInt(parser));
						break;
					}
				case XmlPullParser.TEXT:
				default:
					break;
			}
			event = parser.next();
			element = parser.getName();
		}
	}

	@Override
	public String getTagName() {
		return "LockState";
	}

	/**
	 * Only IOException is caught here; IllegalArgumentException and IllegalStateException from the
	 * serializer propagate to the caller.
	 */
	public static String toXml(int status) {
		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		
		try {
			serializer.setOutput(os, "UTF-8");
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "UVS");
				serializer.startTag(null, "LockState")
					.attribute(null, "version", "1.0")
					.attribute(null, "type", "request")
					.attribute(null, "activation", "true");
					XmlParseUtils.writeIntTag(serializer, "Status", status);
					serializer.endTag(null, "LockState");
				serializer.endTag(null, "UVS");
			serializer.endDocument();
			serializer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return os.toString();
	}
}
