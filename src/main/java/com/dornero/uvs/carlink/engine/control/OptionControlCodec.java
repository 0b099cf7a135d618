/*
 * Decodes and encodes OptionControlEx XML for quick menu, hot key, orientation lock, privacy, auto
 * brightness and hotspot keep settings. On input, parse walks the pull parser up to the matching
 * end tag. It turns each OptionUIEnable, OptionValue or OptionEnable element into an Option keyed
 * by its name attribute, and applyOption forwards that Option to the OptionListener, calling reset
 * before each element's setter. On output, the static build methods assemble one or several Option
 * objects, and serializeOption or serializeOptions write them as a request string inside a UVS
 * root element. The nested enums map between the text names carried in the XML and the integer
 * codes used by the listener and by the builders.
 */
package com.dornero.uvs.carlink.engine.control;

import android.util.Xml;

import com.dornero.uvs.core.connection.DisplayTarget;
import com.dornero.uvs.core.protocol.messages.ElementHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class OptionControlCodec implements ElementHandler {
    /**
     * Receives every decoded setting and every error. It is set only by the constructor and shared
     * by all parse calls on this instance.
     */
    OptionListener listener;

    @Override
    public String getTagName() {
        // parseOptions stops at the end tag with this same name, so the two must stay in step.
        return "OptionControlEx";
    }

    /**
     * The constant names are the exact, case-sensitive strings carried in OptionValue elements for
     * QuickMenuLocation. value is the code passed to setQuickMenuLocation and accepted by the
     * builders; for example "bottom" maps to 3.
     */
    enum QuickMenuEdge {
        left(0x0), top(0x1), right(0x2), bottom(0x3);

        int value;

        QuickMenuEdge(int _value) {
            value = _value;
        }
    }

    /**
     * Codes run in reverse of declaration order: last_app is 0 and off is 2. Decoding looks up the
     * constant by name and encoding scans for the code, so both the name and the code are part of
     * the wire format.
     */
    enum HotKeyMode {
        off(0x2), shortcut_app(0x1), last_app(0x0);

        int value;

        HotKeyMode(int _value) {
            value = _value;
        }
    }

    /**
     * Carried by name in OptionValue elements for OrientationLock: auto is 0, landscape is 1 and
     * portrait is 2.
     */
    enum OrientationMode {
        auto(0x0), landscape(0x1), portrait(0x2);

        int value;

        OrientationMode(int _value) {
            value = _value;
        }
    }

    /**
     * Each option has an enable-style setter fed by OptionUIEnable and a value-style setter fed by
     * OptionValue; only setHotspotKeep is fed by OptionEnable. onError is called for a rejected
     * element or a parser exception.
     */
    public interface OptionListener {
        public void reset();
        public void setQuickMenu(boolean enable);
        public void setQuickMenuLocationEnabled(boolean enable);
        public void setQuickMenuLocation(int position);
        public void setHotKeyEnabled(boolean enable);
        public void setHotKey(int mode);
        public void setOrientationLockEnabled(boolean enable);
        public void setOrientationLock(int mode);
        public void setPrivacy(boolean enable);
        public void setPrivacyValue(boolean option);
        public void setAutoBrightness(boolean enable);
        public void setAutoBrightnessValue(boolean option);
        public void setQuickMenuValue(boolean option);
        public void setHotspotKeep(boolean value);
        public void onError();
    }

    public OptionControlCodec(OptionListener listener) {
        this.listener = listener;
    }

    @Override
    public void parse(XmlPullParser parser, DisplayTarget target) throws IOException, XmlPullParserException {
        // An XmlPullParserException reaches onError() and is then rethrown; an unknown option
        // name, enum constant or missing type is reported to onError() in parseOptions and that
        // element is skipped.
        try {
            parseOptions(parser);
        } catch (XmlPullParserException e) {
            listener.onError();
            throw e;
        }
    }

    /**
     * Expects the parser to be positioned at or inside the OptionControlEx element, and scans
     * every event at any depth until that element's end tag. Start tags with other names are
     * passed over without error. An IllegalArgumentException (unknown option name, or an enum name
     * with no matching constant) or a NullPointerException (missing type attribute, or null given
     * to valueOf) drops only the current element after onError, and scanning then continues. It
     * returns true whenever it returns normally, and parse ignores the result.
     */
    private boolean parseOptions(XmlPullParser parser) throws IOException, XmlPullParserException {
        boolean endTagDetected = false;

        int eventType = parser.getEventType();
        String elementName = parser.getName();
        // The event type is tested first, so the name is compared only on END_TAG events, which
        // always carry a name.
        while(!(eventType == XmlPullParser.END_TAG && elementName.equals("OptionControlEx"))) {
            if (eventType == XmlPullParser.START_TAG) {
                try {
                    if (elementName.equals("OptionUIEnable"))
                        parseUiEnable(parser);
                    else if (elementName.equals("OptionValue"))
                        parseValue(parser);
                    else if (elementName.equals("OptionEnable"))
                        parseEnable(parser);
                } catch (IllegalArgumentException e) {
                    listener.onError();
                } catch (NullPointerException e) {
                    listener.onError();
                }
            }

            // getName is re-read after every advance because it is null for text events. Only
            // START_TAG and END_TAG events ever compare it.
            eventType = parser.next();
            elementName = parser.getName();
        }
        endTagDetected = true;

        return endTagDetected;
    }

    private boolean parseUiEnable(XmlPullParser parser) throws IOException, XmlPullParserException {
        // require demands a START_TAG named OptionUIEnable in the empty namespace. Otherwise it
        // throws XmlPullParserException, which parse reports through onError and rethrows.
        parser.require(XmlPullParser.START_TAG, "", "OptionUIEnable");
        String name  = parser.getAttributeValue(null, "name");
        String value = parser.getAttributeValue(null, "value");

        // Only a case-insensitive "true" gives true; a missing or any other value gives false. The
        // type attribute is not read for this element.
        boolean enable = Boolean.parseBoolean(value);
        // Throws IllegalArgumentException when the name is not an OptionType constant, for example
        // "quickmenu" instead of "QuickMenu".
        Option option = new Option(name);
        option.setUiEnable(enable);
        applyOption(option);

        return true;
    }

    private boolean parseValue(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, "", "OptionValue");
        String name  = parser.getAttributeValue(null, "name");
        String type  = parser.getAttributeValue(null, "type");
        String value = parser.getAttributeValue(null, "value");

        Option option = new Option(name);
        // The type attribute must be present, since equals is called on it, or the element is
        // reported as an error; any type other than "boolean" is stored as raw text and converted
        // later in applyOption.
        if (type.equals("boolean")) {
            boolean booleanValue = Boolean.parseBoolean(value);
            option.setBooleanValue(booleanValue);
        } else {
            // For example, type "String" with value "top" for QuickMenuLocation keeps the text
            // "top" until applyOption maps it to 1.
            option.setValue(type, value);
        }

        applyOption(option);

        return true;
    }

    /**
     * Mirrors parseValue but fills the enable slot. applyOption reads that slot only for
     * HotspotKeep, so an OptionEnable element for any other name produces just the reset call.
     */
    private boolean parseEnable(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, "", "OptionEnable");
        String name  = parser.getAttributeValue(null, "name");
        String type  = parser.getAttributeValue(null, "type");
        String value = parser.getAttributeValue(null, "value");

        Option option = new Option(name);
        if (type.equals("boolean")) {
            boolean booleanValue = Boolean.parseBoolean(value);
            option.setBooleanEnable(booleanValue);
        } else {
            option.setEnable(type, value);
        }

        applyOption(option);

        return true;
    }


    /**
     * Dispatches on the option's type and calls one setter for each slot that is set; options
     * built by the parse methods carry exactly one slot. Values are re-parsed from text, booleans
     * with Boolean.parseBoolean and enum names with valueOf, so an unknown name throws
     * IllegalArgumentException back to parseOptions. Combinations not listed here, such as a UI
     * enable for HotspotKeep or an enable for Privacy, produce only the reset call.
     */
    private void applyOption(Option option) {
        // Runs once per element, before that element's setter, not once per message.
        listener.reset();

        if (option.getType() == Option.OptionType.QuickMenu) {
            if (option.isUiEnable()) {
                listener.setQuickMenu(Boolean.parseBoolean(option.getUiEnableValue()));
            }
            if (option.isValueOption()) {
                listener.setQuickMenuValue(Boolean.parseBoolean(option.getValue()));
            }
        }

        else if (option.getType() == Option.OptionType.QuickMenuLocation) {
            if (option.isUiEnable()) {
                listener.setQuickMenuLocationEnabled(Boolean.parseBoolean(option.getUiEnableValue()));
            }
            if (option.isValueOption()) {
                // For example, value "right" becomes QuickMenuEdge.right and the listener receives
                // 2.
                listener.setQuickMenuLocation(QuickMenuEdge.valueOf(option.getValue()).value);
            }
        }

        else if (option.getType() == Option.OptionType.HotKey) {
            if (option.isUiEnable()) {
                listener.setHotKeyEnabled(Boolean.parseBoolean(option.getUiEnableValue()));
            }
            if (option.isValueOption()) {
                // For example, "shortcut_app" gives 1 and "off" gives 2.
                listener.setHotKey(HotKeyMode.valueOf(option.getValue()).value);
            }
        }

        else if (option.getType() == Option.OptionType.Privacy) {
            if (option.isUiEnable()) {
                listener.setPrivacy(Boolean.parseBoolean(option.getUiEnableValue()));
            }
            if (option.isValueOption()) {
                listener.setPrivacyValue(Boolean.parseBoolean(option.getValue()));
            }
        }

        else if (option.getType() == Option.OptionType.AutoBrightness) {
            if (option.isUiEnable()) {
                listener.setAutoBrightness(Boolean.parseBoolean(option.getUiEnableValue()));
            }
            if (option.isValueOption()) {
                listener.setAutoBrightnessValue(Boolean.parseBoolean(option.getValue()));
            }
        }

        else if (option.getType() == Option.OptionType.OrientationLock) {
            if (option.isUiEnable()) {
                listener.setOrientationLockEnabled(Boolean.parseBoolean(option.getUiEnableValue()));
            }
            if (option.isValueOption()) {
                // For example, "portrait" gives 2.
                listener.setOrientationLock(OrientationMode.valueOf(option.getValue()).value);
            }
        }

        else if (option.getType() == Option.OptionType.HotspotKeep) {
            if (option.isEnableOption()) {
                // HotspotKeep is handled only through OptionEnable. Its enable text is parsed as a
                // boolean whatever its type attribute said.
                listener.setHotspotKeep(Boolean.parseBoolean(option.getEnableValue()));
            }
        }
    }


    /**
     * Each single-option builder returns a whole request document holding one element. The Enable
     * builders write OptionUIEnable with type "boolean", and the boolean Value builders write
     * OptionValue with type "boolean".
     */
    public static String buildQuickMenuEnable(boolean enable) {
        return serializeOption(new Option(Option.OptionType.QuickMenu).setUiEnable(enable));
    }

    public static String buildQuickMenuLocationEnable(boolean enable) {
        return serializeOption(new Option(Option.OptionType.QuickMenuLocation).setUiEnable(enable));
    }

    public static String buildHotKeyEnable(boolean enable) {
        return serializeOption(new Option(Option.OptionType.HotKey).setUiEnable(enable));
    }

    /**
     * Maps a code back to its HotKeyMode name by scanning every constant; for example 0 gives
     * "last_app". The name is written as an OptionValue with type "String". A code no constant
     * has, such as 5, returns null, so callers must check the result before sending.
     */
    public static String buildHotKeyValue(int value) {
        String name = null;
        for (HotKeyMode m : HotKeyMode.values()) {
            if (m.value == value) name = m.toString();
        }
        if (name == null) return null;

        return serializeOption(new Option(Option.OptionType.HotKey).setValue("String", name));
    }

    public static String buildQuickMenuValue(boolean enable) {
        return serializeOption(new Option(Option.OptionType.QuickMenu).setBooleanValue(enable));
    }

    /**
     * Uses the same code-to-name scan for QuickMenuEdge: 3 gives "bottom", and any code outside 0
     * to 3 returns null.
     */
    public static String buildQuickMenuLocationValue(int value) {
        String name = null;
        for (QuickMenuEdge m : QuickMenuEdge.values()) {
            if (m.value == value) name = m.toString();
        }
        if (name == null) return null;

        return serializeOption(new Option(Option.OptionType.QuickMenuLocation).setValue("String", name));
    }

    public static String buildOrientationLockEnable(boolean enable) {
        return serializeOption(new Option(Option.OptionType.OrientationLock).setUiEnable(enable));
    }

    /**
     * Accepts 0, 1 or 2, written as "auto", "landscape" or "portrait"; any other code returns
     * null.
     */
    public static String buildOrientationLockValue(int value) {
        String name = null;
        for (OrientationMode m : OrientationMode.values()) {
            if (m.value == value) name = m.toString();
        }
        if (name == null) return null;

        return serializeOption(new Option(Option.OptionType.OrientationLock).setValue("String", name));
    }

    public static String buildPrivacyEnable(boolean enable) {
        return serializeOption(new Option(Option.OptionType.Privacy).setUiEnable(enable));
    }

    public static String buildPrivacyValue(boolean enable) {
        return serializeOption(new Option(Option.OptionType.Privacy).setBooleanValue(enable));
    }

    public static String buildAutoBrightnessEnable(boolean enable) {
        return serializeOption(new Option(Option.OptionType.AutoBrightness).setUiEnable(enable));
    }

    public static String buildAutoBrightnessValue(boolean enable) {
        return serializeOption(new Option(Option.OptionType.AutoBrightness).setBooleanValue(enable));
    }

    /**
     * Builds one request with six OptionValue elements and no OptionUIEnable elements. The three
     * int arguments are mapped to enum names with the same scans the single builders use.
     */
    public static String buildCombinedRequest(boolean quickmenu, boolean privacy, int orientation, boolean autobright, int menuloc, int hotkey) {

        // quickmenu value
        Option omquickenable = new Option(Option.OptionType.QuickMenu).setBooleanValue(quickmenu);

        // orientation value
        String valorientation = null;
        for (OrientationMode m : OrientationMode.values()) {
            if (m.value == orientation) valorientation = m.toString();
        }
        Option omorientationlockvalue = new Option(Option.OptionType.OrientationLock).setValue("String", valorientation);

        // privacy value
        Option omprivacyvalue = new Option(Option.OptionType.Privacy).setBooleanValue(privacy);

        // autobrightness value
        Option omAutoBrightness = new Option(Option.OptionType.AutoBrightness).setBooleanValue(autobright);

        // quickmenu location value
        String valquickmenumode = null;
        for (QuickMenuEdge m : QuickMenuEdge.values()) {
            if (m.value == menuloc) valquickmenumode = m.toString();
        }
        Option omquickmenumodevalue = new Option(Option.OptionType.QuickMenuLocation).setValue("String", valquickmenumode);

        // hotkey mode value
        String valhotkeymode = null;
        for (HotKeyMode m : HotKeyMode.values()) {
            if (m.value == hotkey) valhotkeymode = m.toString();
        }
        Option omhotkeymodevalue = new Option(Option.OptionType.HotKey).setValue("String", valhotkeymode);

        // The array order fixes the element order: quick menu, orientation lock, privacy, auto
        // brightness, quick menu location, hot key.
        return serializeOptions(new Option[] {omquickenable,omorientationlockvalue,omprivacyvalue,omAutoBrightness,omquickmenumodevalue,omhotkeymodevalue});
    }

    /**
     * Writes a UVS root holding one OptionControlEx element marked as a request, with version 1.0
     * and activation true. Inside it go the option's elements in the fixed order OptionUIEnable,
     * OptionValue, OptionEnable, one for each slot that is set. Output goes to an in-memory byte
     * stream declared as UTF-8.
     */
    private static String serializeOption(Option option) {
        XmlSerializer serializer = Xml.newSerializer();
        ByteArrayOutputStream writer = new ByteArrayOutputStream();

        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        try {
            serializer.setOutput(writer, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "UVS");

            // attribute returns the same serializer, so data is another reference to serializer,
            // and tags written through it nest inside OptionControlEx.
            XmlSerializer data = serializer.startTag(null, "OptionControlEx")
                    .attribute(null, "version", "1.0")
                    .attribute(null, "type", "request")
                    .attribute(null, "activation", "true");

            if (option.isUiEnable()) {
                data.startTag(null, "OptionUIEnable")
                    .attribute(null, "name",  option.getName())
                    .attribute(null, "type",  option.getUiEnableType())
                    .attribute(null, "value", option.getUiEnableValue());
                data.endTag(null, "OptionUIEnable");
            }
            if (option.isValueOption()) {
                data.startTag(null, "OptionValue")
                    .attribute(null, "name",  option.getName())
                    .attribute(null, "type",  option.getValueType())
                    .attribute(null, "value", option.getValue());
                data.endTag(null, "OptionValue");
            }
            if (option.isEnableOption()) {
                data.startTag(null, "OptionEnable")
                    .attribute(null, "name",  option.getName())
                    .attribute(null, "type",  option.getEnableType())
                    .attribute(null, "value", option.getEnableValue());
                data.endTag(null, "OptionEnable");
            }

            serializer.endTag(null, "OptionControlEx");
            serializer.endTag(null, "UVS");
            serializer.endDocument();

            // Pushes any buffered text into the byte stream; the string returned below holds only
            // what has reached the stream.
            serializer.flush();

        } catch (IllegalArgumentException e) {
            // Failures are only printed, and the method still returns whatever reached the stream
            // before the failure, which may be empty. Callers get no other signal that an error
            // happened.
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Decodes the collected bytes with the platform default charset.
        return writer.toString();
    }

    /**
     * Uses the same document layout as serializeOption, but every option in the array adds its
     * elements in turn inside the single OptionControlEx element.
     */
    private static String serializeOptions(Option[] options) {
        XmlSerializer serializer = Xml.newSerializer();
        ByteArrayOutputStream writer = new ByteArrayOutputStream();

        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        try {
            serializer.setOutput(writer, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "UVS");

            XmlSerializer data = serializer.startTag(null, "OptionControlEx")
                    .attribute(null, "version", "1.0")
                    .attribute(null, "type", "request")
                    .attribute(null, "activation", "true");

            for (Option option : options) {
                if (option.isUiEnable()) {
                    data.startTag(null, "OptionUIEnable")
                            .attribute(null, "name", option.getName())
                            .attribute(null, "type", option.getUiEnableType())
                            .attribute(null, "value", option.getUiEnableValue());
                    data.endTag(null, "OptionUIEnable");
                }
                if (option.isValueOption()) {
                    data.startTag(null, "OptionValue")
                            .attribute(null, "name", option.getName())
                            .attribute(null, "type", option.getValueType())
                            .attribute(null, "value", option.getValue());
                    data.endTag(null, "OptionValue");
                }
                if (option.isEnableOption()) {
                    data.startTag(null, "OptionEnable")
                            .attribute(null, "name", option.getName())
                            .attribute(null, "type", option.getEnableType())
                            .attribute(null, "value", option.getEnableValue());
                    data.endTag(null, "OptionEnable");
                }
            }

            serializer.endTag(null, "OptionControlEx");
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

        return writer.toString();
    }

    /**
     * Holds one option's type and up to three independent slots (UI enable, value, enable), each
     * with a presence flag raised by its setter. Setters return this for chaining and overwrite
     * earlier content in their slot; no flag is ever cleared.
     */
    public static class Option {
        enum OptionType {
            QuickMenu,
            QuickMenuLocation,
            HotKey,
            OrientationLock,
            Privacy,
            AutoBrightness,
            HotspotKeep;

            /**
             * Matches constant names case-sensitively. It returns null for unknown or null text,
             * which the String constructor turns into an IllegalArgumentException.
             */
            public static Option.OptionType fromString(String text) {
                for (Option.OptionType t : Option.OptionType.values()) {
                    if (t.toString().equals(text)) return t;
                }
                return null;
            }
        }

        /**
         * getName returns this constant's name, the same text the parser expects in the name
         * attribute, so built requests use names that parse accepts.
         */
        OptionType type = null;
        boolean hasValue = false;
        boolean hasUiEnable = false;
        boolean hasEnable = false;

        String uiEnableType = null;
        /**
         * Unlike the other slots it is kept as a boolean, and getUiEnableValue returns it as
         * "true" or "false"; its type text is only ever "boolean".
         */
        boolean uiEnableValue = false;
        String valueType = null;
        String value = null;
        String enableType = null;
        String enableValue = null;


        /**
         * Used by the builders, which start from a known type, so no lookup is needed and
         * construction cannot fail.
         */
        Option(OptionType type) {
            this.type = type;
        }

        Option(String name) {
            OptionType type = OptionType.fromString(name);
            if (type == null) throw new IllegalArgumentException();
            this.type = type;
        }

        boolean isUiEnable() { return hasUiEnable; }

        boolean isValueOption() { return hasValue; }

        boolean isEnableOption() { return hasEnable; }

        OptionType getType() { return type; }

        String getName() { return type.toString(); }

        Option setUiEnable(boolean value) {
            hasUiEnable = true;
            uiEnableType = "boolean";
            uiEnableValue = value;
            return this;
        }

        /**
         * Stores the type and text unchecked. For an enum option, the text must equal a constant
         * name exactly for applyOption to accept it.
         */
        Option setValue(String type, String value) {
            hasValue = true;
            valueType = type;
            this.value = value;
            return this;
        }

        /**
         * Stores the boolean as "true" or "false", which Boolean.parseBoolean in applyOption reads
         * back unchanged.
         */
        Option setBooleanValue(boolean value) {
            hasValue = true;
            valueType = "boolean";
            this.value = Boolean.toString(value);
            return this;
        }

        /**
         * Fills the enable slot with type "boolean" and the text "true" or "false".
         */
        Option setBooleanEnable(boolean value) {
            hasEnable = true;
            enableType = "boolean";
            enableValue = Boolean.toString(value);
            return this;
        }

        Option setEnable(String type, String value) {
            hasEnable = true;
            enableType = type;
            enableValue = value;
            return this;
        }

        String getUiEnableType() { return uiEnableType; }
        String getUiEnableValue() { return String.valueOf(uiEnableValue); }
        String getEnableType() { return enableType; }
        String getEnableValue() { return enableValue; }
        String getValue() { return value; }
        String getValueType() { return valueType; }

        /**
         * Lists the name and each slot that is set, for example Option = [ Name = Privacy, Value
         * Type = boolean,Value = true ].
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Option = [ ");
            builder.append("Name = "); builder.append(getName());
            if(hasUiEnable) { builder.append(", UIEnable Type = "); builder.append(uiEnableType); builder.append(",Value = "); builder.append(uiEnableValue); }
            if(hasValue)    { builder.append(", Value Type = "); builder.append(valueType); builder.append(",Value = "); builder.append(value); }
            if(hasEnable)   { builder.append(", Enable Type = "); builder.append(enableType); builder.append(",Value = "); builder.append(enableValue); }
            builder.append(" ]");

            return builder.toString();
        }
    }
}
