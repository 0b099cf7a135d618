/*
 * Loads the uvs_util_helper native library once, when the class initialises, and declares its
 * buffer routines; isLoaded tells callers whether loading succeeded before they call any native
 * method.
 */
package com.dornero.uvs.core;

import java.nio.ByteBuffer;

public class JNIUtilHelper {
    private static boolean loaded = false;

    static {
        try {
            System.loadLibrary("uvs_util_helper");
            loaded = true;
        } catch (UnsatisfiedLinkError e) {
            loaded = false;
        }
    }

    public static boolean isLoaded() {
        return loaded;
    }

    public static native boolean isAllSilent(ByteBuffer buff, int limit, int bits);

    public static native void makeToMono(ByteBuffer buff, int limit, int bits);

    public static native void XOREncryption(int key, ByteBuffer buff, int limit);
}
