/*
 * Converts a SourceScreenConfigEx element to and from a SourceScreenConfig. parse descends from
 * the root through parseDisplayInfo, then parseScreenConfig and its nested parseQuickMenu; each
 * one consumes events up to its own end tag and stores values in one shared config. The listener
 * receives that config only once the root element is closed. toXml writes the same tree back
 * inside a UVS root, so its output has the shape parse reads. Orientation appears under both
 * DisplayInfo and ScreenConfig, and each sub-parser sees only its own, so the two values are
 * stored separately.
 */
package com.dornero.uvs.core.protocol.messages;

import com.dornero.uvs.core.connection.DisplayTarget;
import com.dornero.uvs.core.SourceScreenConfig;
import com.dornero.uvs.core.utils.Dimension;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SourceScreenConfigExHandler implements ElementHandler
{
	// Interface
	//
	public interface SourceScreenConfigExListener
	{
		void onConfigParsed(SourceScreenConfig config);
		void onParseError();
	}
	
	// Members
	//
	SourceScreenConfigExListener listener;
	
	// ElementHandler override
	//
	@Override
	public void parse(XmlPullParser parser, DisplayTarget display) throws IOException, XmlPullParserException
	{
        try
        {
    		SourceScreenConfig config = new SourceScreenConfig();
    		// An XmlPullParserException from any sub-parser lands in the catch below. The partly
    		// filled config is then dropped and never reaches onConfigParsed.
    		parseSourceScreenConfig(parser, config);
    		
    		listener.onConfigParsed(config);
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
		return "SourceScreenConfigEx";
	}
	
	// functions
	//
	private boolean parseSourceScreenConfig( XmlPullParser parser, SourceScreenConfig config ) throws IOException, XmlPullParserException 
	{
		int eventType = parser.getEventType();
		String name = parser.getName();
		
		parser.getAttributeValue(null, "activation");
		
		boolean isClose = false;
		// Sub-parsers return while on their own end tags, so the next() below resumes right after
		// the child they handled.
		while ((isClose = (eventType == XmlPullParser.END_TAG && name.equals("SourceScreenConfigEx"))) != true)
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				if (name.equals("DisplayInfo"))
				{
					parseDisplayInfo(parser, config);
				}
				else if (name.equals("ScreenConfig"))
				{
					parseScreenConfig(parser, config);
				}
			}
			eventType = parser.next();
			name = parser.getName();
		}

		return true;
	}
	
	private boolean parseDisplayInfo( XmlPullParser parser, SourceScreenConfig config ) throws IOException, XmlPullParserException 
	{
		// Throws XmlPullParserException unless the parser is on a DisplayInfo start tag with an
		// empty namespace. The caller meets this by dispatching on the element name.
		parser.require(XmlPullParser.START_TAG, "", "DisplayInfo");

		int eventType = parser.getEventType();
		String name = parser.getName();

		boolean isClose = false;
		while ((isClose = (eventType == XmlPullParser.END_TAG && name.equals("DisplayInfo"))) != true)
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				if (name.equals("Resolution"))
				{
					// parseSize reads the width and height attributes without moving the parser,
					// and the loop's next() then steps into the element.
					Dimension resolution = XmlParseUtils.parseSize(parser);
					config.setResolution(resolution);
				}
				else if (name.equals("Orientation"))
				{
					int orientation = XmlParseUtils.parseInt(parser);
					config.setDisplayOrientation(orientation);
				}
			}
			eventType = parser.next();
			name = parser.getName();
		}

		return true;
	}
	
	private boolean parseScreenConfig( XmlPullParser parser, SourceScreenConfig config ) throws IOException, XmlPullParserException 
	{
		parser.require(XmlPullParser.START_TAG, "", "ScreenConfig");


		int eventType = parser.getEventType();
		String name = parser.getName();

		// Both values stay -1 when their element is absent. They are gathered first so that
		// updateScreenOrientation sees them together, in either order: only
		// <Rotation>90</Rotation> gives updateScreenOrientation(-1, 90).
		int rotation  = -1, orientation = -1;
		boolean isClose = false;
		while ((isClose = (eventType == XmlPullParser.END_TAG && name.equals("ScreenConfig"))) != true)
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				if (name.equals("Rotation"))
				{
					rotation = XmlParseUtils.parseInt(parser);
				}
				else if (name.equals("Orientation"))
				{
					orientation = XmlParseUtils.parseInt(parser);
				}
				else if (name.equals("QuickMenu"))
				{
					// QuickMenu is nested in ScreenConfig, so its end tag ends parseQuickMenu and
					// not this loop.
					parseQuickMenu(parser, config);
				}
			}
			eventType = parser.next();
			name = parser.getName();
		}

		// rotation & orientation
		config.updateScreenOrientation(orientation, rotation);

		return true;
	}

	private boolean parseQuickMenu( XmlPullParser parser, SourceScreenConfig config ) throws IOException, XmlPullParserException 
	{
		parser.require(XmlPullParser.START_TAG, "", "QuickMenu");

		int eventType = parser.getEventType();
		String name = parser.getName();

		boolean isClose = false;
		while ((isClose = (eventType == XmlPullParser.END_TAG && name.equals("QuickMenu"))) != true)
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				if (name.equals("Show"))
				{
					boolean show = XmlParseUtils.parseBoolean(parser);
					// Show is stored through setQuickMenuShown, and toXml writes it back from
					// isQuickMenuShown.
					config.setQuickMenuShown(show);
				}
				else if (name.equals("Mode"))
				{
					// QuickMenu's Mode goes to setQuickMenuMode, separately from ScreenConfig's
					// Rotation above.
					int mode = XmlParseUtils.parseInt(parser);
					config.setQuickMenuMode(mode);
				}
				else if (name.equals("Location"))
				{
					String location = XmlParseUtils.parseText(parser);
					// Location is stored as text through setQuickMenuLocation, and toXml writes it
					// back from getQuickMenuLocationName.
					config.setQuickMenuLocation(location);
				}
			}
			eventType = parser.next();
			name = parser.getName();
		}

		return true;
	}
	
	/**
	 * Builds the response document in memory and returns it as a string. getResolution must be
	 * non-null, because writeSizeTag reads its width and height. On IllegalArgumentException,
	 * IllegalStateException or IOException, the stack trace is printed and whatever had been
	 * written to os by then is returned.
	 */
	public static String toXml(SourceScreenConfig config)
	{
		XmlSerializer s = android.util.Xml.newSerializer();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		
		// Indentation is requested before the output is set, and it only adds whitespace between
		// tags.
		s.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		try
		{
			s.setOutput(os, "UTF-8");
			s.startDocument("UTF-8", true);
			
			s.startTag(null, "UVS");						
			{
                // The version, type and activation attributes are fixed constants, and parse reads
                // neither version nor type back.
                s.startTag(null, "SourceScreenConfigEx").attribute(null, "version", "1.0").attribute(null, "type", "response").attribute(null, "activation", "true");
                {
                    s.startTag(null, "DisplayInfo");
                    {
                        XmlParseUtils.writeSizeTag(s, "Resolution", config.getResolution());
                        XmlParseUtils.writeIntTag(s, "Orientation", config.getDisplayOrientation());
                    }                           
                    s.endTag(null, "DisplayInfo");
                    s.startTag(null, "ScreenConfig");
                    {
                        // On output, Rotation comes from getScreenAngle, while Mode below comes
                        // from getQuickMenuMode.
                        XmlParseUtils.writeIntTag(s, "Rotation", config.getScreenAngle());
                        // This Orientation comes from the screen orientation, unlike the display
                        // orientation written under DisplayInfo above.
                        XmlParseUtils.writeIntTag(s, "Orientation", config.getScreenOrientation());
                                            
                        s.startTag(null, "QuickMenu");
                        {
                            XmlParseUtils.writeBooleanTag(s, "Show", config.isQuickMenuShown());
                            XmlParseUtils.writeIntTag(s, "Mode", config.getQuickMenuMode());
                            XmlParseUtils.writeTag(s, "Location", config.getQuickMenuLocationName());
                        }
                        s.endTag(null, "QuickMenu");
                    }
                    s.endTag(null, "ScreenConfig");
                }
                s.endTag(null, "SourceScreenConfigEx");
			}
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
