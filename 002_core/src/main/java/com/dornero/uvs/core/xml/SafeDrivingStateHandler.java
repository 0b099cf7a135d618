/*
 * Parses a SafeDrivingState element, advancing the parser to its end tag and calling the
 * constructor-supplied listener's onStateChanged once per State child.
 */
package com.dornero.uvs.core.xml;

import com.dornero.uvs.core.protocol.Connection;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SafeDrivingStateHandler implements XmlElementParser {

	public interface SafeDrivingStateListener {
		void onStateChanged(boolean enable);
	}
	
	private SafeDrivingStateListener listener = null;
	public SafeDrivingStateHandler(SafeDrivingStateListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void parse(XmlPullParser parser, Connection conn)
	throws XmlPullParserException, IOException {
		parseState(parser);
		
	}
	
	private void parseState(XmlPullParser parser)
	throws XmlPullParserException, IOException {
		int event = parser.getEventType();
		String tag = parser.getName();
		do {
			if (event == XmlPullParser.END_TAG && tag.equals("SafeDrivingState"))
				break;
			else if (event == XmlPullParser.START_TAG) {
				// Only exactly 1 means enabled here, unlike the nonzero test used for Setting: a
				// State of 2 is reported as false. No call happens if the element contains no
				// State child.
				if (tag.equals("State"))
					this.listener.onStateChanged(XmlValues.readInt(parser) == 1);
			}
			
			event = parser.next();
			tag = parser.getName();
		} while (true);
	}

	@Override
	public String getName() {
		return "SafeDrivingState";
	}

}
