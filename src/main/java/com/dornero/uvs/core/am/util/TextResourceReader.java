/*
 * Reads a raw resource as text line by line and appends '\n' after each line. Line endings
 * therefore become \n, non-empty output ends with one, and an empty resource gives an empty
 * string.
 */
package com.dornero.uvs.core.am.util;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TextResourceReader {
    public static String readTextFileFromResource(final Context context, final int resourceId) {
        final StringBuilder body = new StringBuilder();

        try {
            final InputStream inputStream = context.getResources().openRawResource(resourceId);
            // Decodes with the platform default charset.
            final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            final BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            String nextLine;

            try {
                while ((nextLine = bufferedReader.readLine()) != null) {
                    body.append(nextLine);
                    body.append('\n');
                }
            } finally {
                // Closing the reader also closes the underlying resource stream.
                bufferedReader.close();
            }
        } catch (IOException e) {
            // Both failure kinds become unchecked RuntimeExceptions carrying the resource id.
            throw new RuntimeException("Could not open resource: " + resourceId, e);
        } catch (Resources.NotFoundException nfe) {
            throw new RuntimeException("Resource not found: " + resourceId, nfe);
        }
        return body.toString();
    }
}
