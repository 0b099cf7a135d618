package com.dornero.uvs.core.api;

/**
 * Supplies a category list for one country. The answer comes asynchronously through the listener
 * set with setListener.
 */
public interface CategoryProvider {

    void setListener(ApiManager.CategoryListener listener);

    void fetchCategories(String key, int version);

}
