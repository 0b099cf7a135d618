/*
 * Builds PhoneNotification response documents for an incoming call or an SMS. Each builder opens
 * UVS and PhoneNotification, then writes a CALL or SMS element. Optional text fields are skipped
 * when null or empty, Contact and Content are Base64-encoded and tagged encoding="Base64", and the
 * flag fields are always written. Serializer failures are printed and the bytes buffered so far
 * are returned.
 */
package com.dornero.uvs.core.xml;

import android.util.Xml;

import com.dornero.uvs.core.protocol.messages.XmlParseUtils;
import com.dornero.uvs.core.utils.Base64Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class PhoneNotificationWriter {
	/**
	 * True only for a non-null string of length at least 1, so both null and "" are treated as
	 * absent.
	 */
	private static boolean isNotEmpty(String str) {
		return str != null && str.length() > 0;
	}
	
	public static String buildCallResponse(int state, String number, String contact, boolean privacy, boolean isBTHeadsetConnected) {
		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		try {
	        String encoding = "UTF-8";
	        
	        serializer.setOutput(bos, encoding);
	        serializer.startDocument(encoding, true);
	        
	        serializer.startTag(null, "UVS");
	        serializer.startTag(null, "PhoneNotification")
	        	.attribute(null, "version", "1.0")
	        	.attribute(null, "type", "response")
	        	.attribute(null, "activation", "true");
			// The call state goes in as a decimal attribute on CALL; for example, state 2 gives
			// state="2".
			serializer.startTag(null, "CALL")
	        	.attribute(null, "state", Integer.toString(state));
			{
				if(isNotEmpty(number))
					XmlParseUtils.writeTag(serializer, "Number", number);
				
				// The contact is encoded with Base64Util before writing and labelled through the
				// encoding attribute.
				if(isNotEmpty(contact)) {
					serializer.startTag(null, "Contact")
						.attribute(null, "encoding", "Base64");
					serializer.text(Base64Util.encodeBase64(contact));
					serializer.endTag(null, "Contact");
				}
				
				// Privacy and BTHeadset are written on every call, so buildCallResponse(2, "",
				// null, false, true) yields a CALL whose only children are these two.
				XmlParseUtils.writeBooleanTag(serializer, "Privacy", privacy);
				XmlParseUtils.writeBooleanTag(serializer, "BTHeadset", isBTHeadsetConnected);
	        }
			serializer.endTag(null, "CALL");
	        serializer.endTag(null, "PhoneNotification");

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
	
	public static String buildSmsResponse(int showTime, String number, String contact, String content, boolean privacy) {
		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		try {
	        String encoding = "UTF-8";
	        
	        serializer.setOutput(bos, encoding);
	        serializer.startDocument(encoding, true);
	        
	        serializer.startTag(null, "UVS");
	        serializer.startTag(null, "PhoneNotification")
	        	.attribute(null, "version", "1.0")
	        	.attribute(null, "type", "response")
	        	.attribute(null, "activation", "true");
			// Unlike CALL, SMS carries no attributes; showTime is written as a ShowTime child
			// instead.
			serializer.startTag(null, "SMS");
			{
				if(isNotEmpty(number))
					XmlParseUtils.writeTag(serializer, "Number", number);
				
				if(isNotEmpty(contact)) {
					serializer.startTag(null, "Contact")
						.attribute(null, "encoding", "Base64");
					serializer.text(Base64Util.encodeBase64(contact));
					serializer.endTag(null, "Contact");
				}
				
				// The message body, when non-empty, is Base64-encoded and labelled in the same way
				// as Contact.
				if(isNotEmpty(content)) {
					serializer.startTag(null, "Content")
						.attribute(null, "encoding", "Base64");
					serializer.text(Base64Util.encodeBase64(content));
					serializer.endTag(null, "Content");
				}
				
				// ShowTime and Privacy are always written, even when number, contact and content
				// are all empty.
				XmlParseUtils.writeIntTag(serializer, "ShowTime", showTime);
				XmlParseUtils.writeBooleanTag(serializer, "Privacy", privacy);
	        }
			serializer.endTag(null, "SMS");
	        serializer.endTag(null, "PhoneNotification");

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
