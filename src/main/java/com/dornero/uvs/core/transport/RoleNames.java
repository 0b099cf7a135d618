package com.dornero.uvs.core.transport;

/**
 * information class that has usb role information
 *
 */
public class RoleNames {
    /**
     * Role 1 is also the value for which UsbConnectionHelper opens the host-side connection.
     */
    public static String roleName(int role) {
        if (role == 1) return "Host";
        else if (role == 2) return "Device";
        else return "Unknown";
    }
}
