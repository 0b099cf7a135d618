/*
 * Routes the children of a UVS root element to registered element parsers, keyed by their getName,
 * and builds MirroringState documents. parseXml encodes the string as UTF-8 and moves to the root
 * tag. parseUvs then hands each direct child start tag to parseElement, which looks up a parser
 * and lets it consume that element. The first child with no registered parser stops the walk.
 * Errors are printed rather than thrown, so callers get no result. Registration and lookup are
 * synchronized on the manager.
 */
package com.dornero.uvs.core.xml;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.AbstractMap;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import com.dornero.uvs.core.protocol.Connection;

/**
 * UvsXmlManager manages XmlElementParser modules to parse XML packets.
 * 
 * NOTE THAT this parser passes a Connection instance to modules.
 */
public class UvsXmlManager {	
	/**
	 * Keyed by element name, so at most one parser handles each name.
	 */
	AbstractMap<String, XmlElementParser> parsers;
	private static final String namespace = null;

	public UvsXmlManager() {
		parsers = new HashMap<String, XmlElementParser>();
	}
	
	public synchronized void register(XmlElementParser parser) {
		// A second parser with the same name replaces the first, after an error log.
		if (parsers.containsKey(parser.getName())) {
			Log.e("UVSXmlManager", "ParserMap has already key: " + parser.getName());
			parsers.remove(parser.getName());
		}
		parsers.put(parser.getName(), parser);
	}
	
	public synchronized void unregister(XmlElementParser parser) {
		// Removal is by name, so any parser registered under that name is removed, even a
		// different instance.
		if (!parsers.containsKey(parser.getName())) {
			Log.e("UVSXmlManager", "ParserMap has already key: " + parser.getName());
		}
		parsers.remove(parser.getName());
	}
	
	public void parseXml(String xmlStr, Connection c) {
		XmlPullParser parser;
		
		try {
			parser = Xml.newPullParser();					
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("UTF-8"));		 
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(is, "UTF-8");

			// nextTag skips the declaration and whitespace to the first start tag, and require
			// then insists that it is UVS.
			parser.nextTag();
			parseUvs(parser, c);
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private boolean parseUvs(XmlPullParser parser, Connection c) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, "UVS");
		// The walk ends at the first END_TAG returned by next(). It relies on each child parser
		// leaving the parser on that child's own end tag.
		while (parser.next() != XmlPullParser.END_TAG) {
			if(parser.getEventType() != XmlPullParser.START_TAG) 
				continue;
			// An element with no registered parser stops processing of all its later siblings.
			if (!(parseElement(parser, c))) 
				return false;
		}
		return true;
	}
	
	/**
	 * The lock is held while the child parser runs, including its listener callbacks.
	 */
	public synchronized boolean parseElement(XmlPullParser parser, Connection c) 
			throws IOException, XmlPullParserException {
		String n = parser.getName();
		boolean ret = false;
		
		XmlElementParser p = parsers.get(n);
		
		if (p != null) {
			p.parse(parser, c);
			ret = true;
		} else {
			Log.e("UVSXmlManager", "No parser was found for key : " + n);
		}
		return ret;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("UVS_XML=[ ");
		for (String name: parsers.keySet()) {
			sb.append(name).append(" ");
		}		
		return sb.append("]").toString();
	}

	public static String toMirroringXml(int state) {
		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

		try {
			serializer.setOutput(os, "UTF-8");
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "UVS");
			serializer.startTag(null, "MirroringState").attribute(null, "version", "1.0");
			// The state is written as decimal text, and Originator is always Server.
			serializer.startTag(null, "State").text(Integer.valueOf(state).toString()).endTag(null, "State");
			serializer.startTag(null, "Originator").text("Server").endTag(null, "Originator");
			serializer.endTag(null, "MirroringState");
			serializer.endTag(null, "UVS");
			serializer.endDocument();
			serializer.flush();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return os.toString();
	}
}
