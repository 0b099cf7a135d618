/*
 * Static helpers that read and write single values in XML through XmlPull. The text readers expect
 * the parser on a start tag, step to its text, then call nextTag, so the caller is left on the
 * matching end tag. readRect and readSize instead read attributes of the current start tag.
 * Malformed or missing numbers and words are reported as XmlPullParserException, and the writers
 * emit one element per value in the shapes readText, readInt, readBoolean and readSize accept.
 */
package com.dornero.uvs.core.xml;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import com.dornero.uvs.core.utils.ImageSize;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class XmlValues {

    public static boolean readOnOff(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        // An empty element yields END_TAG here rather than TEXT, so an element with no content is
        // rejected.
        int type = parser.next();
        if (type != XmlPullParser.TEXT) {
            throw new XmlPullParserException("cannot read text");
        }
        String val = parser.getText();
        parser.nextTag();

        boolean result = false;
        // The comparison ignores case, so "ON" and "Off" both pass; any other text, including text
        // with surrounding whitespace, throws.
        if (val.compareToIgnoreCase("on") == 0) {
            result = true;
        } else if (val.compareToIgnoreCase("off") == 0) {
            result = false;
        } else {
            throw new XmlPullParserException("is no on or off " + val);
        }
        return result;
    }

    public static String readText(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        int type = parser.next();
        if (type != XmlPullParser.TEXT) {
            throw new XmlPullParserException("cannot read text");
        }
        String result = parser.getText();
        parser.nextTag();
        return result;
    }

    public static int readInt(XmlPullParser parser) throws IOException, XmlPullParserException {
        int type = parser.next();
        if (type != XmlPullParser.TEXT) {
            throw new XmlPullParserException("cannot read TEXT value");
        }

        String txt = parser.getText();
        // The parser moves to the end tag before the number is checked, so it has already advanced
        // even when the conversion below throws.
        parser.nextTag();
        int result = 0;
        try {
            result = Integer.parseInt(txt);
        } catch (NumberFormatException e) {
            throw new XmlPullParserException("cannot convert to integer - " + txt);
        }
        return result;
    }

    public static Rect readRect(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Attributes can only be read while the parser is on a start tag, which is why the event
        // type is checked first.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("cannot read Rect value");
        }

        String sleft = parser.getAttributeValue(null, "left");
        String stop = parser.getAttributeValue(null, "top");
        String sright = parser.getAttributeValue(null, "right");
        String sbottom = parser.getAttributeValue(null, "bottom");

        // The parser advances past the start tag before any parsing, so it has moved on even when
        // a value is rejected.
        parser.nextTag();
        Rect res = null;
        // s holds the value currently being parsed so the message names the one that failed. For
        // example, top="x" reports "- x", and a missing attribute parses as null and reports "-
        // null".
        String s = null;
        try {
            s = sleft;
            int left = Integer.parseInt(sleft);

            s = stop;
            int top = Integer.parseInt(stop);

            s = sright;
            int right = Integer.parseInt(sright);

            s = sbottom;
            int bottom = Integer.parseInt(sbottom);

            res = new Rect(left, top, right, bottom);
        } catch (NumberFormatException e) {
            throw new XmlPullParserException("cannot convert to integer - " + s);
        }
        return res;
    }

    public static boolean readBoolean(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        int type = parser.next();
        if (type != XmlPullParser.TEXT) {
            throw new XmlPullParserException("cannot read TEXT value");
        }

        String val = parser.getText();
        parser.nextTag();
        boolean res = false;
        // Accepts only "true" or "false" in any case; anything else throws.
        if (val.compareToIgnoreCase("true") == 0) {
            res = true;
        } else if (val.compareToIgnoreCase("false") == 0) {
            res = false;
        } else {
            throw new XmlPullParserException("cannot convert to boolean - " + val);
        }

        return res;
    }

    /**
     * Unlike readRect, this neither checks the event type nor advances the parser, so the caller
     * must do both. A missing attribute gives null, which Integer.valueOf rejects with
     * NumberFormatException, and the message reports both raw strings.
     */
    public static ImageSize readSize(XmlPullParser parser) throws XmlPullParserException {
        String swidth = parser.getAttributeValue(null, "width");
        String sheight = parser.getAttributeValue(null, "height");
        ImageSize size = null;
        try {
            int width = Integer.valueOf(swidth);
            int height = Integer.valueOf(sheight);
            size = new ImageSize(width, height);
        } catch (NumberFormatException e) {
            throw new XmlPullParserException("cannot covert to size " + swidth + ", " + sheight);
        }

        return size;
    }

    public static void writeText(XmlSerializer serializer, String tag, String txt)
            throws IOException {
        // A null value is written as an empty element.
        if (txt == null) {
            txt = "";
        }
        serializer.startTag(null, tag).text(txt).endTag(null, tag);
    }

    /** Writes the text as raw UTF-8 bytes into the stream, between the start and end tag. */
    public static void writeTextStream(XmlSerializer serializer, ByteArrayOutputStream stream,
            String tag, String txt) throws IOException {
        serializer.startTag(null, tag);
        // Flushing pushes the pending start tag out before the raw bytes are written. When the
        // serializer writes into this same stream, the text then lands between the tags rather
        // than ahead of the start tag.
        serializer.flush();
        if (txt != null) {
            stream.write(txt.getBytes(Charset.forName("UTF-8")));
        }
        serializer.endTag(null, tag);
    }

    public static void writeInt(XmlSerializer serializer, String tag, int val) throws IOException {
        // Written as decimal text, the form readInt parses back.
        serializer.startTag(null, tag).text(Integer.toString(val)).endTag(null, tag);
    }

    public static void writeBoolean(XmlSerializer serializer, String tag, boolean val)
            throws IOException {
        serializer.startTag(null, tag).text(Boolean.toString(val)).endTag(null, tag);
    }

    public static void writeSize(XmlSerializer serializer, String tag, ImageSize size)
            throws IOException {
        // Width and height go out as attributes with no text, the form readSize reads; a null size
        // throws NullPointerException.
        serializer.startTag(null, tag)
                .attribute(null, "width", Integer.toString(size.getWidth()))
                .attribute(null, "height", Integer.toString(size.getHeight()))
                .endTag(null, tag);
    }

}
