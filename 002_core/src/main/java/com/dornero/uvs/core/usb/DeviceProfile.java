/*
 * Decides from a fixed table whether the running device supports HID touch input, and of which
 * kind. current() matches Build.MODEL against DEVICES and returns the matching Capability. It
 * returns a new Capability marked unsupported when nothing matches or when the SDK is older than
 * Lollipop. hidTypeName and Capability.toString turn the result into log text.
 */
package com.dornero.uvs.core.usb;

import android.os.Build;

public class DeviceProfile {
    /**
     * Touch types stored in a Capability; hidTypeName gives their names, and -1 marks no type.
     */
    public static final int HID_TOUCH_PARALLEL_2P = 0;
    public static final int HID_TOUCH_PARALLEL_1P = 1;
    public static final int HID_TOUCH_SERIAL_1P = 2;
    public static final int HID_TOUCH_INVALID = -1;


    /**
     * Searched in order by exact, case-sensitive model match; product is used only in toString.
     * Several models appear twice and the first entry wins, though each such pair carries the same
     * type. Every entry is two-point parallel except the last, which is one-point.
     */
    static Capability DEVICES[] = {

            new Capability("ASUS Z00AD", "ASUS_Z00AD", HID_TOUCH_PARALLEL_2P),
            new Capability("Xiaomi Redmi Noe 4", "Redmi Note 4", HID_TOUCH_PARALLEL_2P),
            new Capability("HUAWEI Mate 9", "MHA-L29", HID_TOUCH_PARALLEL_2P),
            new Capability("motorola moto Z", "XT1650", HID_TOUCH_PARALLEL_2P),
            new Capability("Sony Xperia XZ","F8332", HID_TOUCH_PARALLEL_2P),	// hid : two point

            new Capability("HTC One A9", "HTC One A9", HID_TOUCH_PARALLEL_2P),
            new Capability("BlackBerry Priv", "STV100-4", HID_TOUCH_PARALLEL_2P),

            new Capability("HTC One A9", "HTC One A9", HID_TOUCH_PARALLEL_2P),
            new Capability("HTC One M9 M9u", "HTC One M9", HID_TOUCH_PARALLEL_2P),
            new Capability("Huawei Mate 9 MHA-L29", "MHA-L29", HID_TOUCH_PARALLEL_2P),

            new Capability("Lenovo Moto G4 Plus XT1642", "Moto G (4)", HID_TOUCH_PARALLEL_2P),
            new Capability("Lenovo Moto G4 XT1622", "Moto G (4)", HID_TOUCH_PARALLEL_2P),
            new Capability("Lenovo Moto Z Play XT1635-02", "XT1635-02", HID_TOUCH_PARALLEL_2P),
            new Capability("Lenovo Moto Z XT1650", "XT1650", HID_TOUCH_PARALLEL_2P),
            new Capability("Lenovo Vibe K5 A6020a40", "Lenovo A6020a40", HID_TOUCH_PARALLEL_2P),

            new Capability("Motorola Moto X Force XT1580", "XT1580", HID_TOUCH_PARALLEL_2P),
            new Capability("Motorola Moto X Play XT1562", "XT1562", HID_TOUCH_PARALLEL_2P),
            new Capability("Motorola Moto X Play XT1563", "XT1563", HID_TOUCH_PARALLEL_2P),
            new Capability("Motorola Moto X Style XT1572", "XT1572", HID_TOUCH_PARALLEL_2P),
            new Capability("Sony Xperia M4 Aqua E2303", "E2303", HID_TOUCH_PARALLEL_2P),
            new Capability("Sony Xperia X Performance F8131", "F8131", HID_TOUCH_PARALLEL_2P),
            new Capability("Sony Xperia XZ F8331", "F8331", HID_TOUCH_PARALLEL_2P),
            new Capability("Sony Xperia Z3+ E6553", "E6553", HID_TOUCH_PARALLEL_2P),
            new Capability("Sony Xperia Z5 Compact E5823", "E5823", HID_TOUCH_PARALLEL_2P),
            new Capability("Sony Xperia Z5 E6603", "E6603", HID_TOUCH_PARALLEL_2P),
            new Capability("Sony Xperia Z5 Premium E6853", "E6853", HID_TOUCH_PARALLEL_2P),
            new Capability("Xiaomi Redmi Note 3", "Redmi Note 3", HID_TOUCH_PARALLEL_2P),

            new Capability("Motorola Moto G XT1032", "XT1032", HID_TOUCH_PARALLEL_1P),
    };

