/*
 * Parses an AudioShare element into an AudioShareState and builds the matching response document.
 * parse reads the activation attribute, the Transport name and Port, and the AudioInfo fields. It
 * then sets request to false with 0 and play to true before passing the state and connection to
 * the listener. toXml writes the hook support flag, transport and port from a state, then lets
 * MediaShareHandler.writeTransport add the audio info.
 */
package com.dornero.uvs.core.xml;

import android.util.Xml;

import com.dornero.uvs.core.mediashare.AudioInfo;
import com.dornero.uvs.core.mediashare.AudioShareState;
import com.dornero.uvs.core.protocol.Connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class AudioShareParser implements XmlElementParser {
	/**
	 * onError is called only for XmlPullParserException; IOException and runtime exceptions leave
	 * parse without it.
	 */
	public interface AudioShareListener {
		public void onError();
		public void onAudioShare(AudioShareState audioShareState, Connection connection);
	}

	AudioShareListener listener = null;

	public AudioShareParser(AudioShareListener listener) {
		this.listener = listener;
	}

	@Override
	public String getName() {
		return "AudioShare";
	}

	@Override
	public void parse(XmlPullParser parser, Connection conn) throws IOException, XmlPullParserException {
		try {
			AudioShareState audioShare = new AudioShareState();
			parseAudioShare(parser, audioShare);

			// These are set after parsing, so every delivered state has these values whatever the
			// XML contained.
			audioShare.setRequest(false, 0);
			audioShare.setPlay(true);

			listener.onAudioShare(audioShare, conn);
		} 
		catch(XmlPullParserException e) {
			listener.onError();
			throw e;
		}
	}

	private boolean parseAudioShare(final XmlPullParser parser, AudioShareState audioShare) throws IOException, XmlPullParserException {
		int event = parser.getEventType();
		String tag = parser.getName();

		// The start tag must carry activation: a missing attribute gives null and equals throws
		// NullPointerException, while any value other than exactly true deactivates.
		if ( parser.getAttributeValue(null, "activation" ).equals( "true" ) ) {
			audioShare.setActivation( true );
		} else {
			audioShare.setActivation( false );
		}

		while ((event == XmlPullParser.END_TAG && tag.equals("AudioShare")) == false) {
			if (event == XmlPullParser.START_TAG) {
				if (tag.equals("Transport")) {
					parseTransport(parser, audioShare);
				}
				else if (tag.equals("AudioInfo")) {
					parseAudioInfo(parser, audioShare);
				}
			}

			event = parser.next();
			tag = parser.getName();
		}

		return true;

	}

	private boolean parseTransport(XmlPullParser parser, AudioShareState audioShare) throws IOException, XmlPullParserException {
		// require throws XmlPullParserException unless the parser sits on a Transport start tag,
		// and parse reports that through onError.
		parser.require( XmlPullParser.START_TAG, "", "Transport");
		int event = parser.getEventType();
		String tag = parser.getName();

		// The name attribute is read before the loop, while the start tag is still current; the
		// first iteration then only advances past it.
		audioShare.setTransport( parser.getAttributeValue( null, "name" ) );

		while ((event == XmlPullParser.END_TAG && tag.equals("Transport")) == false) {
			if (event == XmlPullParser.START_TAG) {
				if (tag.equals("Port")) {
					audioShare.setPort( XmlValues.readInt(parser) );
				}
			}

			event = parser.next();
			tag = parser.getName();
		}

		return true;
	}

	private boolean parseAudioInfo(XmlPullParser parser, AudioShareState audioShare) throws IOException, XmlPullParserException {
		parser.require( XmlPullParser.START_TAG, "", "AudioInfo");
		int event = parser.getEventType();
		String tag = parser.getName();

		// Each AudioInfo element gets a new object, handed to the state only after its end tag.
		AudioInfo audioInfo = new AudioInfo();

		while ((event == XmlPullParser.END_TAG && tag.equals("AudioInfo")) == false) {
			if (event == XmlPullParser.START_TAG) {
				if (tag.equals("Codec")) {
					// The codec comes from the name attribute, not from element text.
					audioInfo.setCodec( parser.getAttributeValue(null, "name") );
				}
				else if (tag.equals("Channels")) {
					audioInfo.setChannels( XmlValues.readInt(parser) );
				}
				else if (tag.equals("Bits")) {
					audioInfo.setBits( XmlValues.readInt(parser) );
				}
				else if (tag.equals("SampleRate")) {
					audioInfo.setSampleRate( XmlValues.readInt(parser) );
				}
				else if (tag.equals("Bitrate")) {
					audioInfo.setBitrate( XmlValues.readInt(parser) );
				}
				else if (tag.equals("MinBitrate")) {
					audioInfo.setMinBitrate( XmlValues.readInt(parser) );
				}
			}

			event = parser.next();
			tag = parser.getName();
		}

		audioShare.setAudioInfo( audioInfo );

		return true;
	}

	public static String toXml(AudioShareState audioShareState) {
		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		audioShareState.getAudioInfo();
		try {
			serializer.setOutput(buffer, "UTF-8");

			serializer.startDocument("UTF-8", true);
			{
				serializer.startTag(null, "UVS");
				{
					serializer.startTag(null, "AudioShare").attribute(null, "version", "1.0")
														   .attribute(null, "type", "response")
														   .attribute(null, "activation", "true");

					serializer.startTag(null, "Support").attribute(null, "name", "AUDIO_HOOK");
					// getAudioInfo() must be non-null, since isHookSupported is called on it.
					serializer.text( (audioShareState.getAudioInfo().isHookSupported()) ? "true" : "false")
							  .endTag(null, "Support");

					// For a transport x on port 5000 this yields <Transport
					// name="x"><Port>5000</Port></Transport>.
					serializer.startTag(null, "Transport").attribute(null, "name", audioShareState.getTransport());
					serializer.startTag(null, "Port")
							  .text(Integer.toString(audioShareState.getPort()))
							  .endTag(null, "Port");
					serializer.endTag(null, "Transport");

					// writeTransport runs after Transport is closed, so whatever it writes lands
					// inside AudioShare after the Transport element.
					MediaShareHandler.writeTransport(serializer, audioShareState.getAudioInfo());

					serializer.endTag(null, "AudioShare");
				}
				serializer.endTag(null, "UVS");
			}
			serializer.endDocument();

			serializer.flush();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Serializer errors are only printed, so a failure returns the partial text written so
		// far.
		return buffer.toString();
	}
}
