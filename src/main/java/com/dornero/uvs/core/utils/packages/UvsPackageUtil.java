package com.dornero.uvs.core.utils.packages;

import android.util.Log;

import com.dornero.uvs.core.utils.DeviceUtil;

import java.util.ArrayList;

/**
 * Names the UVS service package this device uses: the LG build ("com.dornero.uvsservice.flg") on LG,
 * "com.dornero.uvsservice" elsewhere. The service runs on Samsung and LG devices only, and is bound
 * directly, without the proxy package.
 */
public class UvsPackageUtil {
    private static final String UVS_SERVICE = "com.dornero.uvsservice";
    private static final String UVS_SERVICE_LG = "com.dornero.uvsservice.flg";
    private static final String UVS_PROXY = "com.dornero.uvsservice.proxy";
    private static UvsPackageUtil instance = new UvsPackageUtil();

    public static UvsPackageUtil getInstance() {
        return instance;
    }

    public static String getProxyPackage() {
        return UVS_PROXY;
    }

    /**
     * @return every UVS service package; PackageChecker reports an installed one that is not this
     * device's
     */
    public static ArrayList<String> getKnownPackages() {
        ArrayList<String> packages = new ArrayList<String>();
        packages.add(UVS_SERVICE);
        packages.add(UVS_SERVICE_LG);
        return packages;
    }

    public String getUvsPackageName() {
        return DeviceUtil.ManufacturerCheck.isLg() ? UVS_SERVICE_LG : UVS_SERVICE;
    }

    public boolean isUvsSupported() {
        return DeviceUtil.ManufacturerCheck.isSamsung() || DeviceUtil.ManufacturerCheck.isLg();
    }

    public boolean needsUvsProxy() {
        return false;
    }

    public void checkInstalled() {
        Log.i("UVSPackageManager", "uvs supported : " + isUvsSupported() + ", package : " + getUvsPackageName());
    }
}
