/*
 * Handles the SafeDrivingSetting element: it walks the parser's events from the current one up to
 * this element's closing tag and passes each Setting child's integer value to the listener as an
 * on/off flag. The listener given to the constructor must be non-null, because it is called
 * without a check.
 */
package com.dornero.uvs.core.protocol.messages;

import com.dornero.uvs.core.connection.DisplayTarget;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SafeDrivingSettingHandler implements ElementHandler
{
	// Interface
	//
	public interface SafeDrivingSettingListener
	{
		void onSettingChanged(boolean bEnabled);
	}
	
	// Members
	//
	private SafeDrivingSettingListener listener = null;
		
	// Construction
	//
	public SafeDrivingSettingHandler(SafeDrivingSettingListener listener)
	{
		this.listener = listener;
	}
	
	// ElementHandler
	//
	@Override
	public void parse(XmlPullParser parser, DisplayTarget display) throws IOException, XmlPullParserException
	{
		parseSafeDrivingSetting(parser);
	}
	
	@Override
	public String getTagName()
	{
		return "SafeDrivingSetting";
	}

	// functions
	//
	private void parseSafeDrivingSetting(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		int eventType = parser.getEventType();
		String name = parser.getName();

		boolean isClose = false;
		// The loop starts on the current event and stops only at this element's end tag. The name
		// is compared only after the event type check, because getName gives null on text events.
		while ((isClose = (eventType == XmlPullParser.END_TAG && name.equals("SafeDrivingSetting"))) != true)
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				if (name.equals("Setting"))
				{
					// Any nonzero value enables, so "2" gives true. parseInt leaves the parser on
					// Setting's end tag, and the next() below steps past it.
					listener.onSettingChanged(XmlParseUtils.parseInt(parser) != 0);
				}
			}
			eventType = parser.next();
			name = parser.getName();
		}
	}

}
