/*
 * Decodes incoming AudioShare elements into a MediaShareInfo and encodes AudioShare responses.
 * parse fills the info from three sources: the activation attribute, the Transport block and any
 * AudioInfo blocks. It then marks the info audio-only with packetization off and hands it,
 * together with the sending DisplayTarget, to the AudioShareListener. buildXml turns a
 * MediaShareInfo's transport, port and default audio into a UVS response document. An
 * XmlPullParserException during parsing is reported through onError before it is rethrown.
 */
package com.dornero.uvs.core.protocol.messages;

import android.util.Xml;

import com.dornero.uvs.core.connection.DisplayTarget;
import com.dornero.uvs.core.mediashare.AudioInfo;
import com.dornero.uvs.core.mediashare.MediaShareInfo;
import com.dornero.uvs.core.mediashare.MultiTrackAudioInfo;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class AudioShareHandler implements ElementHandler
{
    /**
     * onAudioShare receives a fully parsed info. onError is called only for
     * XmlPullParserException, not for IOException.
     */
    public interface AudioShareListener
    {
        public void onAudioShare(MediaShareInfo info, DisplayTarget from);

        public void onError();
    }

    AudioShareListener listener;

    public AudioShareHandler(AudioShareListener l)
    {
        listener = l;
    }

    @Override
    public void parse(XmlPullParser parser, DisplayTarget target) throws IOException,
            XmlPullParserException
    {
        try
        {
            MediaShareInfo info = new MediaShareInfo();
            parseAudioShare(parser, info);
            // These values are set after parsing rather than read from the message, so every
            // parsed AudioShare ends up audio-only without packetization.
            info.setPacketization(false, 0);
            info.setAudioOnly(true);

            listener.onAudioShare(info, target);
        }
        catch (XmlPullParserException e)
        {
            // The listener is told first, then the exception is rethrown so the caller's own
            // handling still runs. onAudioShare is not called for this message.
            listener.onError();
            throw e;
        }
    }

    /**
     * Expects the parser on the AudioShare start tag, because the activation attribute is read
     * from the current element before the loop starts.
     */
    private boolean parseAudioShare(XmlPullParser parser, MediaShareInfo mediaInfo)
            throws IOException, XmlPullParserException
    {
        int event = parser.getEventType();
        String tName = parser.getName();

        // The activation attribute is required: getAttributeValue returns null when it is absent,
        // and the equals call would then throw. Any value other than exactly "true" counts as
        // inactive.
        if (parser.getAttributeValue(null, "activation").equals("true"))
        {
            mediaInfo.setActivation(true);
        }
        else
        {
            mediaInfo.setActivation(false);
        }

        while ((event == XmlPullParser.END_TAG && tName.equals("AudioShare")) == false)
        {
            if (event == XmlPullParser.START_TAG)
            {
                if (tName.equals("Transport"))
                {
                    parseTransport(parser, mediaInfo);
                }
                else if (tName.equals("AudioInfo"))
                {
                    parseAudioInfo(parser, mediaInfo);
                }
            }
            event = parser.next();
            tName = parser.getName();
        }
        return true;
    }

    /**
     * require throws XmlPullParserException unless the parser is on a Transport start tag, and
     * parseAudioShare only calls this method on that tag. The transport name comes from the name
     * attribute and the port from the text of the Port child.
     */
    private boolean parseTransport(XmlPullParser parser, MediaShareInfo mediaInfo)
            throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, "", "Transport");

        int event = parser.getEventType();
        String tName = parser.getName();

        mediaInfo.setTransport(parser.getAttributeValue(null, "name"));
        while ((event == XmlPullParser.END_TAG && tName.equals("Transport")) == false)
        {
            if (event == XmlPullParser.START_TAG)
            {
                if (tName.equals("Port"))
                {
                    int port = XmlParseUtils.parseInt(parser);
                    mediaInfo.setPort(port);
                }
            }
            event = parser.next();
            tName = parser.getName();
        }
        return true;
    }

    /**
     * A fresh AudioInfo is built for each AudioInfo element and added once its end tag is reached,
     * so two AudioInfo blocks give two addChannel calls. This loop leaves any field without a
     * matching child unset, and it skips unrecognized children.
     */
    private boolean parseAudioInfo(XmlPullParser parser, MediaShareInfo mediaInfo)
            throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, "", "AudioInfo");
        int event = parser.getEventType();
        String tName = parser.getName();

        AudioInfo audio = new AudioInfo();

        while ((event == XmlPullParser.END_TAG && tName.equals("AudioInfo")) == false)
        {
            if (event == XmlPullParser.START_TAG)
            {
                if (tName.equals("Codec"))
                {
                    // The codec name is read from the name attribute, not from the element text.
                    audio.setCodec(parser.getAttributeValue(null, "name"));
                }
                else if (tName.equals("Channels"))
                {
                    audio.setChannels(XmlParseUtils.parseInt(parser));
                }
                else if (tName.equals("Bits"))
                {
                    audio.setBits(XmlParseUtils.parseInt(parser));

                }
                else if (tName.equals("SampleRate"))
                {
                    audio.setSampleRate(XmlParseUtils.parseInt(parser));
                }
                else if (tName.equals("Bitrate"))
                {
                    audio.setBitrate(XmlParseUtils.parseInt(parser));
                }
                else if (tName.equals("MinBitrate"))
                {
                    audio.setMinBitrate(XmlParseUtils.parseInt(parser));
                }
            }
            event = parser.next();
            tName = parser.getName();
        }
        mediaInfo.addChannel(audio);
        return true;
    }

    /**
     * Builds the AudioShare response. Transport and port come from info, and the audio block is
     * written from the default audio by MediaShareParser.writeAudioInfoList. getDefAudios must not be
     * null, since it is dereferenced for AUDIO_HOOK.
     */
    public static String buildXml(MediaShareInfo info)
    {
        XmlSerializer serializer = Xml.newSerializer();
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

        MultiTrackAudioInfo audio = info.getDefAudios();
        try
        {
            serializer.setOutput(baos, "UTF-8");
            serializer.startDocument("UTF-8", true);
            // LEVEL 0
            serializer.startTag(null, "UVS");

            // LEVEL 1
            serializer.startTag(null, "AudioShare").attribute(null, "version", "1.0")
                    .attribute(null, "type", "response").attribute(null, "activation", "true");

            // AUDIO_HOOK is written as the text "true" when the default audio reports hook
            // support, and "false" otherwise.
            serializer.startTag(null, "Support").attribute(null, "name", "AUDIO_HOOK")
            .text((!info.getDefAudios().isAudioHookSupported()) ? "false" : "true")
                    .endTag(null, "Support");

            // LEVEL 2
            // Audio Transport
            serializer.startTag(null, "Transport").attribute(null, "name", info.getTransport());
            // The port is written as decimal text inside Port, nested in the Transport element
            // that carries the name attribute.
            serializer.startTag(null, "Port").text(Integer.toString(info.getPort()))
                    .endTag(null, "Port");
            serializer.endTag(null, "Transport");

            // LEVEL 2
            // Audio Info
            MediaShareParser.writeAudioInfoList(serializer, audio);

            serializer.endTag(null, "AudioShare");
            serializer.endTag(null, "UVS");
            serializer.endDocument();
            serializer.flush();
        }
        catch (IllegalArgumentException e)
        {
            // Any serializer failure returns null instead of a partial document, so callers must
            // check for null before sending.
            e.printStackTrace();
            return null;
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
            return null;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        return baos.toString();
    }

    @Override
    public String getTagName()
    {
        return "AudioShare";
    }

}
