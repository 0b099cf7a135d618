/*
 * Encodes and decodes ActionEvent messages wrapped in a UVS root element. The static buildXml
 * writes a request holding one SinkAction or SourceAction block, and the ActionType constant
 * decides which block. parse goes the other way: it walks the incoming ActionEvent element and
 * passes each recognized action to the ActionListener given at construction. Callbacks run
 * synchronously while parsing, in document order, and parsing stops at the ActionEvent end tag.
 */
package com.dornero.uvs.core.protocol.messages;

import android.util.Xml;

import com.dornero.uvs.core.connection.DisplayTarget;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ActionEventHandler implements ElementHandler
{
    /**
     * Each method is called once per matching child element, from inside parse. keyActionEx and
     * relativeActionEx carry the extra attribute read from their element.
     */
    public interface ActionListener
    {
        void uiAction(String action);

        void keyAction(String key);

        void keyActionEx(String key, boolean down);

        void mediaAction(String action);

        void relativeActionEx(String action, int delta);

    }

    /**
     * The text argument becomes the element text written by type. For example, UIAction with
     * "home" gives UVS/ActionEvent/SinkAction/UIAction with the text home. Serializer errors are
     * printed and swallowed, and whatever bytes were already written are then returned instead of
     * null.
     */
    public static String buildXml(ActionType type, String text)
    {
        XmlSerializer serializer = Xml.newSerializer();
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        try
        {
            serializer.setOutput(baos, "UTF-8");
            serializer.startDocument("UTF-8", true);
            // LEVEL 0
            serializer.startTag(null, "UVS");

            // LEVEL 1
            serializer.startTag(null, "ActionEvent").attribute(null, "version", "1.0")
                    .attribute(null, "type", "request").attribute(null, "activation", "true");
            // The enum constant writes both the wrapper and the action element between the
            // ActionEvent start and end tags.
            type.serialize(serializer, text);

            serializer.endTag(null, "ActionEvent");
            serializer.endTag(null, "UVS");
            serializer.endDocument();
            serializer.flush();
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return baos.toString();
    }

    /**
     * UIAction goes under SinkAction, while KeyAction and MediaAction go under SourceAction. These
     * are the wrappers that parseSinkAction and parseSourceAction look for.
     */
    public enum ActionType
    {
        UIAction
        {
            @Override
            public void serialize(XmlSerializer serializer, String text) throws IOException
            {
                serializer.startTag(null, "SinkAction");
                XmlParseUtils.writeTag(serializer, "UIAction", text);
                serializer.endTag(null, "SinkAction");
            }
        },
        KeyAction
        {
            @Override
            public void serialize(XmlSerializer serializer, String text) throws IOException
            {
                serializer.startTag(null, "SourceAction");
                XmlParseUtils.writeTag(serializer, "KeyAction", text);
                serializer.endTag(null, "SourceAction");
            }
        },
        MediaAction
        {
            @Override
            public void serialize(XmlSerializer serializer, String text) throws IOException
            {
                serializer.startTag(null, "SourceAction");
                XmlParseUtils.writeTag(serializer, "MediaAction", text);
                serializer.endTag(null, "SourceAction");
            }
        };

        /**
         * An implementation must write a complete, balanced element so that the endTag calls in
         * buildXml close ActionEvent and UVS and not some inner tag.
         */
        public abstract void serialize(XmlSerializer serializer, String text)
                throws IOException;
    }

    private ActionListener listener;

    public ActionEventHandler(ActionListener l)
    {
        listener = l;
    }

    @Override
    public void parse(XmlPullParser parser, DisplayTarget target) throws IOException,
            XmlPullParserException
    {
        parseActionEvent(parser);
    }

    /**
     * Walks events from the current position up to the ActionEvent end tag and hands each
     * SinkAction or SourceAction start tag to its sub-parser. Other elements are stepped over. The
     * loop only calls equals on END_TAG events, where getName is non-null, so the null name of a
     * text event is never dereferenced.
     */
    private boolean parseActionEvent(XmlPullParser parser) throws IOException,
            XmlPullParserException
    {
        int event;
        String tName;
        event = parser.getEventType();
        tName = parser.getName();
        while (event != XmlPullParser.END_TAG || !tName.equals("ActionEvent"))
        {
            if (event == XmlPullParser.START_TAG)
            {
                if (tName.equals("SinkAction"))
                {
                    parseSinkAction(parser);
                }
                else if (tName.equals("SourceAction"))
                {
                    parseSourceAction(parser);
                }
            }
            event = parser.next();
            tName = parser.getName();
        }
        return true;
    }

    /**
     * nextTag moves from the SinkAction start tag to its first child tag and skips whitespace. An
     * empty SinkAction lands straight on its own end tag, so the loop body never runs. Only
     * UIAction children are reported.
     */
    private void parseSinkAction(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        parser.nextTag();
        int event = parser.getEventType();
        String tName = parser.getName();

        while (event != XmlPullParser.END_TAG || !tName.equals("SinkAction"))
        {
            if (event == XmlPullParser.START_TAG)
            {
                if (tName.equals("UIAction"))
                {
                    String action = XmlParseUtils.parseText(parser);
                    listener.uiAction(action);
                }
            }
            event = parser.next();
            tName = parser.getName();
        }
    }

    /**
     * Works the same way as parseSinkAction, but for SourceAction. KeyActionEx and
     * RelativeActionEx read their attribute before the element text.
     */
    private void parseSourceAction(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        parser.nextTag();
        int event = parser.getEventType();
        String tName = parser.getName();

        while (event != XmlPullParser.END_TAG || !tName.equals("SourceAction"))
        {
            if (event == XmlPullParser.START_TAG)
            {
                if (tName.equals("KeyAction"))
                {
                    String key = XmlParseUtils.parseText(parser);
                    listener.keyAction(key);
                }
                else if (tName.equals("MediaAction"))
                {
                    String action = XmlParseUtils.parseText(parser);
                    listener.mediaAction(action);
                }
                else if (tName.equals("KeyActionEx"))
                {
                    // Boolean.parseBoolean gives true only for "true", ignoring case. A missing
                    // attribute or any other value means key up.
                    boolean down= Boolean.parseBoolean(parser.getAttributeValue(null, "down"));
                    String key = XmlParseUtils.parseText(parser);
                    listener.keyActionEx(key, down);
                }
                else if (tName.equals("RelativeActionEx"))
                {
                    // The delta attribute must be present and be an integer. For example,
                    // delta="-3" gives -3, but null or non-numeric text makes Integer.parseInt
                    // throw NumberFormatException out of parse.
                    int delta= Integer.parseInt(parser.getAttributeValue(null, "delta"));
                    String action = XmlParseUtils.parseText(parser);
                    listener.relativeActionEx(action, delta);
                }
            }
            event = parser.next();
            tName = parser.getName();
        }
    }

    @Override
    public String getTagName()
    {
        return "ActionEvent";
    }

}
