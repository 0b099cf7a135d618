/*
 * Integer codes for whether this side acts as USB host or device; roleName turns them into text
 * for logs, and any other value gives "Unknown".
 */
package com.dornero.uvs.core.usb;

public class Role {
    public static final int MODE_HOST = 1;
    public static final int MODE_DEVICE = 2;

    public static String roleName(int role) {
        String roleName;
        switch (role) {
            case MODE_DEVICE:
                roleName = "Device";
                break;
            case MODE_HOST:
                roleName = "Host";
                break;
            default:
                roleName = "Unknown";
                break;
        }
        return roleName;
    }
}
