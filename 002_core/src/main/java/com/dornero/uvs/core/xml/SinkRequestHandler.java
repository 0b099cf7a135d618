/*
 * Handles a SinkRequest element by reading the name attribute of its Request child and mapping
 * that name to an exit code for the listener.
 */
package com.dornero.uvs.core.xml;

import android.util.Log;

import com.dornero.uvs.core.protocol.Connection;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SinkRequestHandler implements XmlElementParser {
	public interface SinkRequestListener {
		public void onExit(int code);
		public void onFailure();
	}
	
	private SinkRequestListener listener;
	public SinkRequestHandler(SinkRequestListener l) {
		listener = l;
	}

	@Override
	public String getName() {
		return "SinkRequest";
	}

	@Override
	public void parse(XmlPullParser parser, Connection conn) throws IOException,
			XmlPullParserException {
		try {
			String requestName = parseRequestName(parser);
			int code;
			// EXIT maps to 0 and EXIT_APP to 1. Any other name maps to -1, is logged, and produces
			// no callback. This includes a missing attribute, whose null the constant-first equals
			// handles without an exception.
			if("EXIT".equals(requestName))
				code = 0;
			else if("EXIT_APP".equals(requestName))
				code = 1;
			else
				code = -1;
			
			if(code != -1)
				listener.onExit(code);
			else
				Log.e("SinkRequest", "invalid code : " + requestName);
		} catch(XmlPullParserException e) {
			listener.onFailure();
			throw e;
		}
	}
	
	private String parseRequestName(XmlPullParser parser)
	throws IOException, XmlPullParserException {
		int event = parser.getEventType();
		String tag = parser.getName();
		// Stays null if no Request element appears. With several Request elements, the last one's
		// name wins.
		String ret = null;
		
		do {
			if (event == XmlPullParser.END_TAG && tag.equals("SinkRequest"))
				break;
			else if (event == XmlPullParser.START_TAG) {
				if (tag.equals("Request")) {
					ret = parser.getAttributeValue(null, "name");
				}
			}
			
			event = parser.next();
			tag = parser.getName();
		} while (true);
		
		return ret;
	}
}
