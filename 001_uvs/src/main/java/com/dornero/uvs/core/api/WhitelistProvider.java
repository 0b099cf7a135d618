package com.dornero.uvs.core.api;

public interface WhitelistService {
    void setCallback(ApiManager.WhitelistCallback callback);

    /**
     * Answers asynchronously through the callback, so set the callback before querying.
     */
    void queryWhitelist(String category, int sdc);
}
