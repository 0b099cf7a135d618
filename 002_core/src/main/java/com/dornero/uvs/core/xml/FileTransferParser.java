/*
 * Reads a FileTransfer request into a new DataPortAcceptor and hands it to a listener, and
 * serializes an acceptor into a FileTransfer response. parse creates the acceptor.
 * parseFileTransfer sets its activation from the root attribute and its name from the Transport
 * element, and only after the end tag is reached does onFileTransfer receive it. Pull-parser
 * errors go to onError and are rethrown. toXml writes the acceptor's name and port under a fixed
 * response header.
 */
package com.dornero.uvs.core.xml;

import android.util.Xml;

import com.dornero.uvs.core.ftp.DataPortAcceptor;
import com.dornero.uvs.core.protocol.Connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class FileTransferParser implements XmlElementParser {

	public interface FileTransferListener {
		void onFileTransfer(DataPortAcceptor acceptor);
		void onError();
	}

	private FileTransferListener listener;

	public FileTransferParser(FileTransferListener listener) {
		this.listener = listener;
	}

	@Override
	public String getName() {
		return "FileTransfer";
	}

	@Override
	public void parse(XmlPullParser parser, Connection c) 
			throws IOException, XmlPullParserException {
		try {
			// A new acceptor is created for every request, so no state is shared between messages.
			DataPortAcceptor acceptor = new DataPortAcceptor();
			parseFileTransfer(parser, acceptor);
			listener.onFileTransfer(acceptor);
		} catch (XmlPullParserException e) {
			listener.onError();
			throw e;
		} 
	}	
	private boolean parseFileTransfer(XmlPullParser parser, DataPortAcceptor acceptor) throws IOException, XmlPullParserException {	
		int event = parser.getEventType();
		String element = parser.getName();	
		// The attribute is read while the parser is still on the FileTransfer start tag. Only the
		// exact value true enables activation; any other value disables it.
		String atv = parser.getAttributeValue(null, "activation");
		if (atv.equals("true"))
			acceptor.setActivation(true);
		else 
			acceptor.setActivation(false);

		while(!(event == XmlPullParser.END_TAG && element.equals("FileTransfer"))) {
			switch (event) {
				case XmlPullParser.START_TAG:
					if (element.equals("Transport")) {
						// Only the name attribute of Transport is taken. Other attributes and
						// children, such as Port, are ignored on input.
						acceptor.setName(parser.getAttributeValue(null, "name"));
					}
				case XmlPullParser.TEXT:
				default:
					break;
			}
			
			
			event = parser.next();
			element = parser.getName();
		}
		return true;
	}
			
	public static String toXml(DataPortAcceptor acceptor) {
		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		
		try {
			serializer.setOutput(os, "UTF-8");
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "UVS");
				serializer.startTag(null, "FileTransfer")
					.attribute(null, "version", "1.0")
					.attribute(null, "type", "response")
					.attribute(null, "activation", "true");
					serializer.startTag(null, "Transport")
						.attribute(null, "name", acceptor.getName());
					// The port is written as decimal text inside Transport.
					serializer.startTag(null, "Port").text(Integer.toString(acceptor.getPort()))
						.endTag(null, "Port");
					serializer.endTag(null, "Transport");
				serializer.endTag(null, "FileTransfer");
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
		// When an error was printed, the returned text may be partial or empty.
		return os.toString();
	}
}
