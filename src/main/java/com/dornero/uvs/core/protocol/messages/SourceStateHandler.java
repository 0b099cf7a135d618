/*
 * Reads a SourceState element into a StateData and passes its three fields to a listener, and also
 * builds SourceState response documents with static serializer methods. parse creates the
 * StateData, parseSourceState fills it by walking parser events up to the closing SourceState tag,
 * and only then is the listener called. The two builders share no state with parsing: each writes
 * a UVS root holding a SourceState response element into an in-memory stream and returns it as a
 * string.
 */
package com.dornero.uvs.core.protocol.messages;

import com.dornero.uvs.core.connection.DisplayTarget;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SourceStateHandler implements ElementHandler
{
	// Data structures
	//
	public static class StateData
	{
		int state;
		int code;
		String reason;
		
		/**
		 * The -1 and null defaults stand for an absent child, so a SourceState with no Code
		 * reaches the listener with code -1.
		 */
		public StateData()
		{
			state = -1;
			code = -1;
			reason = null;
		}
	}
	
	// Interfaces
	//
	public interface SourceStateListener
	{
		void onStateParsed(int state, int code, String reason);
		void onParseError();
	}
	
	// Members
	//
	SourceStateListener listener;
	
	// ElementHandler
	//
	@Override
	public void parse(XmlPullParser parser, DisplayTarget display) throws IOException, XmlPullParserException
	{
        // Nothing in this class assigns listener, so code in the same package must set it before
        // parse runs. A parse error calls onParseError and is then rethrown, so onStateParsed and
        // onParseError never both fire.
        try
        {
        	StateData data = new StateData();
    		parseSourceState(parser, data);
    		
    		// Missing State or Code arrive as -1, and a missing Reason as null.
    		listener.onStateParsed(data.state, data.code, data.reason);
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
		return "SourceState";
	}
	
	// functions
	//
	private boolean parseSourceState(XmlPullParser parser, StateData data) throws IOException, XmlPullParserException
	{
		int eventType = parser.getEventType();
		String name = parser.getName();
		

		boolean isClose = false;
		// A repeated State, Code or Reason overwrites the earlier value, so the last one wins, and
		// children with other names are skipped.
		while ((isClose = (eventType == XmlPullParser.END_TAG && name.equals("SourceState"))) != true)
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				if (name.equals("State"))
				{
					data.state = XmlParseUtils.parseInt(parser);
				}
				else if (name.equals("Code"))
				{
					data.code = XmlParseUtils.parseInt(parser);
				}
				else if (name.equals("Reason"))
				{
					data.reason = XmlParseUtils.parseText(parser);
				}
			}
			eventType = parser.next();
			name = parser.getName();
		}

		return true;
	}
	
	/**
	 * Minimal response that carries only State. Code, Reason and ReasonShow are left out.
	 */
	public static String buildStateXml(int state)
	{
		XmlSerializer s = android.util.Xml.newSerializer();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		
		s.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		try
		{
			s.setOutput(os, "UTF-8");
			s.startDocument("UTF-8", true);
			
			s.startTag(null, "UVS");						
			s.startTag(null, "SourceState").attribute(null, "version", "1.0").attribute(null, "type", "response").attribute(null, "activation", "true");
			{
				XmlParseUtils.writeIntTag(s, "State", state);
			}
			s.endTag(null, "SourceState");
			s.endTag(null, "UVS");
						
			s.endDocument();
			// Flushing pushes buffered serializer output into os before toString reads it.
			s.flush();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		// After any of the caught exceptions, whatever was written so far is returned, which may
		// be an empty string.
		return os.toString();
	}
	
	public static String buildFullStateXml(int state, int code, String reason, boolean reasonShow, String mac)
	{
		XmlSerializer s = android.util.Xml.newSerializer();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		
		s.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		try
		{
			s.setOutput(os, "UTF-8");
			s.startDocument("UTF-8", true);
			
			s.startTag(null, "UVS");						
			s.startTag(null, "SourceState").attribute(null, "version", "1.0").attribute(null, "type", "response").attribute(null, "activation", "true");
			{
				// Children are written in a fixed order: State, Code, Reason, ReasonShow, then the
				// optional MAC.
				XmlParseUtils.writeIntTag(s, "State", state);
				XmlParseUtils.writeIntTag(s, "Code", code);
				// Reason is written through the serializer, so its text is escaped. A null reason
				// gives an empty element.
				XmlParseUtils.writeTag(s, "Reason", reason);
				XmlParseUtils.writeBooleanTag(s, "ReasonShow", reasonShow);
				
				// MAC is omitted entirely when null, whereas a null Reason still produces an
				// element.
				if (mac != null)
					XmlParseUtils.writeTag(s, "MAC", mac);
			}
			s.endTag(null, "SourceState");
			s.endTag(null, "UVS");
						
			s.endDocument();
			s.flush();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return os.toString();
	}
}
