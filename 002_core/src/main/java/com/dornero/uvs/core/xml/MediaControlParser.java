/*
 * Reads a MediaControl element, maps its first Command text to a MediaController2 command and
 * passes it to the listener. The two-argument callback is used when the Command carries a down
 * attribute. Unknown command names and pull-parser errors reach onError and are rethrown.
 */
package com.dornero.uvs.core.xml;

import com.dornero.uvs.core.MediaController2;
import com.dornero.uvs.core.protocol.Connection;

import java.io.IOException;
import java.util.NoSuchElementException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MediaControlParser implements XmlElementParser {
	
	private MediaControlListener listener;
	
	public MediaControlParser(MediaControlListener listener) {
		this.listener = listener;
	}

	public interface MediaControlListener {
		void onCommand(MediaController2.MediaCommand cmd);
		void onCommand(MediaController2.MediaCommand cmd, boolean down);
		void onError();
	}
	
	@Override
	public String getName() {
		return "MediaControl";
	}
	@Override
	public void parse(XmlPullParser parser, Connection c) 
			throws IOException, XmlPullParserException {
		try {
			parseMediaControl(parser);
		} catch (XmlPullParserException e) {
			listener.onError();
			throw e;
		} 
	}	
	private String parseMediaControl(XmlPullParser parser) throws IOException, XmlPullParserException {	
		int event = parser.getEventType();
		String element = parser.getName();	
		String command = null;
		String atv = null;
		boolean down = false;
		// Records whether a down attribute was present at all, separately from its value.
		boolean downCmd = false;
		
		loop:
		while(!(event == XmlPullParser.END_TAG && element.equals("MediaControl"))) {
			switch (event) {
				case XmlPullParser.START_TAG:
					// Leaving the loop at the first Command means later siblings are not consumed,
					// and the parser stays inside MediaControl rather than on its end tag.
					if (element.equals("Command")) {
						atv = parser.getAttributeValue(null, "down");
						command = XmlValues.readText(parser);
						if (atv != null) {
							// Boolean.parseBoolean yields true only for true in any letter case;
							// down="1" or down="yes" gives false.
							down = Boolean.parseBoolean(atv);
							downCmd = true;
						}
						// only the first command is handled
						break loop;
					}
					break;
				case XmlPullParser.TEXT:
				default:
					break;
			}
			event = parser.next();
			element = parser.getName();
		}
		
		// NoSuchElementException from fromName is turned into XmlPullParserException, so parse
		// calls onError.
		try {
			if (downCmd) {
				listener.onCommand(MediaController2.fromName(command), down);
			} else {
				listener.onCommand(MediaController2.fromName(command));
			}
		} catch (NoSuchElementException e) {
			throw new XmlPullParserException("Unknown command - " + command);
		}
		// The returned name is not used by parse.
		return command;
	}
}
