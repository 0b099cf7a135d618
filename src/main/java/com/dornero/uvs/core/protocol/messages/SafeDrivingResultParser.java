/*
 * Builds and reads the SafeDrivingResult message, which carries two flags, Result and ResultPopup,
 * as integer child elements. toXml writes them from booleans, and parse walks the element until
 * its end tag, turning each integer back into a boolean and calling the listener once at the end.
 */
package com.dornero.uvs.core.protocol.messages;

import android.util.Xml;

import com.dornero.uvs.core.connection.DisplayTarget;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SafeDrivingResultParser implements ElementHandler {

	private SafeDrivingListener listener;
	
	public interface SafeDrivingListener
	{
		void onResult(boolean result, boolean resultPopUp);
	}
	
	/**
	 * Booleans are encoded as 1 or 0, and the message is sent as a request.
	 */
	public static String toXml(boolean result, boolean resultPopup) {
		XmlSerializer serilizer = Xml.newSerializer();
		ByteArrayOutputStream outputstream = new ByteArrayOutputStream();  
		serilizer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);  
		try {
			serilizer.setOutput(outputstream, "UTF-8");
			serilizer.startDocument("UTF-8", true);
			serilizer.startTag(null, "UVS");

			serilizer.startTag(null, "SafeDrivingResult").attribute(null, "version", "1.0").attribute(null, "type", "request").attribute(null, "activation", "true");
			// Result is written before ResultPopup, though parseResult accepts them in either
			// order.
			XmlParseUtils.writeIntTag(serilizer, "Result", result ? 1 : 0);
			XmlParseUtils.writeIntTag(serilizer, "ResultPopup", resultPopup ? 1 : 0);
			serilizer.endTag(null, "SafeDrivingResult");
			
			serilizer.endTag(null, "UVS");
			serilizer.endDocument();
			
			serilizer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return  outputstream.toString();
	}
	
	private void parseResult(XmlPullParser parser) throws IOException, XmlPullParserException 
	{
		// The parser must sit on the SafeDrivingResult start tag; the loop runs until that
		// element's end tag.
		int event = parser.getEventType();
		String tagName = parser.getName();
		
		// The callback fires only if Result or ResultPopup is present. If one is missing, it
		// defaults to false.
		boolean isCorrect = false;
		boolean result = false;
		boolean resultPopup = false;
		while (!(event == XmlPullParser.END_TAG && tagName.equals("SafeDrivingResult"))) {
			if (event == XmlPullParser.START_TAG) {
				if (tagName.equals("Result")) {
					isCorrect = true;
					// Only exactly 1 counts as true; any other integer is false.
					result = XmlParseUtils.parseInt(parser) == 1;
				} else if (tagName.equals("ResultPopup")) {
					isCorrect = true;
					resultPopup= XmlParseUtils.parseInt(parser) == 1;					
				}
			}
			
			event = parser.next();
			tagName = parser.getName();
		}
		
		// Worked case: Result 1 with ResultPopup absent gives onResult(true, false), while an
		// element with neither child calls nothing.
		if (isCorrect && listener != null)
			listener.onResult(result, resultPopup);
	}
	
	@Override
	public void parse(XmlPullParser parser, DisplayTarget requstor) throws IOException, XmlPullParserException {
		// Parse errors are rethrown unchanged, with no listener callback.
		try {
			parseResult(parser);
		} catch (XmlPullParserException e) {
			throw e;
		}
	}

	@Override
	public String getTagName() {
		// Same name that parseResult's loop waits for as its end tag.
		return "SafeDrivingResult";
	}

}
