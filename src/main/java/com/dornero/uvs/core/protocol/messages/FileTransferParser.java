/*
 * Reads a FileTransfer element into a FileTransferInfo for the callback, and separately writes a
 * FileTransfer response document. parse fills the info through parseFileTransfer, which takes the
 * activation flag from the current element and the transport name from a nested Transport tag,
 * stopping at the closing FileTransfer tag. A parse exception calls onParseError and is then
 * rethrown. toXml is static and shares no state with parsing.
 */
package com.dornero.uvs.core.protocol.messages;

import android.util.Xml;

import com.dornero.uvs.core.connection.DisplayTarget;
import com.dornero.uvs.core.ftp.FileTransferInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class FileTransferParser implements ElementHandler {
	public interface FileTransferCallback {
		public void onParseError();
		public void onFileTransfer(FileTransferInfo info);
	}
	private FileTransferParser.FileTransferCallback listener;

	public FileTransferParser(FileTransferCallback callback) {
		listener = callback;
	}

	/* (non-Javadoc)
	 * @see com.dornero.uvs.core.protocol.messages.ElementHandler#parse(org.xmlpull.v1.XmlPullParser, com.dornero.uvs.core.connection.DisplayTarget)
	 */
	@Override
	public void parse(XmlPullParser parser, DisplayTarget target)
			throws IOException, XmlPullParserException {

		try {
			FileTransferInfo info = new FileTransferInfo();
			parseFileTransfer(parser, info);
			// Reached only when parsing threw nothing, so a partly filled info is never delivered.
			listener.onFileTransfer(info);
		} catch (XmlPullParserException e) {
			listener.onParseError();
			throw e;
		}
	}
	
	private boolean parseFileTransfer(XmlPullParser parser, FileTransferInfo info)
			throws IOException, XmlPullParserException {
		int eventType  = parser.getEventType();
		String tagName = parser.getName();
		// The event type is tested first, so getName is compared only on END_TAG events, which
		// always have a name; text events give null.
		boolean isEndDoc = (eventType == XmlPullParser.END_TAG && tagName.equals("FileTransfer"));
		
		// Only the exact string "true" turns activation on; a missing attribute or "TRUE" gives
		// false.
		if("true".equals(parser.getAttributeValue(null, "activation")))
			info.setActivation(true);
		else
			info.setActivation(false);

		while(!isEndDoc) {
			if(eventType == XmlPullParser.START_TAG) {
				// With several Transport tags, the last name wins; Port is not read on this path.
				if(tagName.equals("Transport"))
				{
					info.setTransportName(parser.getAttributeValue(null, "name"));
				}
			}
			eventType = parser.next();
			tagName = parser.getName();
			isEndDoc = (eventType == XmlPullParser.END_TAG && tagName.equals("FileTransfer"));
		}
		return true;
	}


	/* (non-Javadoc)
	 * @see com.dornero.uvs.core.protocol.messages.ElementHandler#getTagName()
	 */
	@Override
	public String getTagName() {
		return "FileTransfer";
	}
	
	public static String toXml(FileTransferInfo info) {
		XmlSerializer root = Xml.newSerializer();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		root.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		
		try {
			root.setOutput(stream, "UTF-8");
			root.startDocument("UTF-8", true);
			root.startTag(null, "UVS");
			// Activation is always written as "true" and type as "response", whatever the info
			// holds; only the transport name and port come from info.
			root.startTag(null, "FileTransfer").attribute(null, "version", "1.0")
											   .attribute(null, "type", "response")
											   .attribute(null, "activation", "true");
			root.startTag(null, "Transport")
				.attribute(null, "name", info.getTransportName()); 
			// The port is written as decimal text, so 8080 becomes <Port>8080</Port>.
			root.startTag(null, "Port").text(Integer.toString(info.getPort())).endTag(null, "Port");
			root.endTag(null, "Transport");
			root.endTag(null, "FileTransfer");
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
		
		// After a caught exception, the partly written and possibly empty output is still
		// returned.
		return stream.toString();
	}

}
