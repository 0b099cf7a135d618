/*
 * Builds and parses the safe-driving result message. buildResultXml writes a UVS document whose
 * SafeDrivingResult element, marked type "request", carries Result and ResultPopup as integers.
 * parse walks the events of an incoming SafeDrivingResult element, collects both values, and
 * passes them to the listener once the closing tag is reached.
 */
package com.dornero.uvs.core.xml;

import android.util.Xml;

import com.dornero.uvs.core.protocol.Connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SafeDrivingResultHandler implements XmlElementParser {
	public interface SafeDrivingResultListener {
		public void onResult(boolean isSafe, boolean requiresFeedback);
	}
	
	/**
	 * Only IOException is caught and printed, so on that failure the caller gets whatever bytes
	 * were buffered so far, possibly an empty string. Runtime exceptions from the serializer
	 * propagate.
	 */
	static public String buildResultXml(boolean isSafe, boolean requiresFeedback) {
		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		try {
	        String encoding = "UTF-8";
	        
	        serializer.setOutput(bos, encoding);
	        serializer.startDocument(encoding, true);
	        
	        serializer.startTag(null, "UVS");
	        serializer.startTag(null, "SafeDrivingResult")
	        	.attribute(null, "version", "1.0")
	        	.attribute(null, "type", "request")
	        	.attribute(null, "activation", "true");
			{
		        // Booleans are written as 1 for true and 0 for false. This matches parseResult,
		        // which treats only 1 as true.
		        XmlValues.writeInt(serializer, "Result", isSafe?1:0);
		        XmlValues.writeInt(serializer, "ResultPopup", requiresFeedback?1:0);
	        }
	        serializer.endTag(null, "SafeDrivingResult");
	        serializer.endTag(null, "UVS");
	        
			serializer.endDocument();
			serializer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bos.toString();		
	}
	
	private SafeDrivingResultListener listener = null;
	
	@Override
	public void parse(XmlPullParser parser, Connection conn)
			throws IOException, XmlPullParserException {
		parseResult(parser);
		
	}
	
	private void parseResult(XmlPullParser parser)
	throws IOException, XmlPullParserException {
		int event = parser.getEventType();
		String tag = parser.getName();
		
		// Each flag stays false when its element is absent.
		boolean isSafe = false, showFeedback = false;
		// Set when at least one of Result or ResultPopup was seen, so a SafeDrivingResult with
		// neither child produces no callback. For example, only <Result>1</Result> gives
		// onResult(true, false).
		boolean validResultFlag = false;
		// Starts at the parser's current event and stops on the SafeDrivingResult end tag, leaving
		// the parser on that tag for the caller.
		do {
			if (event == XmlPullParser.END_TAG && tag.equals("SafeDrivingResult"))
				break;
			else if (event == XmlPullParser.START_TAG) {
				if (tag.equals("Result")) {
					isSafe = (XmlValues.readInt(parser) == 1);
					validResultFlag = true;
				}
				else if (tag.equals("ResultPopup")) {
					showFeedback = (XmlValues.readInt(parser) == 1);
					validResultFlag = true;
				}
					
			}
			event = parser.next();
			tag = parser.getName();
		} while (true);
		
		// The callback fires only when a listener has been set.
		if(validResultFlag && listener != null)
			listener.onResult(isSafe, showFeedback);
	}

	@Override
	public String getName() {
		return "SafeDrivingResult";
	}

}
