/*
 * Reads a MediaShare XML element into a MediaShareInfo and also writes a MediaShareInfo back out
 * as a response document. parse builds the info through a chain of private readers, each of which
 * starts on its own start tag and scans every nested start tag until its matching end tag. The
 * readers fill transport, time sync, audio and video descriptions, and the result goes to the
 * listener together with the requesting DisplayTarget. The static write methods emit the same
 * element names for toXml, which returns the serialized string, or null when serialization fails.
 */
package com.dornero.uvs.core.protocol.messages;

import android.util.Xml;

import com.dornero.uvs.core.connection.DisplayTarget;
import com.dornero.uvs.core.mediashare.AudioInfo;
import com.dornero.uvs.core.mediashare.BufferInfo;
import com.dornero.uvs.core.mediashare.MediaShareInfo;
import com.dornero.uvs.core.mediashare.MediaShareInfo.MediaState;
import com.dornero.uvs.core.mediashare.MultiTrackAudioInfo;
import com.dornero.uvs.core.mediashare.TimeSettings;
import com.dornero.uvs.core.mediashare.VideoInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MediaShareParser implements ElementHandler {

	MediaShareListener listener;
	
	public interface MediaShareListener {
		void onMediaShare(MediaShareInfo mediaShare, DisplayTarget requester);
		void onError();
	}
	
	public MediaShareParser(MediaShareListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public void parse(XmlPullParser parser, DisplayTarget requstor) throws IOException, XmlPullParserException {
		try
		{
			// The listener gets a freshly built info, or on an XmlPullParserException gets onError
			// before the exception propagates; other exceptions, such as a NumberFormatException
			// from an attribute, bypass onError.
			MediaShareInfo mediaShare = new MediaShareInfo();
			parseMediaShare(parser, mediaShare);
			// Audio-only is forced to false after parsing, whatever the element contained.
			mediaShare.setAudioOnly(false);
			listener.onMediaShare(mediaShare, requstor);
		}
		catch (XmlPullParserException ex) {
			listener.onError();
			throw ex;
		}
	}

	private boolean parseMediaShare(XmlPullParser parser, MediaShareInfo gen) throws IOException, XmlPullParserException
	{
		int event = parser.getEventType();
		String tagName = parser.getName();
		// Only the exact string "true" enables activation; "TRUE", "1" or any other value sets it
		// to false.
		String activation = parser.getAttributeValue(null, "activation");
		
		if (activation.equals("true"))
			gen.setActivation(true);
		else
			gen.setActivation(false);
		
		// Each sub-reader leaves the parser on its own end tag, so the next() below moves past it
		// without the outer loop seeing that element's children.
		while (!(event == XmlPullParser.END_TAG && tagName.equals("MediaShare"))) {
			if (event == XmlPullParser.START_TAG) {
				if (tagName.equals("Transport"))
					parseTransport(parser, gen);
				else if (tagName.equals("TimeSync"))
					parseTimeSync(parser, gen.getExtras());
				else if (tagName.equals("AudioInfo"))
					parseAudioInfoElement(parser, gen);
				else if (tagName.equals("VideoInfo"))
					parseVideoInfoElement(parser, gen);
				else if (tagName.equals("SupportedAudioList")) {
					// The SupportedAudioList branch clears the channel list first, but a top-level
					// AudioInfo only appends. So with AudioInfo A followed by a list holding B and
					// C, the channels end as B, C; with the list first and A after it, they end as
					// B, C, A.
					gen.clearChannels();
					parseSupportedAudioList(parser, gen);
				}
				else if (tagName.equals("SupportedVideoList")) {
					gen.clearRvis();
					parseSupportedVideoList(parser, gen);
				}
			}
			event = parser.next();
			tagName = parser.getName();
		}
		return true;
	}
	
	private boolean parseTransport(XmlPullParser parser, MediaShareInfo gen) throws IOException, XmlPullParserException
	{
		// Precondition: the parser is on a Transport start tag with an empty namespace, or require
		// throws XmlPullParserException.
		parser.require(XmlPullParser.START_TAG, "", "Transport");
		int event = parser.getEventType();
		String tagName = parser.getName();
		
		gen.setTransport(parser.getAttributeValue(null, "name"));
		
		while (!(event == XmlPullParser.END_TAG && tagName.equals("Transport"))) {
			if (event == XmlPullParser.START_TAG) {
				if (tagName.equals("Port"))
					gen.setPort(XmlParseUtils.parseInt(parser));
				else if (tagName.equals("Packetization")) {
					String value = parser.getAttributeValue(null, "type");
					// When the Packetization element has no type attribute the level defaults to
					// 1; the element text gives the on/off flag.
					int level = 1;
					if (value != null) {
						level = Integer.parseInt(value);
					}
					gen.setPacketization(XmlParseUtils.parseBoolean(parser), level);
				}
				else if (tagName.equals("Mode"))
					gen.setModeName(XmlParseUtils.parseText(parser));
			}

			event = parser.next();
			tagName = parser.getName();
		}
		
		return true;
	}
	
	private boolean parseTimeSync(XmlPullParser parser, TimeSettings settings) throws IOException, XmlPullParserException
	{
		parser.require(XmlPullParser.START_TAG, "", "TimeSync");
		int event = parser.getEventType();
		String tagName = parser.getName();
		
		// The type attribute must be present and numeric, since Integer.parseInt is applied to it
		// directly.
		settings.setType(Integer.parseInt(parser.getAttributeValue(null, "type")));
		
		while (!(event == XmlPullParser.END_TAG && tagName.equals("TimeSync"))) {
			if (event == XmlPullParser.START_TAG) {
				if (tagName.equals("Port"))
					settings.setPort(XmlParseUtils.parseInt(parser));
				else if (tagName.equals("IntervalWhenStable"))
					settings.setMaxInterval(XmlParseUtils.parseInt(parser));
				else if (tagName.equals("IntervalWhenUnstable"))
					settings.setInterval(XmlParseUtils.parseInt(parser));
				else if (tagName.equals("StableCount"))
					settings.setStableCount(XmlParseUtils.parseInt(parser));
				else if (tagName.equals("NetworkLatencyLimit"))
					settings.setLatencyLimit(XmlParseUtils.parseInt(parser));
			}

			event = parser.next();
			tagName = parser.getName();
		}
		
		return true;
	}
	
	private boolean parseBufferingInfo(XmlPullParser parser, BufferInfo info) throws IOException, XmlPullParserException
	{
		parser.require(XmlPullParser.START_TAG, "", "BufferingInfo");
		int event = parser.getEventType();
		String tagName = parser.getName();
		
		// The BufferingInfo type attribute carries the buffer count; writeBufferingInfo writes it
		// back to the same attribute.
		info.setBufferCount(Integer.parseInt(parser.getAttributeValue(null, "type")));
		
		while (!(event == XmlPullParser.END_TAG && tagName.equals("BufferingInfo"))) {
			if (event == XmlPullParser.START_TAG) {
				if (tagName.equals("MinBufferSize"))
					info.setMinSize(XmlParseUtils.parseInt(parser));
				else if (tagName.equals("BufferingTime"))
					info.setTime(XmlParseUtils.parseInt(parser));
			}

			event = parser.next();
			tagName = parser.getName();
		}
		
		return true;
	}
	
	private boolean parseAudioInfo(XmlPullParser parser, AudioInfo ai) throws IOException, XmlPullParserException
	{
		parser.require(XmlPullParser.START_TAG, "", "AudioInfo");
		int event = parser.getEventType();
		String tagName = parser.getName();
		
		while (!(event == XmlPullParser.END_TAG && tagName.equals("AudioInfo"))) {
			if (event == XmlPullParser.START_TAG) {
				// All descendant start tags are visited, so Bitrate and MinBitrate are found even
				// when nested inside Codec, the layout writeAudioInfoList produces.
				if (tagName.equals("TrackID"))
					ai.setTrack(XmlParseUtils.parseInt(parser));
				else if (tagName.equals("Codec"))
					ai.setCodec(parser.getAttributeValue(null, "name"));
				else if (tagName.equals("Channels"))
					ai.setChannels(XmlParseUtils.parseInt(parser));
				else if (tagName.equals("Bits"))
					ai.setBits(XmlParseUtils.parseInt(parser));
				else if (tagName.equals("Profile"))
					ai.setProfile(XmlParseUtils.parseText(parser));
				else if (tagName.equals("SampleRate"))
					ai.setSampleRate(XmlParseUtils.parseInt(parser));
				else if (tagName.equals("Bitrate"))
					ai.setBitrate(XmlParseUtils.parseInt(parser));
				else if (tagName.equals("MinBitrate"))
					ai.setMinBitrate(XmlParseUtils.parseInt(parser));
				else if (tagName.equals("InitialState"))
				{
					String state = XmlParseUtils.parseText(parser);
					try {
						// InitialState MEDIA_PAUSE marks the track as initially blocked and any
						// other valid state as unblocked; a name that is not a MediaState constant
						// becomes an XmlPullParserException, which parse reports through onError.
						MediaState mstate = MediaState.valueOf(state);
						ai.setInitialBlocking(mstate == MediaState.MEDIA_PAUSE);
					} catch (IllegalArgumentException ex) {
						throw new XmlPullParserException("Unknown Audio InitialState - " + state);
					}
				}
				else if (tagName.equals("BufferingInfo"))
				{
					parseBufferingInfo(parser, ai.getBufferInfo());
				}
			}

			event = parser.next();
			tagName = parser.getName();
		}
		
		return true;
	}
	
	private boolean parseVideoInfo(XmlPullParser parser, VideoInfo vi) throws IOException, XmlPullParserException
	{
		parser.require(XmlPullParser.START_TAG, "", "VideoInfo");
		int event = parser.getEventType();
		String tagName = parser.getName();
		
		while (!(event == XmlPullParser.END_TAG && tagName.equals("VideoInfo"))) {
			if (event == XmlPullParser.START_TAG) {
				if (tagName.equals("Codec"))
					vi.setCodec(parser.getAttributeValue(null, "name"));
				else if (tagName.equals("Fps"))
					vi.setFps(XmlParseUtils.parseInt(parser));
				else if (tagName.equals("Quality"))
					vi.setQuality(XmlParseUtils.parseInt(parser));
				else if (tagName.equals("Bitrate"))
					vi.setBitrate(XmlParseUtils.parseInt(parser));
				else if (tagName.equals("InitialState"))
				{
					String state = XmlParseUtils.parseText(parser);
					try {
						MediaState mstate = MediaState.valueOf(state);
						vi.setInitialBlocking(mstate == MediaState.MEDIA_PAUSE);
					} catch (IllegalArgumentException ex) {
						throw new XmlPullParserException("Unknown Video InitialState - " + state);
					}
				}
				else if (tagName.equals("BufferingInfo"))
					parseBufferingInfo(parser, vi.getBitrateInfo());
			}

			event = parser.next();
			tagName = parser.getName();
		}
		
		return true;
	}
	
	/**
	 * A top-level VideoInfo is appended to the existing list; only a SupportedVideoList clears it
	 * first.
	 */
	private boolean parseVideoInfoElement(XmlPullParser parser, MediaShareInfo gen) throws IOException, XmlPullParserException
	{
		VideoInfo vi = new VideoInfo();
		parseVideoInfo(parser, vi);
		gen.addRvi(vi);
		
		return true;
	}
	
	private boolean parseAudioInfoElement(XmlPullParser parser, MediaShareInfo gen) throws IOException, XmlPullParserException
	{
		AudioInfo ai = new AudioInfo();
		parseAudioInfo(parser, ai);
		gen.addChannel(ai);
		return true;
	}
	
	private boolean parseSupportedAudioList(XmlPullParser parser, MediaShareInfo gen) throws IOException, XmlPullParserException
	{
		// Only AudioInfo children are read; any other child is stepped over by the loop.
		parser.require(XmlPullParser.START_TAG, "", "SupportedAudioList");
		int event = parser.getEventType();
		String tagName = parser.getName();
		
		while (!(event == XmlPullParser.END_TAG && tagName.equals("SupportedAudioList"))) {
			if (event == XmlPullParser.START_TAG) {
				if (tagName.equals("AudioInfo")) 
				{
					AudioInfo ai = new AudioInfo();
					parseAudioInfo(parser, ai);
					gen.addChannel(ai);
				}
			}

			event = parser.next();
			tagName = parser.getName();
		}
		
		return true;
	}
	
	private boolean parseSupportedVideoList(XmlPullParser parser, MediaShareInfo gen) throws IOException, XmlPullParserException
	{
		parser.require(XmlPullParser.START_TAG, "", "SupportedVideoList");
		int event = parser.getEventType();
		String tagName = parser.getName();
		
		while (!(event == XmlPullParser.END_TAG && tagName.equals("SupportedVideoList"))) {
			if (event == XmlPullParser.START_TAG) {
				if (tagName.equals("VideoInfo"))
				{
					VideoInfo vi = new VideoInfo();
					parseVideoInfo(parser, vi);
					gen.addRvi(vi);
				}
			}

			event = parser.next();
			tagName = parser.getName();
		}
		
		return true;
	}
	
	@Override
	public String getTagName() {
		return "MediaShare";
	}
	
	// Serialize part
	private static void writeVideoInfo(XmlSerializer serilizer, VideoInfo vi) throws IOException
	{
		// Quality and Bitrate are written nested inside Codec, before it closes, and Fps follows
		// as a sibling; InitialState is not written.
		serilizer.startTag(null, "VideoInfo");
		serilizer.startTag(null, "Codec").attribute(null, "name", vi.getCodec());
		XmlParseUtils.writeIntTag(serilizer, "Quality", vi.getQuality());
		XmlParseUtils.writeIntTag(serilizer, "Bitrate", vi.getBitrate());
		serilizer.endTag(null, "Codec"); // Codec
		XmlParseUtils.writeIntTag(serilizer, "Fps", vi.getFps());
		writeBufferingInfo(serilizer, vi.getBitrateInfo());
		serilizer.endTag(null, "VideoInfo");
	}

	public static void writeAudioInfoList(XmlSerializer serilizer, MultiTrackAudioInfo listInfo) throws IOException
	{
       	// An empty valid list throws IllegalStateException, which toXml catches and turns into a
       	// null result.
       	ArrayList<AudioInfo> list = listInfo.getValidAudioInfos();
        if (list.size() == 0) throw new IllegalStateException("no audio info");
    	// With exactly one audio entry each AudioInfo gets a Support=true child; with two or more,
    	// no Support tag is written.
    	boolean isLegacy = list.size() == 1;
        for (AudioInfo ai : list)
        {
    		serilizer.startTag(null, "AudioInfo");
    		if (isLegacy)
    			XmlParseUtils.writeBooleanTag(serilizer, "Support", true);
    		XmlParseUtils.writeIntTag(serilizer, "TrackID", ai.getTrack());
    		serilizer.startTag(null, "Codec").attribute(null, "name", ai.getCodec());
    		XmlParseUtils.writeIntTag(serilizer, "Bitrate", ai.getBitrate());
    		XmlParseUtils.writeIntTag(serilizer, "MinBitrate", ai.getMinBitrate());
    		serilizer.endTag(null, "Codec"); // Codec
    		XmlParseUtils.writeIntTag(serilizer, "Channels", ai.getChannels());
    		XmlParseUtils.writeIntTag(serilizer, "Bits", ai.getBits());
    		XmlParseUtils.writeTag(serilizer, "Profile", ai.getProfile());
    		XmlParseUtils.writeIntTag(serilizer, "SampleRate", ai.getSampleRate());
    		writeBufferingInfo(serilizer, ai.getBufferInfo());
    		serilizer.endTag(null, "AudioInfo");
        }
	}
	
	private static void writeBufferingInfo(XmlSerializer serializer, BufferInfo bufInfo) throws IOException
	{
		serializer.startTag(null, "BufferingInfo");
		// The buffer count goes into the type attribute, matching what parseBufferingInfo reads.
		serializer.attribute(null, "type", Integer.toString(bufInfo.getBufferCount()));
		XmlParseUtils.writeIntTag(serializer, "BufferingTime", bufInfo.getTime());
		XmlParseUtils.writeIntTag(serializer, "MinBufferSize", bufInfo.getMinSize());
		serializer.endTag(null, "BufferingInfo");
	}

	private static void writeTimeSync(XmlSerializer serilizer, TimeSettings ts) throws IOException
	{
		serilizer.startTag(null, "TimeSync");
		serilizer.attribute(null, "type", Integer.toString(ts.getType()));
		XmlParseUtils.writeIntTag(serilizer, "Port", ts.getPort());
		XmlParseUtils.writeIntTag(serilizer, "IntervalWhenUnstable", ts.getInterval());
		XmlParseUtils.writeIntTag(serilizer, "IntervalWhenStable", ts.getMaxInterval());
		XmlParseUtils.writeIntTag(serilizer, "StableCount", ts.getStableCount());		
		XmlParseUtils.writeIntTag(serilizer, "NetworkLatencyLimit", ts.getLatencyLimit());
		serilizer.endTag(null, "TimeSync");
	}
	
	private static void writeTransport(XmlSerializer serilizer, MediaShareInfo info) throws IOException
	{
		serilizer.startTag(null, "Transport").attribute(null, "name", info.getTransport());
		XmlParseUtils.writeIntTag(serilizer, "Port", info.getPort());
		
		// The packetization level goes into the type attribute and the packetized flag into the
		// element text, the two values parseTransport reads back.
		serilizer.startTag(null, "Packetization").attribute(null, "type", Integer.toString(info.getPacketizationLevel()));
		serilizer.text(Boolean.toString(info.isPacketized()));
		serilizer.endTag(null, "Packetization");
		
		// Mode is written only when a mode name is set, so a null name leaves the element out.
		if (info.getModeName() != null)
			XmlParseUtils.writeTag(serilizer, "Mode", info.getModeName());
		serilizer.endTag(null, "Transport");
	}
	
	public static String toXml(MediaShareInfo info)
	{
		XmlSerializer serilizer = Xml.newSerializer();
		ByteArrayOutputStream outputstream = new ByteArrayOutputStream();  
		// The indent-output feature makes the serializer add line breaks and indentation, so the
		// returned text is pretty-printed.
		serilizer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);  
		try {
			serilizer.setOutput(outputstream, "UTF-8");
			serilizer.startDocument("UTF-8", true);
			serilizer.startTag(null, "UVS");

			// The response always declares activation="true", whatever activation the info holds.
			serilizer.startTag(null, "MediaShare").attribute(null, "version", "1.0").attribute(null, "type", "response").attribute(null, "activation", "true");
			XmlParseUtils.writeBooleanTag(serilizer, "Support", info.getSupport());
			writeTransport(serilizer, info);
			writeTimeSync(serilizer, info.getExtras());
			writeVideoInfo(serilizer, info.getDefVideo());
			// Video uses only the default video entry, while audio writes every valid entry of the
			// default audio list.
			writeAudioInfoList(serilizer, info.getDefAudios());

			serilizer.endTag(null, "MediaShare");

			serilizer.endTag(null, "UVS");
			serilizer.endDocument();

			serilizer.flush();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		// The bytes were written as UTF-8 but are decoded with the platform default charset, so
		// non-ASCII text stays intact only when that charset is UTF-8.
		return  outputstream.toString();
	}
}
