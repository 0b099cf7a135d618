/*
 * Loads a per-country XML asset of recommended apps and sorts the items into six category lists.
 * parse opens recommend/lists/<countryCode>.xml and expects a RecommendList root whose children
 * are Item elements. For each Item it reads Category, AppName, AppInfo and PackageName and adds
 * the result to the list at its category index. The lists belong to the instance, so a second
 * parse on the same object appends to what the first one returned.
 */
package com.dornero.uvs.carlink.util;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import com.dornero.uvs.carlink.launcher.LauncherUtils;
import com.dornero.uvs.carlink.launcher.RecommendItem;

public class RecommendListParser {
    private final String TAG = "RecommendListParser";

    private final String emptyValue = "";
    private final String imageDir = "recommend/img/";
    private final String listDir = "recommend/lists/";
    private Context context;
    /**
     * Created in the constructor; parse returns this same object, not a copy.
     */
    private List<List<RecommendItem>> categories;

    // We don't use namespaces
    private final String namespace = null;

    public RecommendListParser(Context ctx) {
        context = ctx;
        categories = new ArrayList<List<RecommendItem>>();

        // Six lists, indexes 0 to 5; saveItem picks one of them by category.
        for(int cnt = 0; cnt < 6; cnt++) {
            categories.add(new ArrayList<RecommendItem>());
        }
    }

    public List<List<RecommendItem>> parse(String countryCode) throws IOException, XmlPullParserException {
        // A missing asset for the country makes open throw IOException before any parsing.
        InputStream input = context.getAssets().open(listDir + countryCode + ".xml");

        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(input, "UTF-8");
            // Moves to the root start tag, passing over the prolog and whitespace.
            parser.nextTag();
            parseRecommendList(parser);
        } finally {
            input.close();
        }

        return categories;
    }

    private void parseRecommendList(XmlPullParser parser) throws XmlPullParserException, IOException {
        // With namespace null, require checks only the event type and tag name.
        parser.require(XmlPullParser.START_TAG, namespace, "RecommendList");

        // Runs to the end of the document; text, end tags and the root's own end fail the type
        // check and are passed over.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            // Any start tag other than Item makes require throw XmlPullParserException here.
            parser.require(XmlPullParser.START_TAG, namespace, "Item");
            String name = parser.getName();

            if (name.equals("Item")) {
                RecommendItem item = parseItem(parser);
                saveItem(item, item.getType());
            } else {
                skip(parser);
            }
        }
    }

    private RecommendItem parseItem(XmlPullParser parser) throws XmlPullParserException, IOException {
        String appName = emptyValue;
        String appInfo = emptyValue;
        String packageName = emptyValue;
        // -1 stays when the Item has no Category element, and saveItem then checks it like any
        // other value.
        int category = -1;

        // Each child handler leaves the parser on that child's end tag, so the next END_TAG seen
        // here is the Item's own.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("Category")) {
                category = parseCategory(parser);
            } else if (name.equals("AppName")) {
                appName = parseAppName(parser);
            } else if (name.equals("AppInfo")) {
                appInfo = parseAppInfo(parser);
            } else if (name.equals("PackageName")) {
                packageName = parsePackageName(parser);
            } else {
                // Unknown child elements are skipped together with their whole subtree.
                skip(parser);
            }
        }
        return new RecommendItem(category, appName, appInfo, packageName);
    }

    private String parsePackageName(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, namespace, "PackageName");
        String packageName = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, "PackageName");
        return packageName;
    }

    private String parseAppName(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, namespace, "AppName");
        String appName = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, "AppName");
        return appName;
    }

    private String parseAppInfo(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Unlike the other fields, no tag names are checked here; readText still ends on the
        // closing tag.
        return readText(parser);
    }

    private int parseCategory(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, namespace, "Category");
        String category = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, "Category");
        // Integer.valueOf does not trim, so text 3 gives 3, but padded or empty text throws
        // NumberFormatException.
        return Integer.valueOf(category);
    }

    /**
     * Called on a start tag. The text content is returned and the parser is left on the end tag.
     * For an empty element, next already lands on its end tag and the result is an empty string.
     */
    private String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        String result = "";

        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }

        return result;
    }

    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }

        // Counts nesting so the loop stops on the matching end tag: for X holding an empty Y,
        // depth goes 1, 2, 1, 0.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    private void saveItem(RecommendItem item, int category) {
        // Items whose category fails LauncherUtils.isValidSlot are logged and dropped rather than
        // stored.
        if (LauncherUtils.isValidSlot(category)) {
            categories.get(category).add(item);
        } else {
            Log.e(TAG, "saveInfo - invalid category " + category);
        }
    }
}
