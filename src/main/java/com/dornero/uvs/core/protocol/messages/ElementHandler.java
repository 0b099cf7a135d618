package com.dornero.uvs.core.protocol.messages;

import com.dornero.uvs.core.connection.DisplayTarget;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implementations read from the parser's current event and return with it on the end tag named by
 * getTagName().
 */
public interface ElementHandler {
	public String getTagName();
	public void parse(XmlPullParser parser, DisplayTarget target) throws IOException, XmlPullParserException;
}
