/*
 * Wraps a WhitelistPackage, so both whitelist entries and bare default package names can be stored
 * in the app maps.
 */
package com.dornero.uvs.core.safedriving;

import com.dornero.uvs.core.api.model.WhitelistPackage;

public class WhitelistEntry {
    WhitelistPackage whitelistPackage;

    WhitelistEntry(String pkgname) {
        WhitelistPackage wp = new WhitelistPackage();
        wp.name = pkgname;

        whitelistPackage = wp;

    }

    WhitelistEntry(WhitelistPackage wp) {
        this.whitelistPackage = wp;
    }
}
