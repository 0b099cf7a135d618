package com.dornero.uvs.core.protocol.messages;

import android.util.Log;
import android.util.Xml;

import com.dornero.uvs.core.connection.DisplayTarget;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.AbstractMap;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * UVS XML Manager
 */
public class MirroringXmlManager{

	/** XML Namespace */
	private static final String namespace = null;

	/** Map을 이용하여 파서를 구분 */
	AbstractMap<String, ElementHandler> parsers = new HashMap<String, ElementHandler>();

	/**
	 * MirroringState XML 문서 생성
	 * 
	 * @param state
	 *            mirroring state value
	 * @return String Return 문자열
	 */
	public static String buildMirroringXml(int state) {
		// For state 2 this yields <MirroringState
		// version="1.0"><State>2</State><Originator>Server</Originator></MirroringState> inside
		// <UVS>.
		XmlSerializer root = Xml.newSerializer();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		root.setFeature(
				"http://xmlpull.org/v1/doc/features.html#indent-output", true);

		try {
			root.setOutput(stream, "UTF-8");
			root.startDocument("UTF-8", true);
			root.startTag(null, "UVS");
			root.startTag(null, "MirroringState").attribute(null, "version",
					"1.0");

			root.startTag(null, "State").text(Integer.valueOf(state).toString())
					.endTag(null, "State");
			root.startTag(null, "Originator").text("Server")
					.endTag(null, "Originator");

			root.endTag(null, "MirroringState");
			root.endTag(null, "UVS");
			root.endDocument();
			root.flush();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return stream.toString();
	}

	/**
	 * Every exception is caught and printed here, so callers never see a failure. Handlers have
	 * already called their onParseError before rethrowing.
	 */
	public void parse(String xml, DisplayTarget dt) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			ByteArrayInputStream bs = new ByteArrayInputStream(
					xml.getBytes("UTF-8"));
			// With namespace processing off, getName() returns the tag name as written, and
			// handlers are looked up by that name.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(bs, "UTF-8");
			// Moves to the root start tag, which parseDocument then requires to be UVS.
			parser.nextTag();
			parseDocument(parser, dt);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * parse a message
	 * 
	 * @param parser
	 * @return boolean Return value
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	private boolean parseDocument(XmlPullParser parser, DisplayTarget dt)
			throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, "UVS");
		// Walks the direct children of <UVS>. Each handler must leave the parser on its own
		// element's end tag, otherwise this next() meets an inner end tag and stops early.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			boolean parsed = parseElement(parser, dt);
			// An unregistered child element stops processing of all remaining children.
			if (!parsed)
				return false;
		}
		return true;
	}

	/**
	 * 등록된 파서로 노드를 파싱
	 * 
	 * @param parser
	 * @return boolean Return value
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public synchronized boolean parseElement(XmlPullParser parser,
			DisplayTarget dt) throws IOException, XmlPullParserException {
		// Because this method is synchronized, a handler's callbacks run under the manager's lock,
		// and addHandler/removeHandler wait until they finish.
		final String key = parser.getName();
		ElementHandler handler = parsers.get(key);

		if (handler != null) {
			handler.parse(parser, dt);
			return true;
		}

		Log.e("UVSXmlManager", "No parser was found for key : " + key);
		return false;
	}

	/**
	 * Registered의 노드를 파싱하기위한 파서 등록
	 * 
	 * @param parser
	 * @return void Return value
	 */
	public synchronized void addHandler(ElementHandler parser) {
		// Registering a second handler for the same tag name replaces the first one.
		if (parsers.containsKey(parser.getTagName())) {
			Log.e("UVSXmlManager",
					"ParserMap has already key: " + parser.getTagName());
			parsers.remove(parser.getTagName());
		}

		parsers.put(parser.getTagName(), parser);
	}

	/**
	 * Registered의 노드를 파싱하기위한 파서 해제
	 * 
	 * @param parser
	 * @return void Return value
	 */
	public synchronized void removeHandler(ElementHandler parser) {
		// Removal goes by tag name, so it drops whichever handler currently holds that tag, even
		// if it is not this one.
		if (!parsers.containsKey(parser.getTagName())) {
			Log.e("UVSXmlManager",
					"ParserMap has already key: " + parser.getTagName());
		}
		parsers.remove(parser.getTagName());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("UVS_XML=[ ");
		for (String key : parsers.keySet()) {
			sb.append(key).append(" ");
		}
		sb.append("]");
		return sb.toString();
	}

}
