package com.dornero.uvs.core.usb;

import com.dornero.uvs.carlink.starter.CarlinkStarter;

/**
 * Class managing sync value of carlink starter
 */
public class SyncItem {
    /**
     * Factory creating SyncItem instances
     */
    public interface SyncItemFactory {
        /**
         * Create instance of SyncItem
         * @param key Entry of CarLink starter
         * @return Instance of SyncItem
         */
        public SyncItem create(CarlinkStarter.SetupId key);
    }
    /**
     * These are set here only by the constructor, but other classes in the package can assign them
     * directly.
     */
    String name;
    String value;
    String type;

    public SyncItem(String name, String value, String type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

}
