/*
 * Shared helpers for reading simple XML elements with a pull parser and writing matching ones with
 * a serializer. Each text reader expects the parser on an element's start tag and requires the
 * next event to be text. It then leaves the parser on that element's end tag through nextTag, so
 * the callers' loops can continue with next(). parseRect and parseSize read attributes from the
 * current start tag instead. Conversion failures are reported as XmlPullParserException.
 */
package com.dornero.uvs.core.protocol.messages;

import android.graphics.Rect;

import com.dornero.uvs.core.utils.Dimension;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class XmlParseUtils 
{
	public static boolean parseOnOff(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		// An empty element gives END_TAG here and is rejected. The nextTag below also throws if
		// anything other than the end tag follows the text.
		int event = parser.next();

		if(event != XmlPullParser.TEXT)
			throw new XmlPullParserException("cannot read text");

		String value = parser.getText();

		parser.nextTag();
		
		// The match ignores case, so "ON" and "Off" are accepted; any other text, including text
		// with surrounding whitespace, throws.
		if(value.compareToIgnoreCase("on") == 0)
			return true;
		else if(value.compareToIgnoreCase("off") == 0)
			return false;
		else
			throw new XmlPullParserException("is no on or off " + value);
	}

	public static String parseText(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		int event = parser.next();

		if(event != XmlPullParser.TEXT)
			throw new XmlPullParserException("cannot read text");
		
		String value = parser.getText();
		
		parser.nextTag();
		return value;
	}
	
	public static int parseInt(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		int event = parser.next();

		if(event != XmlPullParser.TEXT)
			throw new XmlPullParserException("cannot read TEXT value");

		String value = parser.getText();

		parser.nextTag();
		
		try 
		{  
			// Only plain decimal text is accepted: "42" gives 42, while " 42" or "0x2A" throw
			// NumberFormatException, which is converted here.
			return Integer.parseInt(value);
		}
		catch(NumberFormatException nfe)  
		{
			throw new XmlPullParserException("cannot convert to integer - " + value);
		}
	}

	public static Rect parseRect(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		int event = parser.getEventType();

		if(event != XmlPullParser.START_TAG)
			throw new XmlPullParserException("cannot read Rect value");
		
		// A missing attribute is null, and Integer.parseInt rejects null with
		// NumberFormatException, so all four attributes must be present.
		String left 	= parser.getAttributeValue(null, "left");
		String top 		= parser.getAttributeValue(null, "top");
		String right 	= parser.getAttributeValue(null, "right");
		String bottom 	= parser.getAttributeValue(null, "bottom");

		// Moves to the end tag, so the element must hold nothing but whitespace.
		parser.nextTag();
		
		try 
		{  
			return new Rect(Integer.parseInt(left), Integer.parseInt(top), Integer.parseInt(right), Integer.parseInt(bottom));
		}
		catch(NumberFormatException nfe)  
		{
			throw new XmlPullParserException("cannot convert to integer - " + null);
		}
	}
	
	public static boolean parseBoolean(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		int event = parser.next();

		if(event != XmlPullParser.TEXT)
			throw new XmlPullParserException("cannot read TEXT value");
		
		String value = parser.getText();

		parser.nextTag();
		
		// Unlike Boolean.parseBoolean, any text other than true or false (in any case) is an error
		// rather than false.
		if(value.compareToIgnoreCase("true") == 0)
			return true;
		else if(value.compareToIgnoreCase("false") == 0)
			return false;
		else
			throw new XmlPullParserException("cannot convert to boolean - " + value);
	}

	/**
	 * Unlike the text readers, this does not move the parser, which stays on the start tag.
	 * width="1920" height="1080" gives Dimension(1920, 1080), and a missing attribute is null and
	 * fails in Integer.valueOf.
	 */
	public static Dimension parseSize(XmlPullParser parser) throws XmlPullParserException
	{
		String width = parser.getAttributeValue(null, "width");
		String height = parser.getAttributeValue(null, "height");
		
		try 
		{  
			int w = Integer.valueOf(width);
			int h = Integer.valueOf(height);
			return new Dimension(w, h);
		}
		catch(NumberFormatException nfe)  
		{  
			throw new XmlPullParserException("cannot covert to size " + width + ", " + height);
		}
	}

	public static void writeTag(XmlSerializer s, String tagname, String value) throws IOException
	{
		// A null value is written as an element with empty text instead of being skipped.
		if(value == null)
			value = "";

		s.startTag(null, tagname).text(value).endTag(null, tagname);
	}
	
	// Writes the value as raw bytes into the output stream between the tags
    public static void writeTagToStream(XmlSerializer s, ByteArrayOutputStream os, String tagname, String value) throws IOException
	{
		s.startTag(null, tagname);
		// s must be writing to os. flush pushes the serializer's pending output, including the
		// start tag, into os so the raw bytes come after it. Those bytes bypass the serializer's
		// text escaping.
		s.flush();
        if(value != null)
        {
        	os.write(value.getBytes(Charset.forName("UTF-8")));            
        }
		s.endTag(null, tagname);
	}
    
	public static void writeIntTag(XmlSerializer s, String tagname, int value) throws IOException 
	{
		s.startTag(null, tagname).text(Integer.toString(value)).endTag(null, tagname);
	}

	public static void writeBooleanTag(XmlSerializer s, String tagname, boolean value) throws IOException
	{
		s.startTag(null, tagname).text(Boolean.toString(value)).endTag(null, tagname);
	}
	
	public static void writeSizeTag(XmlSerializer s, String tagname, Dimension size) throws IOException
	{
		// Writes width and height as attributes of an element with no text, which is the form
		// parseSize reads. size must be non-null.
		s.startTag(null, tagname).attribute(null, "width", Integer.toString(size.getWidth())).attribute(null, "height", Integer.toString(size.getHeight())).endTag(null, tagname);
	}
}
