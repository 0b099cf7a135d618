/*
 * Turns a LanguageSetting element into a Locale and passes it to the callback with the
 * DisplayTarget it came from. parseLocale collects Language and Region texts up to the closing
 * LanguageSetting tag, then checks them against the JDK's ISO code lists. Any failure becomes an
 * XmlPullParserException, which parse reports through onParseError and rethrows. So
 * onLanguageSetting only receives a checked locale.
 */
package com.dornero.uvs.core.protocol.messages;

import com.dornero.uvs.core.connection.DisplayTarget;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LanguageSettingParser implements ElementHandler {
	public interface LanguageSettingCallback {
		public void onParseError();
		public void onLanguageSetting(Locale locale, 
				DisplayTarget target);
	}
	private LanguageSettingCallback listener;

	/**
	 * Constructor
	 * @param callback
	 */
	public LanguageSettingParser(LanguageSettingCallback callback) {
		listener = callback;
	}
	
	@Override
	public void parse(XmlPullParser parser, DisplayTarget target)
			throws IOException, XmlPullParserException {
		try {
			Locale locale = parseLocale(parser);
			listener.onLanguageSetting(locale, target);
		} catch (XmlPullParserException e) {
			listener.onParseError();
			throw e;
		}
	}
	
	/**
	 * parse <LanguageSetting> node
	 * @param parser
	 * @return
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	private Locale parseLocale(XmlPullParser parser) throws IOException, XmlPullParserException {
		Locale locale = null;
		
		String language = null;
		String region = null;
		
		int eventType  = parser.getEventType();
		String tagName = parser.getName();

		boolean isEndDoc = (eventType == XmlPullParser.END_TAG && tagName.equals("LanguageSetting"));
		while(!isEndDoc) {
			if(eventType == XmlPullParser.START_TAG) {
				//value의 Regular format 체크 필요.
				if(tagName.equals("Language")) {
				    // A repeated Language tag overwrites the earlier value, and Region works the
				    // same way.
				    language = XmlParseUtils.parseText(parser);
				} else if(tagName.equals("Region")) {
					region = XmlParseUtils.parseText(parser);
				}
			}
			eventType = parser.next();
			tagName = parser.getName();
			isEndDoc = (eventType == XmlPullParser.END_TAG && tagName.equals("LanguageSetting"));
		}
		
		// Language is required; Region is optional.
		if(language == null) {
			throw new XmlPullParserException("no Language code");
		}
		
		// The match is exact and case-sensitive against two-letter lowercase ISO 639 codes, so
		// "ko" passes while "KO" or "kor" throws.
		String[] availableLanguages = Locale.getISOLanguages();
		boolean matched = false;
		for(String lang:availableLanguages) {
			if(lang.equals(language)) {
				matched = true;
				break;
			}
		}

		if(!matched) {
			throw new XmlPullParserException("no matched Language code : " + language);
		}

		
		if(region != null) {
			// Country codes are uppercase two-letter ISO 3166 codes, so "KR" passes and "kr"
			// throws.
			String[] availabeRegion = Locale.getISOCountries();
			matched = false;
			for(String code:availabeRegion) {
				if(code.equals(region)) {
					matched = true;
					break;
				}
			}
			if(!matched) {
				throw new XmlPullParserException("no matched Region code : " + region);
			}
		} else {
			// An empty region gives a language-only locale, so Language "ko" with no Region gives
			// the locale "ko".
			region = "";
		}
		locale = new Locale(language, region);
		
		return locale;
	}

	@Override
	public String getTagName() {
		return "LanguageSetting";
	}

}
