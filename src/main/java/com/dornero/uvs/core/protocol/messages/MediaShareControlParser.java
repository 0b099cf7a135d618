/*
 * Turns a MediaShareControl XML element into audio and video blocking callbacks on the listener.
 * parse collects both flags into OptionalBoolean holders via parseControls, which uses readCommand
 * to take the text of the first Command inside each VideoControl or AudioControl element. Only
 * after the whole element has been read does it report audio first, then video, and only for the
 * controls that appeared. A malformed command ends parsing with onError and the exception
 * rethrown.
 */
package com.dornero.uvs.core.protocol.messages;

import com.dornero.uvs.core.connection.DisplayTarget;
import com.dornero.uvs.core.mediashare.MediaShareInfo.MediaState;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MediaShareControlParser implements ElementHandler {

	private MediaShareControlListener listener;
	
	public interface MediaShareControlListener {
		void onVideoControl(boolean blocked);
		void onAudioControl(boolean blocked);
		void onError();
	}
	
	public MediaShareControlParser(MediaShareControlListener listener) {
		this.listener = listener;
	}

	@Override
	public void parse(XmlPullParser parser, DisplayTarget requestor) throws IOException, XmlPullParserException {
		try
		{
			// The holders tell a control that was absent from one that was present with false, so
			// an absent control triggers no callback.
			OptionalBoolean audioControl = new OptionalBoolean();
			OptionalBoolean videoControl = new OptionalBoolean();
			parseControls(parser, audioControl, videoControl);
			// No callbacks fire until the end tag is reached, so a bad VideoControl following a
			// good AudioControl reports nothing but onError.
			if (audioControl.isSet())
				listener.onAudioControl(audioControl.getValue());
			if (videoControl.isSet())
				listener.onVideoControl(videoControl.getValue());
		} catch (XmlPullParserException ex) {
			// Only XmlPullParserException reaches here, which includes the unknown-command cases
			// that parseControls converts below.
			listener.onError();
			throw ex;
		}
		
	}
	
	private void parseControls(XmlPullParser parser, OptionalBoolean audioControl, OptionalBoolean videoControl) throws IOException, XmlPullParserException
	{
		int event = parser.getEventType();
		String tagName = parser.getName();
		
		// The parser is expected on the MediaShareControl start tag; every descendant start tag is
		// visited, and a repeated control element overwrites the earlier value.
		while (!(event == XmlPullParser.END_TAG && tagName.equals("MediaShareControl"))) {
			if (event == XmlPullParser.START_TAG) {
				if (tagName.equals("VideoControl")) {
					// Searches forward for the first Command element and stops at the end of
					// VideoControl.
					String state = readCommand(parser);
					try {
						// A control with no Command child gets the same treatment as an
						// unrecognised command name, reported as "Unknown VideoControl command -
						// null".
						if (state == null)
							throw new IllegalArgumentException();
						MediaState mstate = MediaState.valueOf(state);
						// Blocked means the command was exactly MEDIA_PAUSE; any other valid
						// MediaState name yields false, and a name that is not a constant makes
						// valueOf throw.
						videoControl.setValue(mstate == MediaState.MEDIA_PAUSE);
					} catch (IllegalArgumentException ex) {
						throw new XmlPullParserException("Unknown VideoControl command - " + state);
					}
				}
				else if (tagName.equals("AudioControl")) {
					String state = readCommand(parser);
					try {
						if (state == null)
							throw new IllegalArgumentException();
						MediaState mstate = MediaState.valueOf(state);
						audioControl.setValue(mstate == MediaState.MEDIA_PAUSE);
					} catch (IllegalArgumentException ex) {
						throw new XmlPullParserException("Unknown AudioControl command - " + state);
					}
				}
			}
			event = parser.next();
			tagName = parser.getName();
		}
	}
	
	private String readCommand(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		int event = parser.getEventType();
		String tagName = parser.getName();
		String parent = tagName;
		
		// The end condition uses the name of the element the parser started on, so the search
		// cannot run past the enclosing control; null means no Command was found before that end
		// tag.
		while (!(event == XmlPullParser.END_TAG && tagName.equals(parent))) {
			if (event == XmlPullParser.START_TAG) {
				if (tagName.equals("Command")) {
					return XmlParseUtils.parseText(parser);
				}
			}
			event = parser.next();
			tagName = parser.getName();
		}
		return null;
	}

	@Override
	public String getTagName() {
		return "MediaShareControl";
	}

	/**
	 * Records a boolean together with whether it was ever set; toString prints "BooleanEx=[true]"
	 * or "BooleanEx=[NA]".
	 */
	public class OptionalBoolean {
		boolean value;
		boolean isSet;
		
		public OptionalBoolean() {
			isSet = false;
		}
		
		void setValue(boolean value) {
			this.value = value;
			isSet = true;
		}
		
		boolean isSet() {
			return isSet;
		}
		
		boolean getValue() {
			return value;
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("BooleanEx=[");
			if (isSet)
				sb.append(value);
			else
				sb.append("NA");
			sb.append("]");
			return sb.toString();
		}
	}
}
