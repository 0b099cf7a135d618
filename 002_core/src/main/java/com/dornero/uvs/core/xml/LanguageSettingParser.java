/*
 * Turns a LanguageSetting element into a Locale and passes it, with the connection the message
 * came from, to a listener. parseLocale collects the Language and Region text, requires a
 * language, and checks it against Locale.getISOLanguages and any region against
 * Locale.getISOCountries. Any failure becomes an XmlPullParserException, which parse reports
 * through onError before rethrowing.
 */
package com.dornero.uvs.core.xml;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.dornero.uvs.core.protocol.Connection;

public class LanguageSettingParser implements XmlElementParser {

	public interface LanguageSettingListener {
		void onLanguage(Locale locale, Connection c);
		void onError();
	}

	private LanguageSettingListener listener;


	public LanguageSettingParser(LanguageSettingListener listener) {
		this.listener = listener;
	}

	@Override
	public String getName() {
		return "LanguageSetting";
	}
	@Override
	public void parse(XmlPullParser parser, Connection c)
			throws IOException, XmlPullParserException {
		try {
			Locale locale = parseLocale(parser);
			listener.onLanguage(locale, c);
		} catch (XmlPullParserException e) {
			listener.onError();
			throw e;
		}
	}
	private Locale parseLocale(XmlPullParser parser) throws IOException, XmlPullParserException {
		int event = parser.getEventType();
		String element = parser.getName();

		String country = null;
		String language = null;

		// If Language or Region appears more than once, the last value read wins.
		while(!(event == XmlPullParser.END_TAG && element.equals("LanguageSetting"))) {
			switch (event) {
				case XmlPullParser.START_TAG:
					if (element.equals("Language")) {
						language = XmlValues.readText(parser);
					} else if (element.equals("Region")){
						country = XmlValues.readText(parser);
					}
				case XmlPullParser.TEXT:
				default:
					break;
			}
			event = parser.next();
			element = parser.getName();
		}

		// Language is mandatory; Region is not.
		if (!(language != null)) {
			throw new XmlPullParserException("no Language code");
		}

		// The match is exact and case sensitive against the lowercase two-letter ISO 639 codes: en
		// passes, but EN or eng is rejected.
		String[] iso_lang = Locale.getISOLanguages();
        boolean found = false;
        for (String lang : iso_lang) {
            if (lang.equals(language)) {
                found = true;
                break;
            }
        }
        if (!(found)) {
            throw new XmlPullParserException("no matched Language code : " + language);
        }

		// The region must match an uppercase two-letter ISO 3166 code such as US. When it is
		// absent, the country is empty, so Language fr alone gives new Locale("fr", "").
		if (country != null) {
			String[] iso_country = Locale.getISOCountries();
			found = false;
			for (String c : iso_country) {
				if (c.equals(country)) {
					found = true;
					break;
				}
			}
			if (!(found)) {
				throw new XmlPullParserException("no matched Region code : " + country);
			}
		} else {
			country = "";
		}
		return new Locale(language, country);
	}

}
