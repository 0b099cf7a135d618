/*
 * Converts user actions to and from ActionEvent XML. toXml builds a request document in which an
 * ActionType constant writes the wrapper and inner element for one value. parse walks an incoming
 * ActionEvent element and hands each SinkAction or SourceAction block to its own loop, which
 * reports every recognised child to the ActionListener as it is read. All three parsing loops
 * advance with next() until their own end tag and ignore unknown elements.
 */
package com.dornero.uvs.core.xml;

import android.util.Xml;

import com.dornero.uvs.core.protocol.Connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ActionEventParser implements XmlElementParser {
	public interface ActionListener {
		public void onUiAction(String action);
		public void onKeyAction(String key);
		public void onKeyActionEx(String key, boolean down);
		public void onMediaAction(String action);
		public void onRelativeAction(String parameter, int delta);
	}

	private ActionListener listener = null;

	/**
	 * UIAction writes into SinkAction and the other two into SourceAction, matching the blocks
	 * that parseSinkActions and parseSourceActions read back.
	 */
	public static enum ActionType {
		UIAction {
			@Override public void serialize(XmlSerializer out, String value) throws IOException {
				out.startTag(null, "SinkAction");
				XmlValues.writeText(out, "UIAction", value);
				out.endTag(null, "SinkAction");
			}
		},
		KeyAction {
			@Override public void serialize(XmlSerializer out, String value) throws IOException {
				out.startTag(null, "SourceAction");
				XmlValues.writeText(out, "KeyAction", value);
				out.endTag(null, "SourceAction");
			}
		},
		MediaAction {
			@Override public void serialize(XmlSerializer out, String value) throws IOException {
				out.startTag(null, "SourceAction");
				XmlValues.writeText(out, "MediaAction", value);
				out.endTag(null, "SourceAction");
			}
		};

		public abstract void serialize(XmlSerializer out, String value) throws IOException;
	};

	public ActionEventParser(ActionListener listrener) {
		this.listener = listrener;
	}

	/**
	 * For example, toXml(KeyAction, "X") yields UVS > ActionEvent (version 1.0, type request,
	 * activation true) > SourceAction > KeyAction with text X. Serializer errors are only printed,
	 * so the returned string then holds whatever was written before the failure.
	 */
	public static String toXml(ActionType type, String value) {
		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		try {
			serializer.setOutput(buffer, "UTF-8");
			serializer.startDocument("UTF-8", true);
			{
				serializer.startTag(null, "UVS");
				{
					serializer.startTag(null, "ActionEvent")
								.attribute(null, "version", "1.0")
								.attribute(null, "type", "request")
								.attribute(null, "activation", "true");

					type.serialize(serializer, value);

					serializer.endTag(null, "ActionEvent");
				}
				serializer.endTag(null, "UVS");
			}
			serializer.endDocument();

			serializer.flush();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return buffer.toString();
	}

	@Override
	public String getName() {
		return "ActionEvent";
	}

	@Override
	public void parse(XmlPullParser parser, Connection connection) throws IOException, XmlPullParserException {
		try {
			parseActions(parser);
		} catch(XmlPullParserException e) {
			throw e;
		}
	}

	private boolean parseActions(XmlPullParser parser) throws IOException, XmlPullParserException {
		int event;
		String tag;

		try {
			event = parser.getEventType();
			tag = parser.getName();

			// The loop begins at the parser's current event and stops on the ActionEvent end tag.
			// tag is null on text events, but it is only dereferenced when the event is a start or
			// end tag, which always have a name.
			while ((event == XmlPullParser.END_TAG && tag.equals("ActionEvent")) == false) {
				if (event == XmlPullParser.START_TAG) {
					if (tag.equals("SinkAction")) {
						parseSinkActions(parser);
					}
					else if (tag.equals("SourceAction")) {
						parseSourceActions(parser);
					}
				}

				event = parser.next();
				tag = parser.getName();
			}
		} catch (Throwable ex) {
			throw ex;
		}

		return true;
	}

	private void parseSinkActions(XmlPullParser parser) throws IOException, XmlPullParserException {
		int event;
		String tag;

		// nextTag skips whitespace to the first child tag and throws XmlPullParserException if it
		// meets other text.
		event = parser.nextTag();
		tag = parser.getName();

		while ((event == XmlPullParser.END_TAG && tag.equals("SinkAction")) == false) {
			if (event == XmlPullParser.START_TAG && tag.equals("UIAction")) {
				listener.onUiAction(XmlValues.readText(parser));
			}

			event = parser.next();
			tag = parser.getName();
		}
	}

	private void parseSourceActions(XmlPullParser parser) throws IOException, XmlPullParserException {
		int event;
		String tag;

		event = parser.nextTag();
		tag = parser.getName();

		while ((event == XmlPullParser.END_TAG && tag.equals("SourceAction")) == false) {
			if (event == XmlPullParser.START_TAG) {
				if (tag.equals("KeyAction")) {
					listener.onKeyAction(XmlValues.readText(parser));
				} else if (tag.equals("MediaAction")) {
					listener.onMediaAction(XmlValues.readText(parser));
				} else if (tag.equals("KeyActionEx")) {
					// Attributes are read before readText, while the parser is still on the start
					// tag. parseBoolean yields false when down is missing or is anything but true,
					// ignoring case.
					boolean down = Boolean.parseBoolean(parser.getAttributeValue(null, "down"));
					listener.onKeyActionEx(XmlValues.readText(parser), down);
				} else if (tag.equals("RelativeActionEx")) {
					// A missing or non-numeric delta makes parseInt throw NumberFormatException,
					// which propagates out of parse unchanged.
					int delta = Integer.parseInt(parser.getAttributeValue(null, "delta"));
					listener.onRelativeAction(XmlValues.readText(parser), delta);
				}
			}

			event = parser.next();
			tag = parser.getName();
		}
	}
}
