/*
 * Turns a MediaControl element into a media command and sends it through one of two callbacks,
 * depending on whether a press state was given. parseMediaControl looks for the first Command tag
 * and reads its optional down attribute and its text. It then maps the text through
 * MediaControl.parseCommand. An unknown command becomes an XmlPullParserException, which parse
 * reports through onParseError and rethrows.
 */
package com.dornero.uvs.core.protocol.messages;

import com.dornero.uvs.core.MediaControl;
import com.dornero.uvs.core.connection.DisplayTarget;

import java.io.IOException;
import java.util.NoSuchElementException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MediaControlParser implements ElementHandler {
	public interface MediaControlCallback {
		public void onParseError();
		public void onCommand(MediaControl.MediaCommand command);
		public void onCommandWithState(MediaControl.MediaCommand command, boolean down);
	}
	private MediaControlCallback listener;

	/**
	 * Constructor
	 * @param callback
	 */
	public MediaControlParser(MediaControlCallback callback) {
		listener = callback;
	}
	
	@Override
	public void parse(XmlPullParser parser, DisplayTarget dt)
			throws IOException, XmlPullParserException {
		try {
			parseMediaControl(parser);
		} catch (XmlPullParserException e) {
			listener.onParseError();
			throw e;
		}
	}

	/**
	 * parse <MediaControl> node
	 * @param parser
	 * @return
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	private String parseMediaControl(XmlPullParser parser) throws IOException, XmlPullParserException {
		int eventType  = parser.getEventType();
		String tagName = parser.getName();

		String text = null;
		boolean down = false;
		boolean hasState = false;
		boolean isEndDoc = (eventType == XmlPullParser.END_TAG && tagName.equals("MediaControl"));
		while(!isEndDoc) {
			if(eventType == XmlPullParser.START_TAG) {
				if(tagName.equals("Command")) {
					// Read before parseText is called, while the current event is still the
					// Command start tag.
					String downString = parser.getAttributeValue(null, "down");
					text = XmlParseUtils.parseText(parser);
					if(downString != null) {
						hasState = true;
						// parseBoolean treats "true" in any case as true and anything else as
						// false, so down="1" gives false but still routes to onCommandWithState.
						down = Boolean.parseBoolean(downString);
					}
					// Only the first Command is handled; the loop exits without stepping through
					// the rest of the MediaControl element.
					break;
				}
			}
			eventType = parser.next();
			tagName = parser.getName();
			isEndDoc = (eventType == XmlPullParser.END_TAG && tagName.equals("MediaControl"));
		}
		
		try {
			//text가 null인경우 NoSuchElementException 핸들링 필요
			if(hasState)
			{
				listener.onCommandWithState(MediaControl.parseCommand(text), down);
			}
			else 
			{
				listener.onCommand(MediaControl.parseCommand(text));
			}
		} catch (NoSuchElementException e) {
			throw new XmlPullParserException("Unknown command - " + text);
		}
		
		// parse ignores this returned text.
		return text;
	}

	/* (non-Javadoc)
	 * @see com.dornero.uvs.core.protocol.messages.ElementHandler#getTagName()
	 */
	@Override
	public String getTagName() {
		return "MediaControl";
	}
}
