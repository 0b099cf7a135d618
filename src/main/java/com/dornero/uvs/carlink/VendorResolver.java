/*
 * Maps the connected display's vendor to the icon and label of the launcher's manufacturer entry.
 * At construction it reads the manufacturer XML resource into a map keyed by each entry's vendor
 * attribute, resolving icon names to drawable ids. CarlinkManager later supplies the sink through
 * setSinkInfo and the connection state through setState. A state change asks CarlinkManager to
 * refresh the app lists, which read the current label and icon back through the ResourceProvider
 * methods.
 */
package com.dornero.uvs.carlink;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.dornero.uvs.carlink.launcher.ResourceProvider;
import com.dornero.uvs.core.sink.SinkInfo;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VendorResolver implements ResourceProvider {
    private static final String TAG = VendorResolver.class.getSimpleName();

    /**
     * One vendor element: iconId is shown when connected, folderId in the unsupported popup, and
     * labelKo replaces label when the locale language is "ko".
     */
    static class VendorEntry {
        String vendor;
        String label;
        String labelKo;
        int iconId;
        int folderId;

        @Override
        public String toString() {
            return "mi=[Vendor=" + vendor + ",Label=" + label + ",Label_ko=" + labelKo
                    + ",mIconID=" + iconId + ",mFolderID=" + folderId + "]";
        }
    }

    /**
     * Starts at 0. 2 means connected, 1 and 3 mean waiting, and any other value means ready.
     */
    private int state = 0;
    /**
     * Never null after construction, because setSinkInfo swaps null for an empty SinkInfo;
     * getCurrentVendor and the support checks rely on this.
     */
    private SinkInfo sinkInfo = null;

    Context context = null;
    MainApplication app = null;
    /**
     * A later entry with the same vendor value replaces an earlier one.
     */
    AbstractMap<String, VendorEntry> vendors = new HashMap<>();

    /**
     * Vendors are loaded before app is set. The cast requires the application context to be a
     * MainApplication, or it throws ClassCastException.
     */
    public VendorResolver(Context context) {
        this.context = context;
        this.sinkInfo = new SinkInfo();
        loadVendors();
        app = (MainApplication) context.getApplicationContext();
    }

    public void setSinkInfo(SinkInfo sinkInfo) {
        this.sinkInfo = sinkInfo;
        if (this.sinkInfo == null) {
            this.sinkInfo = new SinkInfo();
        }
    }

    /**
     * For example, state 3 gives the loading icon, while 0 or 5 gives the connect-off icon.
     */
    public Drawable getStateIcon() {
        Drawable iconDrawable;
        // 2 is the connected state, 1 and 3 wait for the connection
        switch (state) {
            case 2:
                iconDrawable = getConnectedIcon();
                break;
            case 1:
            case 3:
                iconDrawable = ContextCompat.getDrawable(context, R.drawable.loading);
                break;
            default:
                iconDrawable = ContextCompat.getDrawable(context, R.drawable.main_menu_connect_off);
        }
        return iconDrawable;
    }

    /**
     * The manufacturer popup's home icon: the connected vendor's folder icon, or the generic
     * connect icon for an unknown vendor.
     */
    public Drawable getUnsupportedIcon() {
        VendorEntry mi = getCurrentVendor();
        if (mi != null) {
            return ContextCompat.getDrawable(context, mi.folderId);
        }
        return ContextCompat.getDrawable(context, R.drawable.main_menu_connect_on_selector);
    }

    public String getStateLabel() {
        String stateLabel;
        switch (state) {
            case 2:
                stateLabel = getConnectedLabel();
                break;
            case 1:
            case 3:
                stateLabel = context.getResources().getString(R.string.label_manufacturer_wait_connection);
                break;
            default:
                stateLabel = context.getResources().getString(R.string.label_manufacturer_ready);
        }
        return stateLabel;
    }

    /**
     * Reads the sink's vendor-button flag; when no sink is connected, it is read from the empty
     * SinkInfo.
     */
    public boolean isOrientationSupported() {
        return sinkInfo.isVendorButton();
    }

    public boolean isFullscreenSupported() {
        return sinkInfo.isPip();
    }

    public boolean isConnected() {
        return state == 2;
    }

    /**
     * A repeated value returns early, so setState(2) twice refreshes only once.
     */
    public void setState(int state) {
        if (this.state == state) {
            return;
        }
        this.state = state;
        CarlinkManager.getInstance().refreshApps();
    }

    /**
     * Returns the current state label for any resource id; getDrawable does the same with the
     * state icon.
     */
    @Override
    public String getString(int resID) {
        return getStateLabel();
    }

    @Override
    public String getLabel(ResolveInfo ri) {
        return null;
    }

    @Override
    public Drawable getDrawable(int resID) {
        return getStateIcon();
    }


    @Override
    public Drawable getIcon(ResolveInfo ri) {
        return null;
    }

    /**
     * Each start tag named "vendor", in any letter case, is parsed into an entry. A parse or IO
     * error is printed and stops the loop, keeping the entries read so far, and the parser is
     * closed in every case. An IllegalArgumentException from resolveDrawableId is not caught, so
     * it propagates out of the constructor.
     */
    private void loadVendors() {
        XmlResourceParser parser = context.getResources().getXml(R.xml.manufacturer);
        try {
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG &&
                        parser.getName().equalsIgnoreCase("vendor")) {
                    VendorEntry me = parseVendor(parser);
                    vendors.put(me.vendor, me);
                }
                // parseVendor returns with the parser on the vendor's end tag, and this next call
                // moves past it.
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
     * require fails unless the parser is on a "vendor" start tag with no namespace. The loop reads
     * "content" children by their name attribute until an end tag named "vendor"; unknown names
     * are skipped. nextText leaves the parser on the content end tag, so the following next call
     * moves on.
     */
    private VendorEntry parseVendor(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, "", "vendor");
        VendorEntry me = new VendorEntry();
        int eventType = parser.getEventType();
        String tag = parser.getName();
        me.vendor = parser.getAttributeValue(null, "vendor");
        while (!(parser.getEventType() == XmlPullParser.END_TAG && tag.equalsIgnoreCase("vendor"))) {
            if (eventType == XmlPullParser.START_TAG) {
                if (tag.equals("content")) {
                    if (parser.getAttributeValue(null, "name").equals("label")) {
                        me.label = parser.nextText();
                    } else if (parser.getAttributeValue(null, "name").equals("label_ko")) {
                        me.labelKo = parser.nextText();
                    } else if (parser.getAttributeValue(null, "name").equals("icon")) {
                        me.iconId = resolveDrawableId(parser.nextText());
                    } else if (parser.getAttributeValue(null, "name").equals("folder_icon")) {
                        me.folderId = resolveDrawableId(parser.nextText());
                    }
                }
            }
            eventType = parser.next();
            tag = parser.getName();
        }

        return me;
    }

    /**
     * getIdentifier returns 0 for an unknown name, so a null or unknown name throws instead of
     * storing 0.
     */
    private int resolveDrawableId(String name) {
        int resourceId = 0;
        if (name != null) {
            resourceId = context.getResources().getIdentifier(
                    name, "drawable",
                    context.getPackageName());
        }
        if (resourceId <= 0) {
            throw new IllegalArgumentException("Invalid MaunfacturerResorceID");
        }

        return resourceId;
    }

    /**
     * The vendor field is preferred, with the manufacturer as fallback. For example, a null vendor
     * and manufacturer "X" look up key "X", which must match exactly, including case.
     */
    private VendorEntry getCurrentVendor() {
        String manufacturer;
        if (sinkInfo.getDetails().getVendor() != null) {
            manufacturer = sinkInfo.getDetails().getVendor();
        } else {
            manufacturer = sinkInfo.getDetails().getManufacturer();
        }
        Log.i(TAG, "vendor = " + manufacturer);
        return findVendor(manufacturer);
    }


    /**
     * Falls back to the generic connect icon when the vendor is unknown. Without orientation
     * support, the drawable is mutated before setAlpha(64), about a quarter of 255, so other users
     * of the same resource are not dimmed.
     */
    private Drawable getConnectedIcon() {
        Drawable dr = null;


        VendorEntry me = getCurrentVendor();
        if (me != null) {
            dr = ContextCompat.getDrawable(context, me.iconId);
        }
        if (dr == null) {
            dr = ContextCompat.getDrawable(context, R.drawable.main_menu_connect_on_selector);
        }

        if (!isOrientationSupported()) {
            dr = dr.mutate();
            dr.setAlpha(64);
        }

        return dr;
    }

    /**
     * Checking for null first keeps a null name from matching an entry stored under a null key.
     */
    private VendorEntry findVendor(String vendor) {
        if (vendor == null) {
            return null;
        }
        return vendors.get(vendor);
    }


    /**
     * Returns an empty string for an unknown vendor; with a "ko" locale it returns labelKo, which
     * is null when the entry has no label_ko.
     */
    private String getConnectedLabel() {
        String label = "";

        VendorEntry me = getCurrentVendor();
        if (me != null) {
            String lang = context.getResources().getConfiguration().locale.getLanguage();
            if (lang.equals("ko")) {
                label = me.labelKo;
            } else {
                label = me.label;
            }
        }

        return label;
    }


}
