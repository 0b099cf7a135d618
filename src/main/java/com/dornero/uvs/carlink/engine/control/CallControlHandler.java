/*
 * Dispatches call-control commands from a CallControl XML element to a listener. parse passes the
 * parser to parseCallControl, which walks events until the closing CallControl tag. Each
 * AnswerCall or EndCall child is consumed by its own sub-parser and then reported, so the listener
 * is called once per child, in document order. Parse exceptions reach the caller unchanged.
 */
package com.dornero.uvs.carlink.engine.control;

import com.dornero.uvs.core.connection.DisplayTarget;
import com.dornero.uvs.core.protocol.messages.ElementHandler;
import com.dornero.uvs.core.protocol.messages.XmlParseUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CallControlHandler implements ElementHandler {
	public interface CallControlListener {
		void onEndCall();
		void onAnswerCall(boolean speakerMode);
	}

	CallControlListener listener;
	public CallControlHandler(CallControlListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void parse(XmlPullParser parser, DisplayTarget target) throws IOException, XmlPullParserException {
		// The caught exception is rethrown as is, and the listener gets no error notification.
		try {
			parseCallControl(parser);
		} catch (XmlPullParserException e) {
			throw e;
		}
	}

	/**
	 * Holds the SpeakerMode flag read from one AnswerCall element; it stays false when that child
	 * is absent.
	 */
	public class AnswerCallInfo {
		private boolean mSpeaker_mode;

		public void setSpeakerMode(boolean speaker_mode) {
			this.mSpeaker_mode = speaker_mode;
		}

		public boolean isSpeakerMode() {
			return mSpeaker_mode;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder("AnswerCallInfo=[mSpeaker_mode=" + mSpeaker_mode + ",]");
			return builder.toString();
		}
	}
	
	private boolean parseCallControl(XmlPullParser parser) throws IOException, XmlPullParserException {
		int event = parser.getEventType();
		String name = parser.getName();
		
		// The event type is tested first, so name, which is null for text events, is compared only
		// on tags.
		while (!(event == XmlPullParser.END_TAG && name.equals("CallControl"))) {
			
			if (event == XmlPullParser.START_TAG) {
				if (name.equals("AnswerCall")) {
					AnswerCallInfo aci = new AnswerCallInfo();
					parseAnswerCall(parser, aci);
					// parseAnswerCall has already advanced to the closing AnswerCall tag, so the
					// outer loop resumes after it.
					listener.onAnswerCall(aci.isSpeakerMode());
				} else if (name.equals("EndCall")) {
					parseEndCall(parser);
					listener.onEndCall();
				}
			}
			
			event = parser.next();
			name = parser.getName();
		}
		
		return true;
	}
	
	public boolean parseAnswerCall(XmlPullParser parser, AnswerCallInfo aci) throws IOException, XmlPullParserException {
		// Must be called on the AnswerCall start tag, otherwise require throws
		// XmlPullParserException.
		parser.require(XmlPullParser.START_TAG, "", "AnswerCall");
		int event = parser.getEventType();
		String name = parser.getName();
		
		while (!(event == XmlPullParser.END_TAG && name.equals("AnswerCall"))) {
			if (event == XmlPullParser.START_TAG) {
				if (name.equals("SpeakerMode")) {
					aci.setSpeakerMode(XmlParseUtils.parseBoolean(parser));
				}
			}
			
			event = parser.next();
			name = parser.getName();
		}
		
		return true;
	}
	
	public boolean parseEndCall(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, "", "EndCall");
		int event = parser.getEventType();
		String name = parser.getName();
		
		// Nothing inside EndCall is read; the loop only skips to its end tag so the caller
		// continues after it.
		while (!(event == XmlPullParser.END_TAG && name.equals("EndCall"))) {
			event = parser.next();
			name = parser.getName();
		}
		
		return true;
	}
	
	@Override
	public String getTagName() {
		return "CallControl";
	}
}
