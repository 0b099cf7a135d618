/*
 * Parses a SafeDrivingSetting element and reports each Setting value to the listener given at
 * construction. The parser is advanced from its current event to the SafeDrivingSetting end tag.
 * Every Setting start tag met along the way triggers one onSettingChanged call, so two Setting
 * elements give two calls.
 */
package com.dornero.uvs.core.xml;

import com.dornero.uvs.core.protocol.Connection;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SafeDrivingSettingHandler implements XmlElementParser {

	public interface SafeDrivingSettingListener { 
		void onSettingChanged(boolean enable);
	}

	private SafeDrivingSettingListener listener;
	public SafeDrivingSettingHandler(SafeDrivingSettingListener listener) {
		this.listener = listener;
	}
	
	private void parseSetting(XmlPullParser parser)
	throws XmlPullParserException, IOException {		
		int event = parser.getEventType();
		String tag = parser.getName();
		
		do {
			if (event == XmlPullParser.END_TAG && tag.equals("SafeDrivingSetting"))
				break;
			else if (event == XmlPullParser.START_TAG) {
				// Any nonzero integer counts as enabled: 2 gives true and 0 gives false. The
				// listener must be non-null by the time a Setting element appears.
				if (tag.equals("Setting"))
					listener.onSettingChanged(XmlValues.readInt(parser) != 0);
			}
			event = parser.next();
			tag = parser.getName();
		} while (true);
	}
	
	@Override
	public void parse(XmlPullParser parser, Connection conn)
	throws XmlPullParserException, IOException {
		parseSetting(parser);
		
	}

	@Override
	public String getName() {
		return "SafeDrivingSetting";		
	}

}
