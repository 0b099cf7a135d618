/*
 * Maps integer codec types to MIME strings through a static map that each constructor call fills.
 */
package com.dornero.uvs.core.codec;

import java.util.HashMap;

public class CodecNames {
    private static HashMap<Integer, String> mimeMap = new HashMap<>();

    public CodecNames() {
        mimeMap.put(1, "video/avc");
        mimeMap.put(2, "audio/mp4a-latm");
    }


    /**
     * Returns null for any type other than 1 or 2.
     */
    public String getMimeType(int encoderType) {
        return mimeMap.get(encoderType);
    }
}
