/*
 * Handles the SafeDrivingState element: it walks events up to its closing tag and passes each
 * State child's integer to the listener as a flag. The listener must be non-null, because it is
 * called without a check.
 */
package com.dornero.uvs.core.protocol.messages;

import com.dornero.uvs.core.connection.DisplayTarget;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SafeDrivingStateHandler implements ElementHandler
{
	// Interface
	//
	public interface SafeDrivingStateListener
	{
		void onStateChanged(boolean bEnabled);
	}
	
	// Members
	//
	private SafeDrivingStateListener listener = null;
	
	// Construction
	//
	public SafeDrivingStateHandler(SafeDrivingStateListener listener)
	{
		this.listener = listener;
	}

	// ElementHandler
	//
	@Override
	public void parse(XmlPullParser parser, DisplayTarget display) throws IOException, XmlPullParserException
	{
		parseSafeDrivingState(parser);
	}
	
	@Override
	public String getTagName()
	{
		return "SafeDrivingState";
	}

	// functions
	//
	private void parseSafeDrivingState(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		int eventType = parser.getEventType();
		String name = parser.getName();

		boolean isClose = false;
		// The loop ends on the SafeDrivingState end tag, and children it does not know are stepped
		// over one event at a time.
		while ((isClose = (eventType == XmlPullParser.END_TAG && name.equals("SafeDrivingState"))) != true)
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				if (name.equals("State"))
				{					
					// Only exactly 1 counts as enabled, so "2" gives false here, while the setting
					// handler treats any nonzero value as true. Non-numeric text makes parseInt
					// throw XmlPullParserException out of parse.
					listener.onStateChanged(XmlParseUtils.parseInt(parser) == 1);
				}
			}
			eventType = parser.next();
			name = parser.getName();
		}
	}

}
