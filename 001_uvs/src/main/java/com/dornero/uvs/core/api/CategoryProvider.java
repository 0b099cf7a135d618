package com.dornero.uvs.core.api;

/**
 * Supplies a category list for one country. The answer comes asynchronously through the callback
 * set with setCallback.
 */
public interface CategorySource {

    void setCallback(ApiManager.CategoryCallback callback);

    void getCategory(String country, int version);

}
