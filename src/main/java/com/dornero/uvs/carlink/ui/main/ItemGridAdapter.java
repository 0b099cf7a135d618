/*
 * Adds to BaseAdapter what the item grid asks each page's adapter: whether a cell may be dragged
 * or take a drop, the size and alignment rules for edit buttons, and pressed-state drawables for
 * the add and remove buttons.
 */
package com.dornero.uvs.carlink.ui.main;

import android.graphics.drawable.StateListDrawable;
import android.widget.BaseAdapter;

public abstract class ItemGridAdapter extends BaseAdapter {
    public abstract boolean canAcceptItem(int position);
    public abstract boolean canDragItem(int position);
    public abstract int getAddButtonWidth(int position, int cellWidth);
    public abstract int getAddButtonHeight(int position, int cellHeight);

    public abstract int getButtonVerticalRule(int position);

    public abstract StateListDrawable createAddButtonDrawable();
    public abstract StateListDrawable createRemoveButtonDrawable();

    public abstract int getButtonHorizontalRule(int buttonId, int position);
}
