package com.dornero.uvs.carlink.ui.addapps;

/**
 * Custom event listener for {@link BaseAdapter}.
 */
interface ItemSelectListener {

    /**
     * Called when an item of {@link BaseAdapter} is selected.
     *
     * @param position The index of clicked item in {@link BaseAdapter}
     * @param object The object of clicked item if needed.
     */
    void onItemSelected(int position, Object object);
}
