/*
 * Lets a settings page ask its host to open another page and return results to a fragment.
 */
package com.dornero.uvs.carlink.ui.settings;

import androidx.fragment.app.Fragment;

public interface SettingsListener {
    void openPage(int pageId, Fragment resultFragment, int requestCode);
}
