/*
 * Fills a shared 256-entry table with the two-digit uppercase hex text of each byte value; init
 * must run before the table is read.
 */
package com.dornero.uvs.core.usbaccessory;

/**
 * 16진수 관련 Util 클래스
 */
public class Logger {

    public static void init() {
        HexTable.populate();
    }

    public static class HexTable {

        static String[] hexStrings = new String[256];

        static void populate() {
            for (int i = 0; i < hexStrings.length; ++i) {

                // The leading "0" pads one-digit values and the trim keeps the last two: 10 gives
                // "0A", and 171 gives "0AB" and then "AB".
                String s = "0" + Integer.toHexString(i & 0xff).toUpperCase();

                if (s.length() > 2) {
                    s = s.substring(s.length() - 2);
                }

                hexStrings[i] = s;
            }
        }
    }
}
