/*
 * Reads and writes the MediaShare XML exchanged over a Connection. On input, parse builds an
 * AudioShareState. parseMediaShare walks the element and sends Transport, TimeSync, AudioInfo,
 * VideoInfo and the two Supported lists to their own readers, which fill the state or its
 * TimeSyncConfig, AudioInfo, VideoInfo and BufferInfo parts. Each reader loops over parser events
 * until the end tag of its own element and checks start tags at any depth beneath it. On output,
 * toXml wraps a MediaShare response in a UVS root, built by the write helpers in a fixed child
 * order.
 */
package com.dornero.uvs.core.xml;

import android.util.Xml;

import com.dornero.uvs.core.mediashare.AudioInfo;
import com.dornero.uvs.core.mediashare.AudioShareState;
import com.dornero.uvs.core.mediashare.BufferInfo;
import com.dornero.uvs.core.mediashare.MultiTrackAudioInfo;
import com.dornero.uvs.core.mediashare.TimeSyncConfig;
import com.dornero.uvs.core.mediashare.VideoInfo;
import com.dornero.uvs.core.protocol.Connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MediaShareHandler implements XmlElementParser {

    /**
     * Receives each fully parsed state with the connection it came from. onError is called just
     * before a parse error is rethrown.
     */
    public interface MediaShareListener {
        void onMediaShare(AudioShareState ms, Connection conn);
        void onError();
    }

    MediaShareListener listener;

    public MediaShareHandler(MediaShareListener listener) {
        this.listener = listener;
    }
    
    @Override
    public String getName() {
        return "MediaShare";
    }

    @Override
    public void parse(XmlPullParser xpp, Connection conn) throws IOException, XmlPullParserException {
        try {
            // A new state is made for every message, so nothing from an earlier MediaShare carries
            // over.
            AudioShareState ms = new AudioShareState();
            parseMediaShare(xpp, ms);
            // parseMediaShare never sets supported, and this call runs before the listener sees
            // the state, so onMediaShare always gets it as false.
            ms.setSupported(false);
            listener.onMediaShare(ms, conn);

        } catch (XmlPullParserException e) {
            listener.onError();
            throw e;
        }
    }

    /**
     * Like the other readers here, it returns true on every path that does not throw, and callers
     * ignore the result.
     */
    private boolean parseMediaShare(XmlPullParser xpp, AudioShareState audio) throws IOException, XmlPullParserException {
        int eventType = xpp.getEventType();
        String name = xpp.getName();

        
        // Only the exact text "true" activates the state. "TRUE", "1" or "false" all leave it
        // inactive.
        if (xpp.getAttributeValue(null, "activation").equals("true")) {
        	audio.setActive(true);
        }
        else {
        	audio.setActive(false);
        }

        // Child readers consume their own element up to its end tag, so tags such as Port inside
        // Transport are never matched by this loop.
        for (; !(eventType == XmlPullParser.END_TAG && name.equals("MediaShare")); eventType = xpp.next(), name=xpp.getName()) {
            if (eventType == XmlPullParser.START_TAG) {
                if (name.equals("Transport")) {
                    parseTransport(xpp, audio);
                }
                else if (name.equals("TimeSync")) {
                    // TimeSync fills the TimeSyncConfig returned by getTimeSync rather than a new
                    // object.
                    parseTimeSync(xpp, audio.getTimeSync());
                }
                else if (name.equals("AudioInfo")) {
                    parseAudioInfoEntry(xpp, audio);
                }
                else if (name.equals("VideoInfo")) {
                    parseVideoInfoEntry(xpp, audio);
                }
                else if (name.equals("SupportedAudioList")) {
                    // The clear runs before any entry of the list is read, so the list's own
                    // entries are added after it. A top-level AudioInfo uses the same addAudioInfo
                    // without any clear.
                    audio.clearSupportedAudio();
                    parseSupportedAudioList(xpp, audio);
                }
                else if (name.equals("SupportedVideoList")) {
                    audio.clearSupportedVideo();
                    parseSupportedVideoList(xpp, audio);
                }
            }
        }
        return true;
    }


    private boolean parseTransport(XmlPullParser xpp, AudioShareState audio) throws IOException, XmlPullParserException {
        // require throws XmlPullParserException unless the parser stands on a Transport start tag
        // with an empty namespace, so the caller must call this at that tag.
        xpp.require(XmlPullParser.START_TAG, "", "Transport");
        int eventType = xpp.getEventType();
        String name = xpp.getName();

        audio.setTransportName(xpp.getAttributeValue(null, "name"));
        for (; !(eventType == XmlPullParser.END_TAG && name.equals("Transport")); eventType = xpp.next(), name=xpp.getName()) {
            if (eventType == XmlPullParser.START_TAG) {
                if (name.equals("Port")) {
                    audio.setPort(XmlValues.readInt(xpp));
                }
                else if (name.equals("Packetization")) {
                	String str = xpp.getAttributeValue(null, "type");
                	// Without a type attribute, packetization type 1 is used.
                	// <Packetization>true</Packetization> gives setPacketization(true, 1), and
                	// type="2" gives (true, 2). A non-numeric type throws NumberFormatException.
                	int packetizationType = 1;
                	if (str != null) {
                		packetizationType = Integer.parseInt(str);
                	}
                	audio.setPacketization(XmlValues.readBoolean(xpp), packetizationType);
                }
                else if (name.equals("Mode")) {
                	audio.setMode(XmlValues.readText(xpp));
                }
            }
        }
        return true;
    }


    private boolean parseTimeSync(XmlPullParser xpp, TimeSyncConfig tsc) throws IOException, XmlPullParserException {
        xpp.require(XmlPullParser.START_TAG, "", "TimeSync");
        int eventType = xpp.getEventType();
        String name = xpp.getName();

        // The type attribute is required: a missing or non-numeric value makes Integer.parseInt
        // throw NumberFormatException before any child is read.
        tsc.setType(Integer.parseInt(xpp.getAttributeValue(null, "type")));        
        for (; !(eventType == XmlPullParser.END_TAG && name.equals("TimeSync")); eventType = xpp.next(), name = xpp.getName()) {
            if (eventType == XmlPullParser.START_TAG) {
                if (name.equals("Port")) {
                    tsc.setPort(XmlValues.readInt(xpp));
                }
                else if (name.equals("IntervalWhenStable")) {
                    tsc.setIntervalMax(XmlValues.readInt(xpp));
                }
                else if (name.equals("IntervalWhenUnstable")) {
                    tsc.setInterval(XmlValues.readInt(xpp));
                }
                else if (name.equals("StableCount")) {
                    tsc.setStableCount(XmlValues.readInt(xpp));
                }
                else if (name.equals("NetworkLatencyLimit")) {
                    tsc.setLatencyLimit(XmlValues.readInt(xpp));
                }
            }
        }
        return true;
    }

    private boolean parseBufferingInfo(XmlPullParser xpp, BufferInfo bi) throws IOException, XmlPullParserException {
        xpp.require(XmlPullParser.START_TAG, "", "BufferingInfo");
        int eventType = xpp.getEventType();
        String name = xpp.getName();

        // The type attribute of BufferingInfo is stored as the capacity, the same pairing
        // writeBufferingInfo uses when writing.
        bi.setCapacity(Integer.parseInt(xpp.getAttributeValue(null, "type")));        
        for (; !(eventType == XmlPullParser.END_TAG && name.equals("BufferingInfo")); eventType = xpp.next(), name = xpp.getName()) {
            if (eventType == XmlPullParser.START_TAG) {
                if (name.equals("MinBufferSize")) {
                    bi.setMinSize(XmlValues.readInt(xpp));
                }
                else if (name.equals("BufferingTime")) {
                    bi.setTime(XmlValues.readInt(xpp));
                }
            }
        }
        return true;
    }


    private boolean parseAudioInfo(XmlPullParser xpp, AudioInfo ai) throws IOException, XmlPullParserException {
        xpp.require(XmlPullParser.START_TAG, "", "AudioInfo");
        int eventType = xpp.getEventType();
        String name = xpp.getName();

        // Every start tag down to the AudioInfo end is checked. So Bitrate and MinBitrate nested
        // inside Codec, as writeAudioInfoList writes them, are still read here.
        for (; !(eventType == XmlPullParser.END_TAG && name.equals("AudioInfo")); eventType = xpp.next(), name = xpp.getName()) {
            if (eventType == XmlPullParser.START_TAG) {
                if (name.equals("TrackID")) {
                    ai.setTrack(XmlValues.readInt(xpp));
                }
                else if (name.equals("Codec")) {
                    // Codec contributes only its name attribute here. Its children are matched by
                    // later steps of the same loop.
                    ai.setCodec(xpp.getAttributeValue(null, "name"));
                }
                else if (name.equals("Channels")) {
                    ai.setChannels(XmlValues.readInt(xpp));
                }
                else if (name.equals("Bits")) {
                    ai.setBits(XmlValues.readInt(xpp));
                }
                else if (name.equals("Profile")) {
                    ai.setProfile(XmlValues.readText(xpp));
                }
                else if (name.equals("SampleRate")) {
                    ai.setSampleRate(XmlValues.readInt(xpp));
                }
                else if (name.equals("Bitrate")) {
                    ai.setBitrate(XmlValues.readInt(xpp));
                }
                else if (name.equals("MinBitrate")) {
                    ai.setMinBitrate(XmlValues.readInt(xpp));
                }
                else if (name.equals("InitialState")) {
                	String cmd = XmlValues.readText(xpp);
                	try {
                		AudioShareState.PlaybackCommand cmdPlayback = AudioShareState.PlaybackCommand.valueOf(cmd);
                		// Only MEDIA_PAUSE marks the track as blocking at start, and any other
                		// known command gives false. An unknown name is rethrown as
                		// XmlPullParserException, which parse reports through onError.
                		ai.setInitialBlocking(cmdPlayback == AudioShareState.PlaybackCommand.MEDIA_PAUSE);
                	}
                	catch (IllegalArgumentException e) {
                		throw new XmlPullParserException("Unknown Audio InitialState - " + cmd);
                	}
                }
                else if (name.equals("BufferingInfo")) {
                    // parseBufferingInfo reads up to the BufferingInfo end tag, so MinBufferSize
                    // and BufferingTime never reach this loop.
                    parseBufferingInfo(xpp, ai.getBufferInfo());
                }
            }
        }
        return true;
    }

    private boolean parseVideoInfo(XmlPullParser xpp, VideoInfo vi) throws IOException, XmlPullParserException {
        xpp.require(XmlPullParser.START_TAG, "", "VideoInfo");
        int eventType = xpp.getEventType();
        String name = xpp.getName();

        // Quality and Bitrate may sit inside Codec, as writeVideoInfo writes them. They are still
        // matched because this loop checks every nested start tag.
        for (; !(eventType == XmlPullParser.END_TAG && name.equals("VideoInfo")); eventType = xpp.next(), name = xpp.getName()) {
            if (eventType == XmlPullParser.START_TAG) {
                if (name.equals("Codec")) {
                    vi.setCodec(xpp.getAttributeValue(null, "name"));
                }
                else if (name.equals("Fps")) {
                    vi.setFps(XmlValues.readInt(xpp));
                }
                else if (name.equals("Quality")) {
                    vi.setQuality(XmlValues.readInt(xpp));
                }
                else if (name.equals("Bitrate")) {
                    vi.setBitrate(XmlValues.readInt(xpp));
                }
                else if (name.equals("InitialState")) {
                	String cmd = XmlValues.readText(xpp);
                	try {
                		AudioShareState.PlaybackCommand cmdPlayback = AudioShareState.PlaybackCommand.valueOf(cmd);
                		vi.setInitialBlocking(cmdPlayback == AudioShareState.PlaybackCommand.MEDIA_PAUSE);
                	}
                	catch (IllegalArgumentException e) {
                		throw new XmlPullParserException("Unknown Video InitialState - " + cmd);
                	}
               }
                else if (name.equals("BufferingInfo")) {
                    // Video buffering settings go into the object returned by getBitrateInfo,
                    // which writeVideoInfo also writes back as BufferingInfo.
                    parseBufferingInfo(xpp, vi.getBitrateInfo());
                }
            }
        }
        return true;
    }

    
    /**
     * A fresh VideoInfo is built for every element, so several VideoInfo elements add several
     * entries instead of overwriting one.
     */
    private boolean parseVideoInfoEntry(XmlPullParser xpp, AudioShareState entry) throws IOException, XmlPullParserException {

    	VideoInfo vi = new VideoInfo();
        parseVideoInfo(xpp, vi);
        entry.addVideoInfo(vi);
    	
        return true;
    }

    
    private boolean parseAudioInfoEntry(XmlPullParser xpp, AudioShareState entry) throws IOException, XmlPullParserException {

    	AudioInfo ai = new AudioInfo();
        parseAudioInfo(xpp, ai);
        entry.addAudioInfo(ai);
    	
        return true;
    }

    
    /**
     * Only AudioInfo children are read, and anything else in the list is skipped. Entries are
     * added in document order, each as a new AudioInfo.
     */
    private boolean parseSupportedAudioList (XmlPullParser xpp, AudioShareState audio) throws IOException, XmlPullParserException {
        xpp.require(XmlPullParser.START_TAG, "", "SupportedAudioList");
        int eventType = xpp.getEventType();
        String name = xpp.getName();

        for (; !(eventType == XmlPullParser.END_TAG && name.equals("SupportedAudioList")); eventType = xpp.next(), name = xpp.getName()) {
            if (eventType == XmlPullParser.START_TAG) {
                if (name.equals("AudioInfo")) {
                	AudioInfo ai = new AudioInfo();
                    parseAudioInfo(xpp, ai);
                    audio.addAudioInfo(ai);
                }
            }
        }
        return true;
    }
    
    /**
     * Same as the audio list: only VideoInfo children become entries, added in document order.
     */
    private boolean parseSupportedVideoList (XmlPullParser xpp, AudioShareState audio) throws IOException, XmlPullParserException {
        xpp.require(XmlPullParser.START_TAG, "", "SupportedVideoList");
        int eventType = xpp.getEventType();
        String name = xpp.getName();

        for (; !(eventType == XmlPullParser.END_TAG && name.equals("SupportedVideoList")); eventType = xpp.next(), name = xpp.getName()) {
            if (eventType == XmlPullParser.START_TAG) {
                if (name.equals("VideoInfo")) {
                	VideoInfo vi = new VideoInfo();
                    parseVideoInfo(xpp, vi);
                    audio.addVideoInfo(vi);
                }
            }
        }

        return true;
    }

    /**
     * Writes Codec with Quality and Bitrate nested inside it, then Fps and the BufferingInfo from
     * getBitrateInfo. parseVideoInfo reads this layout back.
     */
    private static void writeVideoInfo(XmlSerializer xmlSer, VideoInfo vi) throws IOException, IllegalArgumentException, IllegalStateException {

        xmlSer.startTag(null, "VideoInfo");

        xmlSer.startTag(null, "Codec")
            .attribute(null, "name", vi.getCodec());
        {
            XmlValues.writeInt(xmlSer, "Quality", vi.getQuality());
            XmlValues.writeInt(xmlSer, "Bitrate", vi.getBitrate());
        }
        xmlSer.endTag(null, "Codec");

        XmlValues.writeInt(xmlSer, "Fps", vi.getFps());
        writeBufferingInfo(xmlSer, vi.getBitrateInfo());

        /* VideoInfo end */
        xmlSer.endTag(null, "VideoInfo");
    }

    /** write the audio information into xml document
     * @param xmlSer the xml serializer
     * @param mta all information about the audio tracks
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     */
    public static void writeAudioInfoList(XmlSerializer xmlSer, MultiTrackAudioInfo mta) throws IOException, IllegalArgumentException, IllegalStateException {
        // Only the active entries are written. With none, IllegalStateException is thrown, which
        // toXml catches and turns into a null result.
        ArrayList<AudioInfo> arAis = mta.getActiveAis();
        if (arAis.size() == 0) {
            throw new IllegalStateException("no audio info");
        }
        // The Support flag goes into each AudioInfo only when exactly one entry is active. One
        // active track gives <Support>true</Support> inside it, while two active tracks give none.
        boolean bSinglePair = (arAis.size() == 1);
        for (AudioInfo audio : arAis) {
            xmlSer.startTag(null, "AudioInfo");
            if (bSinglePair) {
                XmlValues.writeBoolean(xmlSer, "Support", true);
            }
            XmlValues.writeInt(xmlSer, "TrackID", audio.getTrack()); 
            /* Codec */{
                xmlSer.startTag(null, "Codec").attribute(null, "name", audio.getCodec());
                XmlValues.writeInt(xmlSer, "Bitrate", audio.getBitrate());
                XmlValues.writeInt(xmlSer, "MinBitrate", audio.getMinBitrate());
            } xmlSer.endTag(null, "Codec");

            XmlValues.writeInt(xmlSer, "Channels", audio.getChannels());
            XmlValues.writeInt(xmlSer, "Bits", audio.getBits());
            XmlValues.writeText(xmlSer, "Profile", audio.getProfile());
            XmlValues.writeInt(xmlSer, "SampleRate", audio.getSampleRate());

            writeBufferingInfo(xmlSer, audio.getBufferInfo());
    
            /* finished AudioInfo */
            xmlSer.endTag(null, "AudioInfo");
        }
    }

    /**
     * Capacity is written as the type attribute and the two sizes as children, which is the layout
     * parseBufferingInfo reads.
     */
    private static void writeBufferingInfo(XmlSerializer xmlSer, BufferInfo bufferInfo) throws IOException, IllegalArgumentException, IllegalStateException {
        xmlSer.startTag(null, "BufferingInfo");
        // The attribute must be written right after startTag and before any child, because
        // XmlSerializer accepts attributes only while the start tag is still open.
        xmlSer.attribute(null, "type", Integer.toString(bufferInfo.getCapacity()));
        {
            XmlValues.writeInt(xmlSer, "BufferingTime", bufferInfo.getTime());
            XmlValues.writeInt(xmlSer, "MinBufferSize", bufferInfo.getMinSize());
        } xmlSer.endTag(null, "BufferingInfo");
    }

    /**
     * Each child name matches what parseTimeSync checks, with getInterval written as
     * IntervalWhenUnstable and getIntervalMax as IntervalWhenStable.
     */
    private static void writeTimeSync(XmlSerializer xmlSer, TimeSyncConfig timeSyncConfig) throws IOException, IllegalArgumentException, IllegalStateException {
        xmlSer.startTag(null, "TimeSync");
        xmlSer.attribute(null, "type", Integer.toString(timeSyncConfig.getType()));
        {
            XmlValues.writeInt(xmlSer, "Port", timeSyncConfig.getPort());
            XmlValues.writeInt(xmlSer, "IntervalWhenUnstable", timeSyncConfig.getInterval());    
            XmlValues.writeInt(xmlSer, "IntervalWhenStable", timeSyncConfig.getIntervalMax());
            XmlValues.writeInt(xmlSer, "StableCount", timeSyncConfig.getStableCount());
            XmlValues.writeInt(xmlSer, "NetworkLatencyLimit", timeSyncConfig.getLatencyLimit());
        } xmlSer.endTag(null, "TimeSync");
    }

    private static void writeTransport(XmlSerializer xmlSer, AudioShareState audioCfg) throws IOException, IllegalArgumentException, IllegalStateException {
        xmlSer.startTag(null, "Transport")
            .attribute(null, "name", audioCfg.getTransportName());
        {
            XmlValues.writeInt(xmlSer, "Port", audioCfg.getPort());
            xmlSer.startTag(null, "Packetization")
            	.attribute(null, "type", Integer.toString(audioCfg.getPacketizationType()));
            // The flag is written as the text "true" or "false", with its type as an attribute.
            // parseTransport reads both back.
            xmlSer.text(Boolean.toString(audioCfg.isPacketization()));
            xmlSer.endTag(null, "Packetization");
            // Mode is left out when null, and the parser then never calls setMode.
            if (audioCfg.getMode() != null) {
	            XmlValues.writeText(xmlSer, "Mode", audioCfg.getMode());
            }
        } xmlSer.endTag(null, "Transport");
    }

    /** convert the media share information to XML format string
     * @param audioCfg the media share state to write
     * @return XML formated string, or null if the document could not be written
     */
    public static String toXml(AudioShareState audioCfg) {
        // Serializer errors are printed and not rethrown. After a failure, null is returned
        // instead of the partly written document.
        XmlSerializer xmlSer = Xml.newSerializer();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The feature is set before setOutput. It is the standard XmlPull name for indented
        // output.
        xmlSer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

        try {
            xmlSer.setOutput(os, "UTF-8");
            xmlSer.startDocument("UTF-8", true);
            // The parser takes the active flag from the activation attribute. Here activation is
            // always written as "true", and the state's active flag goes into the Support child
            // instead.
            xmlSer.startTag(null, "UVS");
            xmlSer.startTag(null, "MediaShare")
                .attribute(null, "version", "1.0")  
                .attribute(null, "type", "response")  
                .attribute(null, "activation", "true");  
            {
                // Child order is fixed: Support, Transport, TimeSync, VideoInfo, then one
                // AudioInfo per active track.
                XmlValues.writeBoolean(xmlSer, "Support", audioCfg.isActive());
                writeTransport(xmlSer, audioCfg);
                writeTimeSync(xmlSer, audioCfg.getTimeSync());
                writeVideoInfo(xmlSer, audioCfg.getVideoInfo());
                writeAudioInfoList(xmlSer, audioCfg.getAudioInfoList());
            } xmlSer.endTag(null, "MediaShare");
            xmlSer.endTag(null, "UVS");
            xmlSer.endDocument();
            xmlSer.flush();
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
            return null;
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return os.toString();
    }

}
