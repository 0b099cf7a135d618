/*
 * Parses OptionControl XML into listener callbacks and builds OptionControl request documents for
 * the same four settings. On the read path, parseOptionControl hands each Option element to
 * parseOption, which collects its Enable and Value children into an Option object; applyOption
 * then turns that object into setter calls. Failures, including an unknown option name, surface as
 * XmlPullParserException, which parse reports through onParseError before rethrowing. On the write
 * path, the static build methods fill Option objects and serialize them under UVS and
 * OptionControl with type request. The Orientation enum maps between the integer orientation and
 * its text form in both directions.
 */
package com.dornero.uvs.carlink.engine.control;

import android.util.Log;
import android.util.Xml;

import com.dornero.uvs.core.connection.DisplayTarget;
import com.dornero.uvs.core.protocol.messages.ElementHandler;
import com.dornero.uvs.core.protocol.messages.XmlParseUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class OptionControlHandler implements ElementHandler {
	public interface OptionListener {
		void onOptionStart();
		void onParseError();
		
		void setQuickMenuEnabled(boolean enable);
		void setQuickMenuValue(boolean value);
		
		void setOrientationLock(int orientation);
		void setOrientationLockEnabled(boolean enable);

		void setPrivacyEnabled(boolean enable);
		void setPrivacyValue(boolean value);
		
		void setAutoBrightnessEnabled(boolean enable);
		void setAutoBrightnessValue(boolean value);
	}
	
	OptionListener listener;
	public OptionControlHandler(OptionListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void parse(XmlPullParser parser, DisplayTarget target) throws IOException, XmlPullParserException {
		// onParseError fires before the rethrow, so the listener is told of the failure however
		// the caller handles the exception.
		try {
			parseOptionControl(parser);
		} catch (XmlPullParserException e) {
			listener.onParseError();
			throw e;
		}
	}
	
	private boolean parseOptionControl(XmlPullParser parser) throws IOException, XmlPullParserException {
		int event = parser.getEventType();
		String name = parser.getName();
		// Only Option start tags are acted on, and other elements between them are stepped over;
		// the event check comes first because name is null for text events.
		while (!(event == XmlPullParser.END_TAG && name.equals("OptionControl"))) {
			if (event == XmlPullParser.START_TAG && name.equals("Option")) {
				parseOption(parser);
			}
			
			event = parser.next();
			name = parser.getName();
		}
		return true;
	}
	
	// <Option> 태그를 파싱한다
	private boolean parseOption(XmlPullParser parser) throws IOException, XmlPullParserException {
		// Expects the parser on an Option start tag, and the name attribute is read here while the
		// parser still sits on that tag.
		parser.require(XmlPullParser.START_TAG, "", "Option");
		int event = parser.getEventType();
		String name = parser.getName();
		String optionNameStr = parser.getAttributeValue(null, "name");
		
		try {
			// A missing name attribute gives null, which fromName matches to no constant, so it
			// fails the same way as an unknown name.
			Option option = new Option(optionNameStr);
			while (!(event == XmlPullParser.END_TAG && name.equals("Option"))) {
				if (event == XmlPullParser.START_TAG) {
					if (name.equals("Enable")) {
						// Repeated Enable or Value children overwrite earlier ones, so the last
						// one wins.
						option.withEnable(XmlParseUtils.parseBoolean(parser));
					} else if (name.equals("Value")) {
						option.withValue(XmlParseUtils.parseText(parser));
					}
				}
				event = parser.next();
				name = parser.getName();
			}
			// 이제 Option 태그 한개를 분석했으니 Apply한다
			applyOption(option);
			return true;
		} catch (IllegalArgumentException e) { // invalid name
			// IllegalArgumentException also comes from Orientation.valueOf in applyOption, because
			// that call sits inside this try, so an unrecognised orientation text is reported with
			// this same invalid-name message.
			throw new XmlPullParserException("Invalid option name : " + optionNameStr);
		}
	}
	
	private void applyOption(Option option) {
		Log.i("CarLinkUEMXMLOptionControl", "check_option - " + option);
		
		// onOptionStart precedes the setters for each parsed option, even one with neither Enable
		// nor Value, and afterwards only the setters whose part was present are called.
		listener.onOptionStart();
		if (option.getName() == Option.OptionName.QuickMenu) {
			if (option.isEnableSet()) {
				listener.setQuickMenuEnabled(option.isEnabled());
			}
			if (option.isValueSet()) {
				// Boolean.parseBoolean yields true only for the text true in any letter case; any
				// other value, including null, becomes false.
				listener.setQuickMenuValue(Boolean.parseBoolean(option.getValue()));
			}
		} else if (option.getName() == Option.OptionName.Privacy) {
			if (option.isEnableSet()) {
				listener.setPrivacyEnabled(option.isEnabled());
			}
			if (option.isValueSet()) {
				listener.setPrivacyValue(Boolean.parseBoolean(option.getValue()));
			}
		}
		
		if (option.getName() == Option.OptionName.AutoBrightness) {
			if (option.isEnableSet()) {
				listener.setAutoBrightnessEnabled(option.isEnabled());
			}
			if (option.isValueSet()) {
				listener.setAutoBrightnessValue(Boolean.parseBoolean(option.getValue()));
			}
		}
		
		if (option.getName() == Option.OptionName.OrientationLock) {
			if (option.isEnableSet()) {
				listener.setOrientationLockEnabled(option.isEnabled());
			}
			if (option.isValueSet()) {
				// The Value text must equal a constant name exactly, for example landscape gives
				// 1; other text throws IllegalArgumentException, which parseOption converts.
				listener.setOrientationLock(Orientation.valueOf(option.getValue()).value);
			}
		}
	}
	
	// 방안 1 state - quickMenu 리스트의 활성/비활성
	public static String buildQuickMenuEnable(boolean enable) {
		return buildSingleRequest(new Option(Option.OptionName.QuickMenu).withEnable(enable));
	}
	
	// 방안 2 state - quickMenu 리스트가 보이는지 여부
	public static String buildQuickMenuValue(boolean value) {
		return buildSingleRequest(new Option(Option.OptionName.QuickMenu).withBooleanValue(value));
	}
	
	public static String buildOrientationLockEnable(boolean enable) {
		return buildSingleRequest(new Option(Option.OptionName.OrientationLock).withEnable(enable));
	}
	
	public static String buildOrientationLockValue(int orientation) {
		String value = null;
		
		// Reverse lookup from the integer to the constant name, for example 2 becomes portrait.
		for (Orientation ot : Orientation.values()) {
			if (ot.value == orientation) {
				value = ot.toString();
			}
		}
		
		// An integer other than 0, 1 or 2 yields null instead of a request string.
		if (value == null) {
			return null;
		}
		
		return buildSingleRequest(new Option(Option.OptionName.OrientationLock).withValue(value));
	}
	
	public static String buildPrivacyEnable(boolean enable) {
		return buildSingleRequest(new Option(Option.OptionName.Privacy).withEnable(enable));
	}
	
	public static String buildPrivacyValue(boolean value) {
		return buildSingleRequest(new Option(Option.OptionName.Privacy).withBooleanValue(value));
	}
	
	public static String buildAutoBrightnessEnable(boolean enable) {
		return buildSingleRequest(new Option(Option.OptionName.AutoBrightness).withEnable(enable));
	}
	
	public static String buildAutoBrightnessValue(boolean value) {
		return buildSingleRequest(new Option(Option.OptionName.AutoBrightness).withBooleanValue(value));
	}
	
	// 모든 옵션에 대해 응답을 요청할 때 
	public static String buildAllOptions(
			boolean quickMenu, boolean privacy, int orientation, boolean autoBrightness) {

		String orientationValue = null;

		// Same lookup as buildOrientationLockValue, but an unmatched integer is not rejected:
		// orientationValue stays null and is still set as the OrientationLock Value.
		for (Orientation ot : Orientation.values()) {
			if (ot.value == orientation) {
				orientationValue = ot.toString();
				break;
			}
		}
		
		// Each option carries only a value, with no Enable child, and the options are written in
		// this array order.
		Option[] options = { new Option(Option.OptionName.QuickMenu).withBooleanValue(quickMenu),
				new Option(Option.OptionName.OrientationLock).withValue(orientationValue),
				new Option(Option.OptionName.Privacy).withBooleanValue(privacy),
				new Option(Option.OptionName.AutoBrightness).withBooleanValue(autoBrightness)
		};
		
		return buildMultiRequest(options);
	}
	
	/**
	 * Builds one request document in memory; for example, buildPrivacyEnable(true) yields an
	 * Option named Privacy holding a single Enable child with text true, wrapped in UVS and
	 * OptionControl.
	 */
	private static String buildSingleRequest(Option option) {
		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream fos = new ByteArrayOutputStream();
	
		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
	
		try {
			serializer.setOutput(fos, "UTF-8");
			serializer.startDocument("UTF-8", true);
			
			// add tag >> UVS
			serializer.startTag(null, "UVS");
			
			// add tag >> OptionControl
			serializer.startTag(null, "OptionControl")
						.attribute(null, "version", "1.0")
						.attribute(null, "type", "request")
						.attribute(null, "activation", "true");
			
			serializer.startTag(null, "Option")
						.attribute(null, "name", option.getNameString());
			
			if (option.isEnableSet()) {
				XmlParseUtils.writeTag(serializer, "Enable", Boolean.toString(option.isEnabled()));
			}
			
			if (option.isValueSet()) {
				XmlParseUtils.writeTag(serializer, "Value", option.getValue());
			}

			serializer.endTag(null, "Option");
			
			serializer.endTag(null, "OptionControl");
			serializer.endTag(null, "UVS");
		
			serializer.endDocument();
			serializer.flush();
		} catch (IllegalArgumentException e) {
			// Serializer errors are only printed, and the method still returns whatever bytes were
			// written so far, which can be an incomplete document.
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return fos.toString();
	}
	
	/**
	 * Same layout as buildSingleRequest, with one Option element per array entry inside a single
	 * OptionControl.
	 */
	private static String buildMultiRequest(Option[] options) {
		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream fos = new ByteArrayOutputStream();
	
		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
	
		try {
			serializer.setOutput(fos, "UTF-8");
			serializer.startDocument("UTF-8", true);
			
			// add tag >> UVS
			serializer.startTag(null, "UVS");
			
			// add tag >> OptionControl
			serializer.startTag(null, "OptionControl")
						.attribute(null, "version", "1.0")
						.attribute(null, "type", "request")
						.attribute(null, "activation", "true");
			
			// 현재 설정값을 모두 SET 요청
			for (Option option : options) {
				serializer.startTag(null, "Option")
							.attribute(null, "name", option.getNameString());
				
				if (option.isEnableSet()) {
					XmlParseUtils.writeTag(serializer, "Enable", Boolean.toString(option.isEnabled()));
				}
				
				if (option.isValueSet()) {
					XmlParseUtils.writeTag(serializer, "Value", option.getValue());
				}

				serializer.endTag(null, "Option");
			}

			
			serializer.endTag(null, "OptionControl");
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
		
		return fos.toString();
	}
	
	@Override
	public String getTagName() {
		return "OptionControl";
	}
	
	/**
	 * State of one parsed or outgoing option; the has flags record which children exist, so an
	 * absent Enable is not mistaken for false.
	 */
	public static class Option {
		private boolean hasEnable = false;
		boolean enableValue;
		boolean hasValue = false;
		String value;
		OptionName name = null;
		
		Option(OptionName optionName) {
			this.name = optionName;
		}
		
		/**
		 * Accepts only exact, case-sensitive constant names; anything else, including null, throws
		 * IllegalArgumentException.
		 */
		Option(String optionName) {
			OptionName name = OptionName.fromName(optionName);
			if (name == null) { // 아직 모르는 option name이 올 수 있다
				throw new IllegalArgumentException();
			}
			this.name = name;
		}
		
		boolean isEnableSet() {
			return hasEnable;
		}
		
		boolean isValueSet() {
			return hasValue;
		}
		
		Option withEnable(boolean enable) {
			hasEnable = true;
			enableValue = enable;
			return this;
		}
		
		OptionName getName() {
			return name;
		}
		
		String getNameString() {
			return name.toString();
		}
		
		Option withValue(String value) {
			hasValue = true;
			this.value = value;
			return this;
		}
		
		/**
		 * Stores the boolean as the text true or false, the form applyOption reads back with
		 * Boolean.parseBoolean.
		 */
		Option withBooleanValue(boolean value) {
			hasValue = true;
			this.value = Boolean.toString(value);
			return this;
		}
		
		String getValue() {
			return value;
		}
		
		boolean isEnabled() {
			return enableValue;
		}
		
		enum OptionName {
			QuickMenu,
			OrientationLock,
			Privacy,
			AutoBrightness;
			
			/**
			 * Linear match against the constant names; it returns null rather than throwing,
			 * unlike valueOf.
			 */
			public static OptionName fromName(String name) {
				OptionName[] names = OptionName.values();
				for (OptionName on : names) {
					if (on.toString().equals(name)) {
						return on;
					}
				}
				return null;
			}
		}
		
		/**
		 * Only the parts that are present are listed, for example
		 * Option=[Name=QuickMenu,Enable=true].
		 */
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder("Option=[Name=" + getNameString());
			
			if (hasEnable) {
				builder.append(",Enable=" + enableValue);
			}
			
			if (hasValue) {
				builder.append(",Value=" + value);
			}
			
			return builder.append("]").toString();
		}
	}
	
	// "현황" 정리 - 각각의 Current Value의 종류와 의미에 대해
	// quickMenu - 1. 해당 리스트(quickMenu)의 활성화 여부(boolean)
	// 2. 해당 리스트(quickMenu)가 보여지는 상태(boolean)
	// orientation - 어떤 방향, 즉 orientation lock이 걸렸느냐(int)
	// privacy - 프라이버시 모드인가(boolean)
	enum Orientation {
		/**
		 * The constant names are the Value text in the XML, and the numbers are what
		 * setOrientationLock receives and what buildOrientationLockValue accepts.
		 */
		auto(0), landscape(1), portrait(2);
		
		int value;
		
		private Orientation(int value) {
			this.value = value;
		}
	}
}
