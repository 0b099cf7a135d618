/*
 * Turns a MediaShareControl element into pause or resume calls on a listener.
 * parseMediaShareControl hands each VideoControl or AudioControl child to readCommand, which
 * returns the text of that child's Command element. The command becomes a BooleanEx that is true
 * only for MEDIA_PAUSE. parse then calls the listener only for the kinds that appeared. Any
 * XmlPullParserException is reported through onError and then rethrown.
 */
package com.dornero.uvs.core.xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.dornero.uvs.core.mediashare.AudioShareState;
import com.dornero.uvs.core.protocol.Connection;

public class MediaShareControlHandler implements XmlElementParser {


    /**
     * Receives the parsed result. bPause is true when the command was MEDIA_PAUSE and false for
     * any other known command.
     */
    public interface MediaShareControlListener {

        void setAudioControl(boolean bPause);
        void setVideoControl(boolean bPause);
        void onError();
    }
        
    public MediaShareControlHandler(MediaShareControlListener listener) {
        this.listener = listener;
    }
    

	@Override
	public String getName() {
		return "MediaShareControl";
	}

	private MediaShareControlListener listener;
	/**
	 * A boolean with a third, unset state, so parse can tell a control that never appeared from
	 * one that said false.
	 */
	public class BooleanEx {
		boolean value;
		boolean set = false;
		
		void setValue(boolean value) {
			this.value = value;
			set = true;
		}
		
		boolean isSet() {
			return set;
		}

		boolean getValue() {
			return value;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("BooleanEx=[");
			if (set) {
				sb.append(value);
			}
			else {
				// "NA" marks a value that was never set: "BooleanEx=[NA]" as opposed to
				// "BooleanEx=[false]".
				sb.append("NA");
			}
			sb.append("]");
			return sb.toString();
		}
	}

	@Override
	public void parse(XmlPullParser xpp, Connection conn) throws IOException, XmlPullParserException {

        try {
	    	BooleanEx audioControl = new BooleanEx();
	    	BooleanEx videoControl = new BooleanEx();

            parseMediaShareControl(xpp, audioControl, videoControl);
            
            // The listener is called only after the whole element is read, so a failure anywhere
            // means neither setter runs. For example, a valid AudioControl followed by an unknown
            // VideoControl command throws before setAudioControl is reached.
            if (audioControl.isSet()) {
            	listener.setAudioControl(audioControl.getValue());
            }
            if (videoControl.isSet()) {
            	listener.setVideoControl(videoControl.getValue());
            }

        } catch (XmlPullParserException e) {
            listener.onError();
            throw e;
        }
	}

	private void parseMediaShareControl(XmlPullParser xpp, BooleanEx audioControl,
			BooleanEx videoControl) throws IOException, XmlPullParserException {

        int eventType = xpp.getEventType();
        String name = xpp.getName();

        // The loop ends at the MediaShareControl end tag. A repeated VideoControl or AudioControl
        // calls setValue again, so the last one wins.
        for (; !(eventType == XmlPullParser.END_TAG && name.equals("MediaShareControl")); eventType = xpp.next(), name=xpp.getName()) {
            if (eventType == XmlPullParser.START_TAG) {
            	if (name.equals("VideoControl")) {
            		// readCommand scans forward to the next Command start tag, stopping at
            		// the end of VideoControl. The tag it finds is always inside
            		// VideoControl.
            		String cmd = readCommand(xpp);
                	try {
                		AudioShareState.PlaybackCommand cmdPlayback = AudioShareState.PlaybackCommand.valueOf(cmd);
                		videoControl.setValue(cmdPlayback == AudioShareState.PlaybackCommand.MEDIA_PAUSE);
                	}
                	catch (IllegalArgumentException | NullPointerException e) {
                		throw new XmlPullParserException("Unknown VideoControl command - " + cmd);
                	}
            	}
            	else if (name.equals("AudioControl")) {
            		String cmd = readCommand(xpp);
                	try {
                		AudioShareState.PlaybackCommand cmdPlayback = AudioShareState.PlaybackCommand.valueOf(cmd);
                		audioControl.setValue(cmdPlayback == AudioShareState.PlaybackCommand.MEDIA_PAUSE);
                	}
                	catch (IllegalArgumentException | NullPointerException e) {
                		throw new XmlPullParserException("Unknown AudioControl command - " + cmd);
                	}
            	}
            }
        }
	}


	// returns the text of the next Command element, or null if the enclosing element ends first
	private String readCommand(XmlPullParser xpp) throws IOException, XmlPullParserException {
        int eventType = xpp.getEventType();
        String name = xpp.getName();
        // The element the parser stands on when called is remembered, so the scan stops at the end
        // tag with that name.
        String parent = name;

        for (; !(eventType == XmlPullParser.END_TAG && name.equals(parent)); eventType = xpp.next(), name=xpp.getName()) {
            if (eventType == XmlPullParser.START_TAG) {
            	if (name.equals("Command")) {
            		return XmlValues.readText(xpp);
            	}
            }
        }
        return null;
	}
}
