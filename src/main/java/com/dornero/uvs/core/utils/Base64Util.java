/*
 * Turns a string's UTF-8 bytes into single-line Base64, for example "hi" to "aGk=", and returns an
 * empty string for null.
 */
package com.dornero.uvs.core.utils;

import android.util.Base64;

import java.nio.charset.Charset;

public final class Base64Util {

    private static final Charset UTF8 = Charset.forName("UTF-8");


    public static String encodeBase64(String data) {
        if (data == null) {
            return "";
        }

        final byte[] dataBytes = data.getBytes(UTF8);

        return Base64.encodeToString(dataBytes, Base64.NO_WRAP);
    }

}
