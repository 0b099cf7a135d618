/*
 * Reads a ScreenCapture element into a fresh ScreenCaptureInfo. The outer loop runs to the closing
 * tag and hands each SingleShot child to parseSingleShot, which copies its known children into the
 * same object. The listener gets onCaptureParsed only after the whole element has been read. An
 * XmlPullParserException from any step instead triggers onParseError and is rethrown, while an
 * IOException passes through with no callback.
 */
package com.dornero.uvs.core.protocol.messages;

import com.dornero.uvs.core.capture.ScreenCaptureInfo;
import com.dornero.uvs.core.connection.DisplayTarget;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ScreenCaptureHandler implements ElementHandler
{
	// Interface
	//
	public interface ScreenCaptureListener
	{
		void onCaptureParsed(ScreenCaptureInfo info);
		void onParseError();
	}
	
	private ScreenCaptureListener listener = null;
	
	@Override
	public void parse(XmlPullParser parser, DisplayTarget display) throws IOException, XmlPullParserException
	{
		try {
			ScreenCaptureInfo capture = new ScreenCaptureInfo();
			parseScreenCapture(parser, capture);
			
			listener.onCaptureParsed(capture);
		} catch (XmlPullParserException e) {
			listener.onParseError();
			throw e;
		}
	}
	
	public ScreenCaptureHandler(ScreenCaptureListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public String getTagName() {
		return "ScreenCapture";
	}
	
	
	private boolean parseScreenCapture(XmlPullParser parser, ScreenCaptureInfo info) throws IOException, XmlPullParserException
	{
		int eventType = parser.getEventType();
		String name = parser.getName();

		boolean isClose = false;
		while ((isClose = (eventType == XmlPullParser.END_TAG && name.equals("ScreenCapture"))) != true)
		{
			if (eventType == XmlPullParser.START_TAG && name.equals("SingleShot"))
			{
				// request_id is optional; when it is absent, the field keeps the value
				// ScreenCaptureInfo gave it. With several SingleShot children, later ones
				// overwrite earlier values.
				String requestId = parser.getAttributeValue(null, "request_id");
				if (requestId != null)
					info.requestId = requestId;
				parseSingleShot(parser, info);
			}
			eventType = parser.next();
			name = parser.getName();
		}

		return true;
	}
	
	private boolean parseSingleShot(XmlPullParser parser, ScreenCaptureInfo info) throws IOException, XmlPullParserException
	{
		int eventType = parser.getEventType();
		String name = parser.getName();

		boolean isClose = false;
		while ((isClose = (eventType == XmlPullParser.END_TAG && name.equals("SingleShot"))) != true)
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				// Each helper consumes the child's text and stops on its end tag, so the next() at
				// the bottom of the loop moves past that child.
				if (name.equals("DisplayID"))
				{
					int displayId = XmlParseUtils.parseInt(parser);
					info.displayId = displayId;
				}
				else if (name.equals("CaptureRegion"))
				{
					// fullRegion is only ever set to true, and only for the exact string "true".
					// The element still needs text content, because parseText throws on an empty
					// element such as <CaptureRegion full_region="true"/>.
					String text = parser.getAttributeValue(null, "full_region");
					if (text != null && text.equals("true"))
						info.fullRegion = true;
					
					XmlParseUtils.parseText(parser);
				}
				else if (name.equals("FileType"))
				{
					String fileType = XmlParseUtils.parseText(parser);
					if (fileType == null)
						throw new XmlPullParserException("no file format was specified");
						
					// parseFormat yields -1 for a type it does not know. That is turned into a
					// parse error, so the listener hears onParseError instead of getting a capture
					// with no valid format.
					int format = ScreenCaptureInfo.parseFormat(fileType);
					if (format == -1)
						throw new XmlPullParserException("invalid file format : " + fileType);
						
					info.format = format;
				}
				else if (name.equals("Quality"))
				{
					int quality = XmlParseUtils.parseInt(parser);
					info.quality = quality;
				}
                else if (name.equals("SaveOnSource"))
				{
					boolean save = XmlParseUtils.parseBoolean(parser);
					info.saveOnSource = save;
				}
				else if (name.equals("SaveOnSink"))
				{
					boolean save = XmlParseUtils.parseBoolean(parser);
					info.saveOnSink = save;
				}
			}
			eventType = parser.next();
			name = parser.getName();
		}

		return true;
	}

}
