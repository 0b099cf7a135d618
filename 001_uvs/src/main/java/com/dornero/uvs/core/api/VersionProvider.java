package com.dornero.uvs.core.api;

/**
 * Loads the config and reports it through the callback; null means the read was cancelled.
 */
public interface WhitelistSource {
    void setCallback(ApiManager.ConfigCallback callback);

    void load();
}
