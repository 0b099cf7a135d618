/*
 * Supplies disconnect-reason texts for the UI, either from app resources or from a per-locale
 * table in an XML resource. loadReasonStrings copies six resource strings into the static defaults
 * and marks them initialized. loadLocales scans the locale XML, and for each locale element
 * parseLocale fills a UIString with its language, country and the content texts it knows.
 * findLocale then picks the best entry for a Locale. loadLocales must run first, because
 * findLocale falls back to the first loaded entry.
 */
package com.dornero.uvs.carlink.engine;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.core.UIConstants;
import com.dornero.uvs.core.UIConstants.UIString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LocaleReasons {

	private Context context;

	private List<UIString> locales;
	
	public LocaleReasons(Context context) {
		this.context = context;
		this.locales = new ArrayList<UIString>();
	}

	public static void loadReasonStrings(Context ctx) {
        UIConstants.UIStringDefaults.reasonNotSet 			= ctx.getResources().getString(R.string.dc_reason_another_connection);
        UIConstants.UIStringDefaults.reasonInvalidLicense 	= ctx.getResources().getString(R.string.dc_reason_not_authenticated);
        UIConstants.UIStringDefaults.reasonByUser 			= ctx.getResources().getString(R.string.dc_reason_user);
        UIConstants.UIStringDefaults.reasonLowBattery 		= ctx.getResources().getString(R.string.dc_reason_low_battery);
        UIConstants.UIStringDefaults.reasonNotSetOther 		= ctx.getResources().getString(R.string.dc_reason_busy_connection);
        UIConstants.UIStringDefaults.reasonNotSupported 		= ctx.getResources().getString(R.string.dc_reason_not_support);
        UIConstants.UIStringDefaults.initialized 			= true;
	}

	public static UIString createEntry() {
		return new UIString();
	}
	
	/**
	 * Must start on a locale start tag, which require checks. It returns with the parser on the
	 * matching end tag, and loadLocales then steps past it.
	 */
	private UIString parseLocale(XmlPullParser parser) throws IOException, XmlPullParserException 
	{
			parser.require(XmlPullParser.START_TAG, "", "locale");

			int eventType = parser.getEventType();
			UIString entry = createEntry();
			String name = parser.getName();

			entry.language = parser.getAttributeValue(null, "language");
			entry.country = parser.getAttributeValue(null, "country");

			// Content elements are matched by their name attribute. Unknown names are skipped, and
			// a field with no matching element keeps the value createEntry gave it.
			while (!(parser.getEventType() == XmlPullParser.END_TAG && name.equalsIgnoreCase("locale")))
			{
				if (eventType == XmlPullParser.START_TAG && name.equals("content")) {
					if (parser.getAttributeValue(null, "name").equals("dc_reason_another_connection") == true) {
						// nextText leaves the parser on the content end tag, so the next() below
						// moves past it.
						entry.reasonNotSet = parser.nextText();
					} else if (parser.getAttributeValue(null, "name").equals("dc_reason_busy_connection") == true) {
						entry.reasonNotSetOther = parser.nextText();
					} else if (parser.getAttributeValue(null, "name").equals("dc_reason_not_authenticated") == true) {
						entry.reasonInvalidLicense = parser.nextText();
					} else if (parser.getAttributeValue(null, "name").equals("dc_reason_user") == true) {
						entry.reasonByUser = parser.nextText();
					} else if (parser.getAttributeValue(null, "name").equals("dc_reason_low_battery") == true) {
						entry.reasonLowBattery = parser.nextText();
					} else if (parser.getAttributeValue(null, "name").equals("dc_reason_not_support") == true) {
						entry.reasonNotSupported = parser.nextText();
					}
				}
				eventType = parser.next();
				name    =   parser.getName();

			}
			return entry;
	}
	
	public void loadLocales()
	{
		XmlResourceParser xmlParser = context.getResources().getXml(R.xml.locale);

		try 
		{
			// Entries are appended in document order, which decides which entry findLocale returns
			// when several match.
			while(xmlParser.getEventType() != XmlPullParser.END_DOCUMENT)
			{
				if(xmlParser.getEventType() == XmlPullParser.START_TAG && xmlParser.getName().equalsIgnoreCase("locale"))
				{
					UIString entry = parseLocale(xmlParser);
					this.locales.add(entry);
				}
				
				xmlParser.next();
			}
				
		} 
		catch (XmlPullParserException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			xmlParser.close();
		}
	}
	
	/**
	 * Matches language and country ignoring case, then language alone, then returns the first
	 * entry. For example, fr_CA against entries en_US and fr_FR gives fr_FR. With no entries
	 * loaded, the final get(0) throws.
	 */
	public UIString findLocale(Locale locale)
	{		
		String language = locale.getLanguage();
		String country  = locale.getCountry();
		
		UIString rt = null;
		for(UIString i : locales)
		{	
			if(language.equalsIgnoreCase(i.language) && 
					country.equalsIgnoreCase(i.country))
			{
				
				rt = i;
				break;
			}
		}
		
		if(rt == null)
		{
			for(UIString i : locales)
			{
				if(language.equalsIgnoreCase(i.language))
				{
					rt = i;
					break;
				}
			}
		}
		
		if(rt == null)
			return locales.get(0);
		else
			return rt;
	}
}
