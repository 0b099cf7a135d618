/*
 * Parses and builds the SourceScreenConfigEx message, which carries display and screen settings in
 * a ScreenConfig. parse descends through nested loops: the top level dispatches DisplayInfo and
 * ScreenConfig children, and ScreenConfig dispatches QuickMenu. Each loop starts on its element's
 * start tag and returns on the matching end tag, so the caller's loop carries on from there.
 * buildSourceScreenConfigXml writes the same tag tree as a response, in the layout the parser
 * reads.
 */
package com.dornero.uvs.core.xml;

import android.util.Xml;

import com.dornero.uvs.core.ScreenConfig;
import com.dornero.uvs.core.protocol.Connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SourceScreenConfigHandler implements XmlElementParser {
	public interface SourceScreenConfigListener {
		public void onConfig(ScreenConfig config);
		public void onFailure();
	}
	
	/**
	 * parse calls this without a null check, so it must be set before any message is parsed.
	 */
	SourceScreenConfigListener listener;
	@Override
	public String getName() {
		return "SourceScreenConfigEx";
	}

	@Override
	public void parse(XmlPullParser parser, Connection conn) throws IOException,
			XmlPullParserException {
		// Any XmlPullParserException, including a failed require in a nested parser, is reported
		// through onFailure and then rethrown. IOException passes through without an onFailure
		// call.
		try {
			ScreenConfig config = new ScreenConfig();
			if (parseSourceScreenConfig(parser, config))
				listener.onConfig(config);
		} catch(XmlPullParserException e) {
			listener.onFailure();
			throw e;
		}
	}

	private boolean parseSourceScreenConfig(XmlPullParser parser, ScreenConfig config)
	throws IOException, XmlPullParserException {
		int event = parser.getEventType();
		String tag = parser.getName();
		
		parser.getAttributeValue(null, "activation");
	
		do {
			if (event == XmlPullParser.END_TAG && tag.equals("SourceScreenConfigEx"))
				break;
			else if (event == XmlPullParser.START_TAG) {
				if (tag.equals("DisplayInfo"))
					parseDisplayInfo(parser, config);
				else if (tag.equals("ScreenConfig"))
					parseScreenConfig(parser, config);
			}
			
			event = parser.next();
			tag = parser.getName();
		} while (true);
		return true;
	}
	
	private boolean parseDisplayInfo(XmlPullParser parser, ScreenConfig config)
	throws IOException, XmlPullParserException {
		// require throws XmlPullParserException unless the current event is the DisplayInfo start
		// tag with an empty namespace. This ties the method to being entered exactly on that tag.
		parser.require(XmlPullParser.START_TAG, "", "DisplayInfo");
		
		int event = parser.getEventType();
		String tag = parser.getName();
		
		do {
			if (event == XmlPullParser.END_TAG && tag.equals("DisplayInfo"))
				break;
			else if (event == XmlPullParser.START_TAG) {
				if (tag.equals("Resolution")) {
					// An Orientation under DisplayInfo goes to setOrientation. The same tag name
					// under ScreenConfig is read by parseScreenConfig into a different value, so
					// the parent element decides the meaning.
					config.setResolution(XmlValues.readSize(parser));
				}
				else if (tag.equals("Orientation"))
					config.setOrientation(XmlValues.readInt(parser));
			}
			event = parser.next();
			tag = parser.getName();
		} while (true);
		return true;
	}

	private boolean parseScreenConfig(XmlPullParser parser, ScreenConfig config)
	throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, "", "ScreenConfig");
		
		int event = parser.getEventType();
		String tag = parser.getName();
		
		// Both stay -1 when their element is absent and are applied together at the end tag. The
		// ScreenConfig Orientation is passed first and Rotation second, so a lone
		// <Rotation>1</Rotation> gives setRotationAndOrientation(-1, 1).
		int autoRotation = -1;
		int rotation = -1;
		
		do {
			if (event == XmlPullParser.END_TAG && tag.equals("ScreenConfig"))
				break;
			else if (event == XmlPullParser.START_TAG) {
				if (tag.equals("Rotation"))
					rotation = XmlValues.readInt(parser);
				else if (tag.equals("Orientation"))
					autoRotation = XmlValues.readInt(parser);
				else if (tag.equals("QuickMenu")) {
					// The nested QuickMenu loop consumes everything up to its own end tag before
					// this loop reads the next event.
					parseQuickMenu(parser, config);
				}
			}
			event = parser.next();
			tag = parser.getName();
		} while (true);
		
		config.setRotationAndOrientation(autoRotation, rotation);
		
		return true;
	}
	
	private boolean parseQuickMenu(XmlPullParser parser, ScreenConfig config)
	throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, "", "QuickMenu");
		
		int event = parser.getEventType();
		String tag = parser.getName();
		
		do {
			if (event == XmlPullParser.END_TAG && tag.equals("QuickMenu"))
				break;
			else if (event == XmlPullParser.START_TAG) {
				// Show, Mode and Location feed the screen-info flag, value and name respectively.
				// A missing child leaves the corresponding setter uncalled.
				if (tag.equals("Show"))
					config.setScreenInfoFlag(XmlValues.readBoolean(parser));
				else if (tag.equals("Mode")) 
					config.setScreenInfoValue(XmlValues.readInt(parser));
				else if (tag.equals("Location"))
					config.setScreenInfoName(XmlValues.readText(parser));
			}
			event = parser.next();
			tag = parser.getName();
		} while (true);
		return true;
	}
	
	/**
	 * Illegal argument, illegal state and I/O failures from the serializer are printed, and
	 * whatever was buffered so far is returned, which may be a partial document.
	 */
	public static String buildSourceScreenConfigXml(ScreenConfig config) {
		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		try {
	        String encoding = "UTF-8";
	        
	        serializer.setOutput(bos, encoding);
	        serializer.startDocument(encoding, true);
	        
	        serializer.startTag(null, "UVS");
	        serializer.startTag(null, "SourceScreenConfigEx")
	        	.attribute(null, "version", "1.0")
	        	.attribute(null, "type", "response")
	        	.attribute(null, "activation", "true");
			{
				serializer.startTag(null, "DisplayInfo");
				{
					XmlValues.writeSize(serializer, "Resolution", config.getResolution());
					XmlValues.writeInt(serializer, "Orientation", config.getOrientation());
				}
				serializer.endTag(null, "DisplayInfo");
				
				serializer.startTag(null, "ScreenConfig");
				{
					XmlValues.writeInt(serializer, "Rotation", config.getRotation());
					// getScreenOrientation is written under the Orientation name that
					// parseScreenConfig reads as the first argument to setRotationAndOrientation.
					XmlValues.writeInt(serializer, "Orientation", config.getScreenOrientation());
					
					serializer.startTag(null, "QuickMenu");
					{
						XmlValues.writeBoolean(serializer, "Show", config.isScreenInfoFlag());
						XmlValues.writeInt(serializer, "Mode", config.getScreenInfoValue());
						XmlValues.writeText(serializer, "Location", config.getScreenInfoName());
					}
					serializer.endTag(null, "QuickMenu");
				}
				serializer.endTag(null, "ScreenConfig");
			}
	        serializer.endTag(null, "SourceScreenConfigEx");
	        serializer.endTag(null, "UVS");
	        
			serializer.endDocument();
			serializer.flush();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bos.toString();
	}
}
