/*
 * Reads a SinkRequest element, takes the name attribute of its Request child and maps it to an
 * exit request id for the listener. Names other than EXIT and EXIT_APP, including a missing name,
 * are only logged. XML errors call onParseError and are then rethrown.
 */
package com.dornero.uvs.core.protocol.messages;

import android.util.Log;

import com.dornero.uvs.core.connection.DisplayTarget;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SinkRequestHandler implements ElementHandler
{
	// Interface
	//
	public interface SinkRequestListener
	{
		void onParseError();
		void onExitRequested(int requestId);
	}
	
	// Attributes
	//
	private SinkRequestListener listener;
	
	// Construction
	//
	public SinkRequestHandler(SinkRequestListener listener)
	{
		this.listener = listener;
	}
	
	// ElementHandler
	//
	@Override
	public void parse(XmlPullParser parser, DisplayTarget display) throws IOException, XmlPullParserException
	{
		try
		{
			String code = parseRequestName(parser);
			
			int requestId = -1;
			// Comparing from the literal keeps a null code, which comes from a missing Request
			// element or name attribute, on the logged path. EXIT maps to 0 and EXIT_APP to 1.
			if ("EXIT".equals(code))
			{
				requestId = 0;
			}
			else if ("EXIT_APP".equals(code))
			{
				requestId = 1;
			}
			
			if (requestId != -1)
				listener.onExitRequested(requestId);
			else
				Log.e("SinkRequest", "invalid code : " + code);
		}
		catch (XmlPullParserException e)
		{
			listener.onParseError();
			throw e;
		}
	}

	@Override
	public String getTagName()
	{
		return "SinkRequest";
	}
	
	// Functions
	//
	private String parseRequestName( XmlPullParser parser ) throws IOException, XmlPullParserException
	{
		int eventType = parser.getEventType();
		String name = parser.getName();

		String requestName = null;
		boolean isClose = false;
		while ((isClose = (eventType == XmlPullParser.END_TAG && name.equals("SinkRequest"))) != true)
		{
			if (eventType == XmlPullParser.START_TAG && name.equals("Request"))
			{
				// If several Request elements appear, the last one's name wins; a Request without
				// a name resets the result to null.
				requestName = parser.getAttributeValue(null, "name");
			}
			eventType = parser.next();
			name = parser.getName();
		}
		
		return requestName;
	}

}
