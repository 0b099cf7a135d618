/*
 * Splits a dot-separated identifier into country, vendor, manufacturer and model, after optionally
 * changing its case. The object is valid only when the split gives exactly four parts; otherwise
 * toString reports the raw input.
 */
package com.dornero.uvs.core.api;

public class SdcInfo {

    /**
     * Holds the input as given, before any case change, so toString of an invalid object shows the
     * original text.
     */
    private String sdc;

    private String country = "";
    private String vendor = "";
    private String manufacturer = "";
    private String model = "";
    private boolean valid = false;

    public SdcInfo(String sdc, int targetOs) {
        parse(sdc, targetOs);
    }

    private void parse(String sdc, int targetOs) {

        this.sdc = sdc;

        if (sdc == null) {
            return;
        }

        // covert to lower or upper according to targetOs if need.
        switch (targetOs) {
            case 1:
                sdc = sdc.toLowerCase();
                break;
            case 2:
                sdc = sdc.toUpperCase();
                break;
        }

        // String.split drops trailing empty parts, so "a.b.c." gives three tokens and stays
        // invalid, while "a..c.d" gives four with an empty vendor.
        String[] tokens = sdc.split("\\.");
        if (tokens != null && tokens.length == 4) {
            country = tokens[0];
            vendor = tokens[1];
            manufacturer = tokens[2];
            model = tokens[3];
            valid = true;
        }
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        if (valid) {
            sb.append("country:" + country);
            sb.append(" ");
            sb.append("vendor:" + vendor);
            sb.append(" ");
            sb.append("manufacturer:" + manufacturer);
            sb.append(" ");
            sb.append("model:" + model);
        } else {
            sb.append("invalid sdc: " + sdc);
        }

        return sb.toString();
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
