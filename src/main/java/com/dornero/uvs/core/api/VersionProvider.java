package com.dornero.uvs.core.api;

/**
 * Loads the versions and reports them through the listener; null means the read was cancelled.
 */
public interface VersionProvider {
    void setListener(ApiManager.VersionsCallback listener);

    void fetchVersions();
}
