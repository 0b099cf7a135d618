package com.dornero.uvs.core.xml;

import com.dornero.uvs.core.protocol.Connection;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implementations read from the parser's current event and return with it on the end tag named by
 * getName().
 */
public interface XmlElementParser {
	public String getName();
	public void parse(XmlPullParser parser, Connection connection) throws IOException, XmlPullParserException;
}