    /**
     * Built with the two-argument constructor, so it reports no HID support; current() does not
     * consult it.
     */
    static Capability LEGACY_DEVICES[] = {
            new Capability("Redmi Note 4", "Redmi Note 4"),
    };

    public static class Capability {
        private int hidType = HID_TOUCH_INVALID;
        /**
         * Set only by the constructors and read only through getters, so an entry cannot change
         * after it is created.
         */
        private boolean hidSupported = false;
        private String product;
        private String model;

        /**
         * constructor
         *
         * @param product Product name of device
         * @param model Product model of device
         */
        public Capability(String product, String model) {
            this.product = product;
            this.model = model;
            hidType = HID_TOUCH_INVALID;
            hidSupported = false;
        }

        /**
         * constructor with HID support
         *
         * @param product Product name of device
         * @param model Product model of device
         * @param hidType Hid type of supported
         */
        public Capability(String product, String model, int hidType) {
            // Marks HID as supported for any hidType passed in, HID_TOUCH_INVALID included.
            this.product = product;
            this.model = model;
            this.hidType = hidType;
            hidSupported = true;
        }

        /**
         * Retrieve HID type supported by device
         * @return HID type value
         */
        public int getHidType() {
            return hidType;
        }

        /**
         * Get whether supporting HID device or not
         * @return Value of whether HID touch device
         */
        public boolean isHidSupported() {
            return hidSupported;
        }

        /**
         * Retrieve string presentation of an object
         *
         * @return String presentation of an object
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("AOAP.Cap=[");
            builder.append("model=").append(model).append("(").append(product).append(")");
            // Example: model M, product P and the two-point type give
            // "AOAP.Cap=[model=M(P),hid=hid_touch_parallel_2p]"; without support the hid part
            // reads "Not support".
            builder.append(",hid=").append(hidSupported ? hidTypeName(hidType) : "Not support");
            builder.append("]");
            return builder.toString();
        }
    }

    /**
     * Values outside the four constants, such as 5, give "Unknown".
     */
    public static String hidTypeName(int hidType) {
        String typeName;
        switch (hidType) {
            case HID_TOUCH_PARALLEL_1P:
                typeName = "hid_touch_parallel_1p";
                break;
            case HID_TOUCH_PARALLEL_2P:
                typeName = "hid_touch_parallel_2p";
                break;
            case HID_TOUCH_SERIAL_1P:
                typeName = "hid_touch_serial_1p";
                break;
            case HID_TOUCH_INVALID:
                typeName = "hid_touch_type_invalid";
                break;
            default:
                typeName = "Unknown";
                break;
        }
        return typeName;
    }

    public static Capability current() {
        // Below Lollipop the table is skipped and every device counts as unsupported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Capability info = null;
            // search capability
            for (Capability pcap : DEVICES) {
                if (Build.MODEL.equals(pcap.model)) {
                    // The shared table instance is returned, so repeated calls on a listed device
                    // get the same object.
                    info = pcap;
                    break;
                }
            }

            // not found capability
            if (info == null) {
                // A miss builds a fresh unsupported Capability on each call from Build.PRODUCT and
                // Build.MODEL.
                info = new Capability(Build.PRODUCT, Build.MODEL);
            }

            return info;
        }
        return new Capability(Build.PRODUCT, Build.MODEL);
    }
}
