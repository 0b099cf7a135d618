package com.dornero.uvs.core.transport;

import android.os.Build;

/**
 * Provides model information of device and list for supported AOAP device
 */
public class AccessoryDevices {
    /**
     * One supported-device entry: model name, model number and touch report type. Which
     * constructor was used decides whether HID is reported as supported.
     */
    static public class AoapCapability {
        private String name; // model name
        private String model; // model number
        private boolean hasHid;
        private int hidType =-1; // type of touch report to use with OTG. -1 means no supported.

        /**
         * constructor for a device with HID support
         * @param name model name
         * @param model model number
         * @param hidType type of touch report
         */
        public AoapCapability(String name, String model, int hidType) {
            this.name = name;
            this.model = model;
            this.hidType = hidType;
            hasHid = true;
        }

        /**
         * constructor for a device without HID support.
         * @param name model name to be reported
         * @param model model number to identify
         */
        public AoapCapability(String name, String model) {
            this.name = name;
            this.model = model;
            this.hidType = -1;
            hasHid = false;
        }

        /**
         * return touch report type of device.
         * @return touch report type
         */
        public int getHidType() { return hidType; }

        /**
         * check this device is supported HID or not
         * @return boolean true if supported HID, false if not supported.
         */
        public boolean isHidSupported() { return hasHid; }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("AOAP.Cap=[");
                builder.append("model=");
                    builder.append(model);
                    builder.append("(");
                        builder.append(name);
                    builder.append(")");
                builder.append(",hid=");
                // Only HID-capable entries print their touch report type; entries built without
                // HID print "Not support".
                if (hasHid) builder.append(hidTypeName(hidType));
                else builder.append("Not support");
            builder.append("]");
            return builder.toString();
        }
    }

    /**
     * Label for a touch report type, used by toString. Any value other than -1, 0, 1 or 2 gives
     * "Unknown".
     */
    static public String hidTypeName(int hidType) {
        switch (hidType) {
            case -1 : return "hid_touch_type_invalid";
            case 0 : return "hid_touch_parallel_2p"; // parallel, 2 points
            case 1 : return "hid_touch_parallel_1p"; // parallel, 1 point
            case 2 : return "hid_touch_serial_1p";       // serial, 1 point
        }
        return "Unknown";
    }

    /**
     * Searched in order against Build.MODEL with an exact, case-sensitive match on the model
     * number. The search stops at the first hit, so when a model number appears more than once, as
     * "MHA-L29" and "Moto G (4)" do, only the earliest entry is ever returned.
     */
    static AoapCapability[] models = {
        // name, model, hid type
        new AoapCapability("ASUS Z00AD", "ASUS_Z00AD", 0),
        new AoapCapability("Xiaomi Redmi Noe 4", "Redmi Note 4", 0),
        new AoapCapability("HUAWEI Mate 9", "MHA-L29", 0),
        new AoapCapability("motorola moto Z", "XT1650", 0),
        new AoapCapability("Sony Xperia XZ", "F8332", 0),
        new AoapCapability("HTC One A9", "HTC One A9", 0),
        new AoapCapability("BlackBerry Priv", "STV100-4", 0),
        new AoapCapability("HTC One A9", "HTC One A9", 0),
        new AoapCapability("HTC One M9 M9u", "HTC One M9", 0),
        new AoapCapability("Huawei Mate 9 MHA-L29", "MHA-L29", 0),
        new AoapCapability("Lenovo Moto G4 Plus XT1642", "Moto G (4)", 0),
        new AoapCapability("Lenovo Moto G4 XT1622", "Moto G (4)", 0),
        new AoapCapability("Lenovo Moto Z Play XT1635-02", "XT1635-02", 0),
        new AoapCapability("Lenovo Moto Z XT1650", "XT1650", 0),
        new AoapCapability("Lenovo Vibe K5 A6020a40", "Lenovo A6020a40", 0),
        new AoapCapability("Motorola Moto X Force XT1580", "XT1580", 0),
        new AoapCapability("Motorola Moto X Play XT1562", "XT1562", 0),
        new AoapCapability("Motorola Moto X Play XT1563", "XT1563", 0),
        new AoapCapability("Motorola Moto X Style XT1572", "XT1572", 0),
        new AoapCapability("Sony Xperia M4 Aqua E2303", "E2303", 0),
        new AoapCapability("Sony Xperia X Performance F8131", "F8131", 0),
        new AoapCapability("Sony Xperia XZ F8331", "F8331", 0),
        new AoapCapability("Sony Xperia Z3+ E6553", "E6553", 0),
        new AoapCapability("Sony Xperia Z5 Compact E5823", "E5823", 0),
        new AoapCapability("Sony Xperia Z5 E6603", "E6603", 0),
        new AoapCapability("Sony Xperia Z5 Premium E6853", "E6853", 0),
        new AoapCapability("Xiaomi Redmi Note 3", "Redmi Note 3", 0),

        new AoapCapability("Motorola Moto G XT1032", "XT1032", 1),
    };

    static AoapCapability[] defaultModels = {
        new AoapCapability("Redmi Note 4", "Redmi Note 4"),
    };

    /**
     * find device description from device list for current device
     * @return matching entry, or a capability without HID support for unlisted devices
     */
    static public AoapCapability findDeviceModel() {
        // Below API 21 the list is never consulted, and every device gets an entry without HID
        // support.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return new AoapCapability(Build.PRODUCT, Build.MODEL);

        AoapCapability model = null;
        for(AoapCapability cap: models) {
            if (Build.MODEL.equals(cap.model)) {
                model = cap;
                break;
            }
        }
        // Unlisted devices get a fresh entry without HID support on every call, so the result is
        // never null.
        if (model == null) {
            model = new AoapCapability(Build.PRODUCT, Build.MODEL);
        }
        return model;
    }
}
