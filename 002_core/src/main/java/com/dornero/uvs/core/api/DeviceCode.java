/*
 * Parses a dotted device code into four parts (country, vendor, manufacturer, model), optionally
 * changing its case first. Parsing happens once in the constructor, so callers check isValid
 * before trusting the getters; an invalid code leaves every part as an empty string.
 */
package com.dornero.uvs.core.api;

public class DeviceCode {

    private String country = "";
    private String vendor = "";
    private String manufacturer = "";
    private String model = "";
    /**
     * Keeps the input exactly as passed, before any case change, so toString can show the text
     * that failed to parse.
     */
    private String raw;
    private boolean valid = false;

    public static final int TO_LOWER = 1;
    public static final int TO_UPPER = 2;
    public DeviceCode(String sdc, int mode) {
        parse(sdc, mode);
    }

    private void parse(String sdc, int mode) {
        raw = sdc;
        if(sdc != null) {
            // A mode other than TO_LOWER or TO_UPPER leaves the case unchanged.
            switch(mode) {
                case TO_LOWER:
                    sdc = sdc.toLowerCase();
                    break;
                case TO_UPPER:
                    sdc = sdc.toUpperCase();
                    break;
            }
            String split[] = sdc.split("\\.");
            // String.split drops trailing empty strings, so "a.b.c.d." still gives four parts and
            // is valid, "a.b..d" is valid with an empty manufacturer, and "a.b.c" stays invalid.
            if(split != null && split.length == 4) {
                this.country = split[0];
                this.vendor = split[1];
                this.manufacturer = split[2];
                this.model = split[3];
                valid = true;
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        if(valid) {
            stringBuilder.append("country:" + country);
            stringBuilder.append(" ").append("vendor:" + vendor);
            stringBuilder.append(" ").append("manufacturer:" + manufacturer);
            stringBuilder.append(" ").append("model:" + model);
        } else {
            stringBuilder.append("invalid sdc: " + raw);
        }
        return stringBuilder.toString();
    }

    public String getVendor() {
        return vendor;
    }

    public String getModel() {
        return model;
    }

    public boolean isValid() {
        return valid;
    }
}
