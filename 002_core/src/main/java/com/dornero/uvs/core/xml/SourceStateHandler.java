/*
 * Parses incoming SourceState elements and builds outgoing SourceState responses. parse fills a
 * fresh SourceStateData from the State, Code and Reason children and passes the three fields to
 * the listener once the end tag is reached. Two builders produce responses: buildStateXml writes
 * only a State, while buildSourceStateXml adds Code, Reason, ReasonShow and an optional MAC.
 */
package com.dornero.uvs.core.xml;

import android.util.Xml;

import com.dornero.uvs.core.protocol.Connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SourceStateHandler implements XmlElementParser {
	/**
	 * Holds one parsed message. The constructor defaults mark missing fields, so an element with
	 * only <State>3</State> is reported as onState(3, -1, null).
	 */
	public static class SourceStateData {
		int state;
		int code;
		String reason;
		
		public SourceStateData() {
			state = -1;
			code = -1;
			reason = null;
		}
	}
	
	public interface SourceStateListener {
		public void onState(int state, int code, String reason);
		public void onFailure();
	}
	
	/**
	 * parse calls this without a null check, so it must be set before any message is parsed.
	 */
	SourceStateListener listener;
	@Override
	public String getName() {
		return "SourceState";
	}

	@Override
	public void parse(XmlPullParser parser, Connection conn) throws IOException,
			XmlPullParserException {
		// XmlPullParserException is reported through onFailure and rethrown. IOException
		// propagates without a callback.
		try {
			SourceStateData data = new SourceStateData();
			if (parseSourceState(parser, data))
				listener.onState(data.state, data.code, data.reason);
		} catch(XmlPullParserException e) {
			listener.onFailure();
			throw e;
		}
	}

	private boolean parseSourceState(XmlPullParser parser, SourceStateData data)
	throws IOException, XmlPullParserException {
		int event = parser.getEventType();
		String tag = parser.getName();
		
		do {
			if (event == XmlPullParser.END_TAG && tag.equals("SourceState"))
				break;
			else if (event == XmlPullParser.START_TAG) {
				// Repeated children overwrite one another: the last State, Code or Reason wins.
				if (tag.equals("State"))
					data.state = XmlValues.readInt(parser);
				else if (tag.equals("Code"))
					data.code = XmlValues.readInt(parser);	
				else if (tag.equals("Reason"))
					data.reason = XmlValues.readText(parser);	
			}
			event = parser.next();
			tag = parser.getName();
		} while (true);
		return true;
	}

	/**
	 * On a serializer failure the exception is printed and the partially filled buffer is
	 * returned.
	 */
	public static String buildStateXml(int state) {
		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		try {
	        String encoding = "UTF-8";
	        
	        serializer.setOutput(bos, encoding);
	        serializer.startDocument(encoding, true);
	        
	        serializer.startTag(null, "UVS");
	        serializer.startTag(null, "SourceState")
	        	.attribute(null, "version", "1.0")
	        	.attribute(null, "type", "response")
	        	.attribute(null, "activation", "true");
			{
				XmlValues.writeInt(serializer, "State", state);
	        }
	        serializer.endTag(null, "SourceState");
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
		return bos.toString();
	}
	
	/**
	 * Uses the same failure handling as buildStateXml: printed exceptions and a possibly partial
	 * result.
	 */
	public static String buildSourceStateXml(int state, int code, String reason, boolean show, String mac) {
		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		try {
	        String encoding = "UTF-8";
	        
	        serializer.setOutput(bos, encoding);
	        serializer.startDocument(encoding, true);
	        
	        serializer.startTag(null, "UVS");
	        serializer.startTag(null, "SourceState")
	        	.attribute(null, "version", "1.0")
	        	.attribute(null, "type", "response")
	        	.attribute(null, "activation", "true");
			{
				XmlValues.writeInt(serializer, "State", state);
				XmlValues.writeInt(serializer, "Code", code);
				// writeTextStream receives the same ByteArrayOutputStream the serializer writes
				// into, unlike the other value writers, which take only the serializer.
				XmlValues.writeTextStream(serializer, bos, "Reason", reason);
				XmlValues.writeBoolean(serializer, "ReasonShow", show);
				// The MAC element is omitted entirely when mac is null, while Reason and
				// ReasonShow are passed on every call.
				if(mac != null)
					XmlValues.writeText(serializer, "MAC", mac);
				
	        }
	        serializer.endTag(null, "SourceState");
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
		return bos.toString();
	}
}
