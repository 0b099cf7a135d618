package com.dornero.uvs.core.api;

public interface WhitelistProvider {
    void setListener(ApiManager.WhitelistListener listener);

    /**
     * Answers asynchronously through the listener, so set the listener before fetching.
     */
    void fetchWhitelist(String key, int version);
}
