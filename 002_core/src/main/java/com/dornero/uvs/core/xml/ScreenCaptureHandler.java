/*
 * Parses a ScreenCapture request into a ScreenCaptureInfo and hands it to the listener. parse
 * creates a fresh info object, and parseScreenCapture walks to the ScreenCapture end tag, passing
 * each SingleShot child to parseSingleShot. parseSingleShot fills in display, region, format,
 * quality and the save flags. A completed walk reports onCaptured; an XmlPullParserException
 * reports onFailure instead and is rethrown to the caller.
 */
package com.dornero.uvs.core.xml;

import com.dornero.uvs.core.capture.ScreenCaptureInfo;
import com.dornero.uvs.core.protocol.Connection;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ScreenCaptureHandler implements XmlElementParser {
	public interface ScreenCaptureListener {
		public void onCaptured(ScreenCaptureInfo info);
		public void onFailure();
	}
	
	private ScreenCaptureListener listener;
	public ScreenCaptureHandler(ScreenCaptureListener l) {
		listener = l;
	}

	@Override
	public String getName() {
		return "ScreenCapture";
	}
	
	@Override
	public void parse(XmlPullParser parser, Connection conn) throws IOException,
			XmlPullParserException {
		try {
			ScreenCaptureInfo info = new ScreenCaptureInfo();
			// parseScreenCapture only ever returns true, so reaching onCaptured means the end tag
			// was found. IOException is not caught here, so it propagates without an onFailure
			// call.
			if (parseScreenCapture(parser, info))
				listener.onCaptured(info);
		} catch(XmlPullParserException e) {
			listener.onFailure();
			throw e;
		}
	}
	
	private boolean parseScreenCapture(XmlPullParser parser, ScreenCaptureInfo info)
	throws IOException, XmlPullParserException {
		int event = parser.getEventType();
		String tag = parser.getName();
		
		do {
			if (event == XmlPullParser.END_TAG && tag.equals("ScreenCapture"))
				break;
			else if (event == XmlPullParser.START_TAG) {
				if (tag.equals("SingleShot")) {
					String val = parser.getAttributeValue(null, "request_id");
					// requestId keeps its prior value when the attribute is missing. When there
					// are several SingleShot elements, all of them write into the same info, and
					// later values overwrite earlier ones.
					if(val != null)
						info.requestId = val;
					
					// parseSingleShot starts on the SingleShot start tag and returns on its end
					// tag, so the outer loop resumes just past the nested element.
					parseSingleShot(parser, info);
				}
			}
			
			event = parser.next();
			tag = parser.getName();
		} while (true);
		
		return true;
	}
	
	private boolean parseSingleShot(XmlPullParser parser, ScreenCaptureInfo info)
	throws IOException, XmlPullParserException {
		int event = parser.getEventType();
		String tag = parser.getName();
		
		do {
			if (event == XmlPullParser.END_TAG && tag.equals("SingleShot"))
				break;
			else if (event == XmlPullParser.START_TAG) {
				if (tag.equals("DisplayID")) {
					info.displayId = XmlValues.readInt(parser);
				}
				else if (tag.equals("CaptureRegion")) {
					String val = parser.getAttributeValue(null, "full_region");
					// fullRegion is only ever set to true, and only for the exact string "true";
					// values such as "TRUE" or "1" leave the default in place. The text read
					// afterwards is discarded.
					if(val != null && val.equals("true"))
						info.fullRegion = true;
					XmlValues.readText(parser);
				}
				else if (tag.equals("FileType")) {
					String formatStr = XmlValues.readText(parser);
					if(formatStr == null)
						throw new XmlPullParserException("no file format was specified");
					int format = ScreenCaptureInfo.parseFormat(formatStr);
					// A FileType with no text, or one that parseFormat maps to -1, aborts the
					// whole capture with an exception, which parse turns into onFailure.
					if(format == -1) {
						throw new XmlPullParserException("invalid file format : " + formatStr);
					}
					info.format = format;
				}
				else if (tag.equals("Quality")) {
					info.quality = XmlValues.readInt(parser);
				}
				else if (tag.equals("SaveOnSource")) {
					info.saveOnSource = XmlValues.readBoolean(parser);
				}
				else if (tag.equals("SaveOnSink")) {
					info.saveOnSink = XmlValues.readBoolean(parser);
				}
			}
			event = parser.next();
			tag = parser.getName();
		} while (true);
		
		return true;
	}
}
