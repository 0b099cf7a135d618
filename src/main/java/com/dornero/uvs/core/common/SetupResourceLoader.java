/*
 * Reads localized setup messages from the setup_resources XML and serves them per scenario type.
 * loadSetupResources walks the document once: each Strings block fills locales with one
 * key-to-text table per locale, and each SetupMessages block fills setupMessages with messages
 * whose title, msg and detail_msg hold string keys. setLocale then chooses a table, resolves every
 * message's keys through it into localizedMessages, and getMessage reads from that map.
 * loadSetupResources must therefore run before setLocale, and getMessage returns only what the
 * last setLocale produced.
 */
package com.dornero.uvs.core.common;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.starter.ScenarioManager;
import com.dornero.uvs.core.transport.SetupMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Loads localized setup messages from the setup_resources XML.
 */
public class SetupResourceLoader {
    /**
     * Locale last applied by setLocale; null until the first call.
     */
    private Context context  = null;
    private Locale locale = null;
    /**
     * One entry per locale element, in document order; the first entry is the fallback.
     */
    private List<LocaleStrings> locales = new ArrayList<>();
    /**
     * Messages keyed by their type attribute; their fields are still string keys, not display
     * text.
     */
    private HashMap<String, SetupMessage> setupMessages = new HashMap<>();
    /**
     * Resolved messages, keyed like setupMessages; each setLocale overwrites the entry for every
     * key it resolves.
     */
    private HashMap<String, SetupMessage> localizedMessages = new HashMap<>();

    public SetupResourceLoader(Context context) {
        this.context = context;
    }

    /**
     * Parse errors and I/O errors are printed and then parsing stops, so anything read before the
     * error is kept; the parser is closed in every case.
     */
    public void loadSetupResources() {
        Resources resources = context.getResources();
        XmlResourceParser parser = resources.getXml(R.xml.setup_resources);
        try {
            while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
                if(parser.getEventType() == XmlResourceParser.START_TAG && parser.getName().equalsIgnoreCase("Strings")) {
                    readStrings(parser);
                } else if(parser.getEventType() == XmlResourceParser.START_TAG && parser.getName().equalsIgnoreCase("SetupMessages")) {
                    readSetupMessages(parser);
                }
                // Advances one event per iteration; the readers above return positioned on their
                // end tag, and this call moves past it.
                parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            parser.close();
        }
    }

    /**
     * Loops until the closing Strings tag and adds one LocaleStrings for each locale element found
     * inside.
     */
    public void readStrings(XmlPullParser parser) throws IOException, XmlPullParserException {
        while(!(parser.getEventType() == XmlResourceParser.END_TAG && parser.getName().equals("Strings"))) {
            if(parser.getEventType() == XmlResourceParser.START_TAG && parser.getName().equals("locale")) {
                locales.add(readLocale(parser));
            }
            parser.next();
        }
    }
    /**
     * Must be called on a locale start tag; require throws otherwise. It collects name-to-text
     * pairs from nested string elements until the matching end tag.
     */
    public LocaleStrings readLocale(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, "", "locale");
        LocaleStrings localeStrings = new LocaleStrings();
        int eventType = parser.getEventType();
        String tag = parser.getName();
        // The language and country attributes may be absent, in which case the values are null;
        // setLocale treats null as an empty string.
        localeStrings.language = parser.getAttributeValue(null,"language");
        localeStrings.country = parser.getAttributeValue(null,"country");
        while(!(parser.getEventType() == XmlResourceParser.END_TAG && tag.equalsIgnoreCase("locale"))) {
            if(eventType == XmlPullParser.START_TAG && tag.equalsIgnoreCase("string")) {
                String key = parser.getAttributeValue(null, "name");
                // nextText consumes the element's text and leaves the parser on its end tag, so
                // the parser.next below moves on to the following element.
                String message = parser.nextText();
                localeStrings.strings.put(key, message);
            }
            eventType = parser.next();
            tag = parser.getName();
        }
        return localeStrings;
    }

    /**
     * Matching is done in three steps: language and country, then language alone, then the first
     * locale read. For example, fr_CA with only fr_FR and en loaded picks fr_FR.
     */
    public void setLocale(Locale locale) {
        String language = locale.getLanguage();
        String country = locale.getCountry();

        // The early return compares against the stored matched locale, so it fires only when the
        // request equals the locale actually chosen last time.
        if(this.locale != null  && (locale.equals(this.locale))) {
            Log.i("SetupLocale", "setSetupLocaleString - already set locale : " + this.locale);
            return;
        }

        LocaleStrings strings = null;
        for(LocaleStrings s : locales) {
            if(language.equalsIgnoreCase(s.language) && country.equalsIgnoreCase(s.country)) {
                strings = s;
                break;
            }
        }
        if(strings == null) {
            for(LocaleStrings s : locales) {
                if (language.equalsIgnoreCase(s.language)) {
                    strings = s;
                    break;
                }
            }
        }
        if(strings == null) {
            // Load base locale
            strings = locales.get(0);
        }

        // The stored locale is the one matched, not the one requested.
        this.locale = new Locale(strings.language == null ? "" : strings.language,
                strings.country == null ? "" : strings.country);
        for(Map.Entry<String,SetupMessage> entry : setupMessages.entrySet()) {
            SetupMessage message = entry.getValue();
            // A key missing from the chosen table resolves to null in the localized message.
            String title = strings.strings.get(message.getTitle());
            String detail = strings.strings.get(message.getMessage());
            String moreDetail = strings.strings.get(message.getDetailMessage());
            localizedMessages.put(entry.getKey(), new SetupMessage(title, detail, moreDetail));
        }
    }

    /**
     * Returns null when setLocale has not run yet or no message has this type.
     */
    public SetupMessage getMessage(ScenarioManager.ScenarioType scenarioType) {
        return localizedMessages.get(scenarioType.toString());
    }
    public void readSetupMessages(XmlPullParser parser) throws IOException, XmlPullParserException {
        while(!(parser.getEventType() == XmlResourceParser.END_TAG && parser.getName().equals("SetupMessages"))) {
            if(parser.getEventType() == XmlResourceParser.START_TAG && parser.getName().equals("SetupMessage")) {
                // The type attribute becomes the map key, and getMessage looks it up by
                // ScenarioType.toString(); a repeated type replaces the earlier message.
                String type = parser.getAttributeValue(null, "type");
                setupMessages.put(type, readSetupMessage(parser));
            }
            parser.next();
        }
    }
    /**
     * Any of the three fields left absent in the XML stays null in the returned SetupMessage.
     */
    public SetupMessage readSetupMessage(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlResourceParser.START_TAG, "", "SetupMessage");
        String title = null;
        String msg = null;
        String moreDetail = null;
        while(!(parser.getEventType() == XmlResourceParser.END_TAG && parser.getName().equalsIgnoreCase("SetupMessage"))) {
            if(parser.getEventType() == XmlResourceParser.START_TAG && parser.getName().equalsIgnoreCase("title")) {
                title = parser.nextText();
            } else if(parser.getEventType() == XmlResourceParser.START_TAG && parser.getName().equalsIgnoreCase("msg")) {
                msg = parser.nextText();
            } else if(parser.getEventType() == XmlResourceParser.START_TAG && parser.getName().equalsIgnoreCase("detail_msg")) {
                moreDetail = parser.nextText();
            }
            parser.next();
        }
        return new SetupMessage(title, msg, moreDetail);
    }
}
