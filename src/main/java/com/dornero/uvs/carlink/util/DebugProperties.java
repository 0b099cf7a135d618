/*
 * Reads an optional properties file at carlink/set.properties under external storage once, on the
 * first getInstance call, and serves its values by key. Any failure to open or load the file is
 * swallowed, leaving an empty property set. getProperty then answers with an empty string rather
 * than null.
 */
package com.dornero.uvs.carlink.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/* Loads the optional test property file from external storage */
public class DebugProperties {

    private static final String TAG = DebugProperties.class.getSimpleName();
    /**
     * Resolved when the class loads, so the storage path is fixed for the process.
     */
    private static final String propertiesPath = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "carlink/set.properties";
    private Properties properties;
    /**
     * Kept after closing only as a marker: non-null means the file was opened.
     */
    private FileInputStream inputStream;

    private static DebugProperties instance;

    private DebugProperties() {
        inputStream = null;
        File propertyFile = new File(propertiesPath);

        properties = new Properties();

        try {
            inputStream = new FileInputStream(propertyFile);
            properties.load(inputStream);

            Log.w(TAG, "Using test purpose property File in " + "carlink/set.properties");

        } catch (Exception e){
        } finally {
            // Closed in finally so the stream is released whether or not loading threw; close
            // errors are ignored.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public static DebugProperties getInstance() {
        // Created on first use; later calls return the same object without re-reading the file.
        if(instance == null)
            instance = new DebugProperties();

        return instance;
    }

    public String getProperty(String key) {
        String str;

        // No file opened means no properties, so every key yields an empty string.
        if(inputStream == null)
            return new String();

        str = properties.getProperty(key);

        if(str == null)
            str = new String();

        return str;
    }
}
