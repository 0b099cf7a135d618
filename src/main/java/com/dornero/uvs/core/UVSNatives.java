/*
 * Loads the app's native libraries and builds file paths for further native libraries chosen by
 * API level and by 32- or 64-bit support. loadLibraries must run first: it stores the app's native
 * library directory and the device's 64-bit support in static fields that both path builders read.
 * The remote paths also depend on isRemote64Bit, which checks the installed version of the package
 * UvsPackageUtil names.
 */
package com.dornero.uvs.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dornero.uvs.core.log.CrashLogger;
import com.dornero.uvs.core.utils.DeviceUtil.ManufacturerCheck;
import com.dornero.uvs.core.utils.packages.UvsPackageUtil;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

public class UVSNatives {

    static private String nativeLibDir = "";
    static private boolean is64Bit = false;

    static public void loadLibraries(Context context) {
        // Both path builders start their result with this directory.
        nativeLibDir = context.getApplicationInfo().nativeLibraryDir;

        is64Bit = is64BitSupported();

        CrashLogger.logVerbose("uvsjni", "setNativeLibPathAndLoad : MODEL=" + Build.MODEL + "(API:" + Build.VERSION.SDK_INT + ")" +
                ", is64bit=" + is64Bit + ", path=" + nativeLibDir);

        // Gives the name uvs_local.com.dornero.uvs.carlink.16, which System.loadLibrary turns into
        // the file libuvs_local.com.dornero.uvs.carlink.16.so in the native library directory.
        int libUtilVer = 16;

        //uvs_local
        String uvsLocalLibName = "uvs_local" + "." + "com.dornero.uvs.carlink" + "." + libUtilVer;
        CrashLogger.logVerbose("uvsjni", "setNativeLibPathAndLoad : uvs_local=" + uvsLocalLibName);
        // A missing library throws UnsatisfiedLinkError out of loadLibraries, and the audio
        // library is then not loaded.
        System.loadLibrary(uvsLocalLibName);

        //uvs_audio
        StringBuilder sb = new StringBuilder();
        sb.append("uvs_audio" + ".");
        sb.append("com.dornero.uvs.carlink");
        sb.append("." + 21);
        // Example: on a 64-bit device this yields uvs_audio.com.dornero.uvs.carlink.21_64.
        if (is64Bit) {
            sb.append("_64");
        } else {
            sb.append("_32");
        }
        String uvsAudioLibName = sb.toString();

        CrashLogger.logVerbose("uvsjni", "setNativeLibPathAndLoad : uvs_audio=" + uvsAudioLibName);
        System.loadLibrary(uvsAudioLibName);
    }

    native static public void debugOn(String packageName, boolean logError, boolean logWarning, boolean logInfo, boolean logDebug, boolean logVerbose, boolean logUser);

    native static public void debugOff();

    native static public void jcreate(int width, int height, int mode);

    native static public int jcompress(ByteBuffer framebuffer, int width, int height, int rowStrideInPixels, int quality,
                                       ByteBuffer jpegbuffer, int jpegOffset);

    native static public int encrypt(ByteBuffer src);

    native static public int decrypt(ByteBuffer dest, int datasize, ByteBuffer src);

    native static public void checkSigning(Context context);

    /**
     * From API 22 the device counts as 64-bit when Build.SUPPORTED_64_BIT_ABIS is non-empty, read
     * by reflection with a null target since the field is static; if the field is absent the
     * answer stays false. Below API 22 only a model-name prefix check can give true.
     */
    static final private boolean is64BitSupported() {
        boolean is64 = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            //android definitions
            try {
                Field field = Build.class.getField("SUPPORTED_64_BIT_ABIS");
                try {
                    String[] supported64 = (String[]) field.get(null);
                    if(supported64.length > 0){
                        is64 = true;
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } catch (NoSuchFieldException ex) {
                //no definition
            }
        }else if (Build.MODEL.startsWith("LG-F510")) {
            is64 = true;
        }

        return is64;
    }

    /**
     * 64-bit only when the device is; on devices where ManufacturerCheck.isSamsung() holds, the
     * package named by UvsPackageUtil must also have version code 20000 or more. If that package
     * is not installed, the version code stays 0 and such devices get 32-bit.
     */
    static private boolean isRemote64Bit(Context context) {

        boolean remote64 = false;

        String uvsPackageName = UvsPackageUtil.getInstance().getUvsPackageName();
        PackageManager pm = context.getPackageManager();
        int versionCode = 0;
        try {
            PackageInfo pinfo = pm.getPackageInfo(uvsPackageName, 0);
            versionCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (is64Bit) {
            if (ManufacturerCheck.isSamsung()) {
                if (versionCode >= 20000) {
                    //supports remote arm64-build
                    remote64 = true;
                }
            } else {
                remote64 = true;
            }
        }

        return remote64;
    }

    /**
     * The SDK part of the name is capped at 22. For example, API 23 with a 64-bit remote gives
     * libuvs_remote.com.dornero.uvs.carlink.22_64.so.
     */
    static public String getRemoteSoPath(Context context) {

        //uvs_remote

        StringBuilder sb = new StringBuilder();
        sb.append(nativeLibDir + "/");
        sb.append("libuvs_remote" + ".");
        sb.append("com.dornero.uvs.carlink");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            sb.append("." + Build.VERSION_CODES.LOLLIPOP_MR1);
        } else {
            sb.append("." + Build.VERSION.SDK_INT);
        }
        // The suffix follows the remote build rather than is64Bit alone, so a 64-bit device can
        // still get _32.
        boolean r64 = isRemote64Bit(context);
        if (r64) {
            sb.append("_64");
        } else {
            sb.append("_32");
        }
        sb.append(".so");

        CrashLogger.logVerbose("uvsjni", "getRemoteSO : " + sb.toString());
        // Built and logged afresh on each call, so an update of that package between calls can
        // change the suffix.
        return sb.toString();
    }

    /**
     * API 21 and later use .21, and earlier releases use .16. For example, a 32-bit remote on API
     * 19 gives libuvs_audio.com.dornero.uvs.carlink.16_32.so.
     */
    static public String getRemoteAudioSoPath(Context context) {

        StringBuilder sb = new StringBuilder();
        sb.append(nativeLibDir + "/");
        sb.append("libuvs_audio" + ".");
        sb.append("com.dornero.uvs.carlink");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //Build.VERSION_CODES.LOLLIPOP
            sb.append("." + Build.VERSION_CODES.LOLLIPOP);
        } else {
            //Build.VERSION_CODES.JELLY_BEAN
            sb.append("." + Build.VERSION_CODES.JELLY_BEAN);
        }
        // Uses the same remote 64-bit decision as getRemoteSoPath, so both paths agree on _32 or
        // _64.
        boolean r64 = isRemote64Bit(context);
        if (r64) {
            //supports remote arm64-build
            sb.append("_64");
        } else {
            sb.append("_32");
        }
        sb.append(".so");

        CrashLogger.logVerbose("uvsjni", "getRemoteAudioSO : " + sb.toString());
        return sb.toString();
    }

}
