/*
 * Describes the sink head unit: identity strings such as model, brand, vendor code, manufacturer,
 * country and OS, plus three nested records for display, touch input and multimedia capability.
 * Every field starts with a default, so a sink that reports nothing still yields a complete
 * record, for example an 800x480, 7-inch display. The nested records are created once and handed
 * out by their getters, so a caller such as the XML parser fills them in place rather than
 * replacing them. The toString methods build a one-line summary for logs.
 */
package com.dornero.uvs.core.sink;

import com.dornero.uvs.core.utils.Dimension;

public class DeviceInfo {

    private String model = "WHAT";
    private String brand = "EXAMPLECO";
    /**
     * Null by default, unlike the other strings; toString then prints the literal text null inside
     * the brackets after the brand.
     */
    private String vendorCode = null;
    private String manufacturer = "EXAMPLECO";
    private String countryCode = "kr";
    private String osType = "Windows CE";
    private String osVersion = "6.0 or 7.0";
    /**
     * The unit's variant within its vendor, e.g. RENAULT_01; set by CarLinkFixer, null otherwise.
     */
    private String profile = null;
    
    /**
     * No setter replaces these three objects, so a reference taken from a getter stays the one
     * this DeviceInfo holds and any change made through it shows up here.
     */
    private Display display = new Display();
    private Touch touch = new Touch();
    private Multimedia multimedia = new Multimedia();
    
    public Touch getTouch() {
        return touch;
    }
    public Display getDisplay() {
        return display;
    }
    public Multimedia getMultimedia() {
        return multimedia;
    }
    public void setModel(String model) {
        this.model = model;
    }
    public String getModel() {
        return this.model;
    }
    public void setBrand(String brand) {
        this.brand = brand;
    }
    public String getBrand() {
        return this.brand;
    }
    public void setVendorCode(String code) {
        this.vendorCode = code;
    }
    /**
     * Returns the value stored by setVendorCode; the getter and setter names differ but hold the
     * same field.
     */
    public String getVendor() {
        return this.vendorCode;
    }
    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }
    public String getManufacturer() {
        return this.manufacturer;
    }
    public void setCountryCode(String code) {
        this.countryCode = code;
    }
    // country.brand.manufacturer.model
    public String getDeviceCode() {
        // With every default untouched this gives kr.EXAMPLECO.EXAMPLECO.WHAT; a null part appears
        // as the text null, because string concatenation turns null into that word.
        return this.countryCode + "." + this.brand + "." + this.manufacturer + "." + this.model;
    }
    public void setOsType(String osType) {
        this.osType = osType;
    }
    public String getOsType() {
        return this.osType;
    }
    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }
    public String getOsVersion() {
        return this.osVersion;
    }
    public void setProfile(String profile) {
        this.profile = profile;
    }
    public String getProfile() {
        return this.profile;
    }
    /**
     * Order is model/brand(vendor)/manufacturer/country, followed by the three nested summaries;
     * OS type, OS version and profile are not included.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DeviceInfo=[ ");
        builder.append(model).append("/");
        builder.append(brand).append("(").append(vendorCode).append(")/");
        builder.append(manufacturer).append("/");
        builder.append(countryCode).append(" ,");
        builder.append(display).append(",");
        builder.append(touch).append(",");
        builder.append(multimedia);
        builder.append("]");
        return builder.toString();
    }
    
    /**
     * Screen description; orientation stays -1 and displaySize 7 until their setters run, and
     * there is no setter for rotation.
     */
    public static class Display {
        private boolean enabled = false;
        /**
         * Kept until setResolution replaces the whole Dimension object; it is never changed in
         * place here.
         */
        private Dimension resolution = new Dimension(800, 480);
        private int orientation = -1;
        private int displaySize = 7;
        /**
         * The sink info carries no rotation (the parser reads Resolution, Orientation and
         * DisplaySize), so it stays 0.
         */
        private int rotation = 0;
        
        public Display() {
            
        }

        public void setResolution(Dimension resolution) {
            this.resolution = resolution;
        }

        public void setOrientation(int orientation) {
            this.orientation = orientation;
        }

        public void setDisplaySize(int displaySize) {
            this.displaySize = displaySize;
        }

        public Dimension getResolution() {
            return this.resolution;
        }
        
        public int getOrientation() {
            return this.orientation;
        }
        
        public int getDisplaySize() {
            return this.displaySize;
        }

        public int getRotation() {
            return this.rotation;
        }
        /**
         * Rotation and the enabled flag are left out of this summary, so two displays differing
         * only in those print the same.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Display=[");
            builder.append("res=").append(resolution).append(",");
            builder.append("org=").append(orientation).append(",");
            builder.append("size=").append(displaySize).append("inch");
            builder.append("]");
            return builder.toString();
        }
    }
    
    /**
     * Touch input description; type stays -1 until setType runs, multiTouch starts false and
     * maxInput starts at 1. There are no getters, so outside this class these values are seen only
     * through toString.
     */
    public static class Touch {
        private boolean enabled = false;
        private int type = -1;
        private boolean multiTouch = false;
        private int maxInput = 1;
        public Touch() {
        
        }
        public void setType(int type) {
            this.type = type;
        }
        public void setMultiTouch(boolean multiTouch) {
            this.multiTouch = multiTouch;
        }
        public void setMaxInput(int maxInput) {
            this.maxInput = maxInput;
        }
        /**
         * With defaults this prints Touch=[type=-1,multi_touch=false(max_input=1)]; the enabled
         * flag is not shown.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Touch=[");
            builder.append("type=").append(type).append(",");
            builder.append("multi_touch=").append(multiTouch)
            .append("(max_input=").append(maxInput).append(")");
            builder.append("]");
            return builder.toString();
        }
    }
    
    /**
     * Flags for hardware scaling and rotation, both false until set; like Touch, this record has
     * no getters and is read back only through toString.
     */
    public static class Multimedia {
        private boolean scaler = false;
        private boolean rotator = false;
        public Multimedia() {
            
        }
        
        public void setScaler(boolean scaler) {
            this.scaler = scaler;
        }

        public void setRotator(boolean rotator) {
            this.rotator = rotator;
        }
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Multimedia=[");
            builder.append("scaler=").append(scaler).append(",");
            builder.append("rotator=").append(rotator);
            builder.append("]");
            return builder.toString();
        }
    }
}
