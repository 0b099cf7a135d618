/*
 * Extends a grid so that each cell can show two overlay buttons during an edit mode and report
 * clicks on them. setEditMode puts an add-style image (id 1000) on cells the ItemGridAdapter says
 * can accept an item, and a remove-style image (id 1001) on cells it says can be dragged; ending
 * edit mode takes both off again. While editing, the grid never intercepts, so the buttons get
 * their own presses, and it consumes everything else. A press that misses the edited cell's
 * buttons asks the listener to stop editing. Outside edit mode it handles only touches that land
 * on a cell's first child and returns false for the rest.
 */
package com.dornero.uvs.carlink.ui.main;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * The adapter must be an ItemGridAdapter and each cell a RelativeLayout, because the button code
 * casts to both.
 */
public class ItemGridView extends GridView implements View.OnClickListener {
    private static final String TAG = ItemGridView.class.getSimpleName();
    /**
     * Must be set before edit mode starts, since a press outside the buttons calls onEditModeStop
     * on it directly.
     */
    private AdditionalButtonListener additionalButtonListener = null;
    /**
     * Child index whose buttons are shown, or -1 for every visible cell; isOutsideEditItem uses it
     * to pick which buttons count as inside.
     */
    private int editItemPosition = -1;
    private boolean editMode = false;
    /**
     * Page number this grid shows, passed unchanged with every button click; set through setPage.
     */
    private int page;

    /**
     * Reports an overlay button click as the button id (1000 or 1001), the page and the cell
     * position read from the button tag, plus the request to end edit mode.
     */
    public interface AdditionalButtonListener {
        void onButtonClicked(int buttonId, int page, int position);

        void onEditModeStop();
    }

    public ItemGridView(Context context) {
        super(context);
    }

    public ItemGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ItemGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ItemGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    /**
     * In edit mode every event is consumed, so the grid neither scrolls nor selects; only
     * ACTION_DOWN is tested, with raw screen coordinates to match the button bounds from
     * getLocationOnScreen.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getEditMode()) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                if (isOutsideEditItem((int) ev.getRawX(), (int) ev.getRawY())) {
                    Log.i(TAG, "Stop EditMode");
                    this.additionalButtonListener.onEditModeStop();
                } else {
                    Log.i(TAG, "Continue...");
                }
            }
            return true;
        } else if (isTouchOnButton(ev)) {
            // Outside edit mode the normal grid handling runs only for presses on a cell's icon.
            return super.onTouchEvent(ev);
        } else {
            // Returning false for any other press lets the parent take the gesture instead.
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Not intercepting while editing lets the overlay ImageViews receive their presses and
        // fire onClick.
        if (getEditMode()) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * The mode and target are stored first because the touch checks read them. Example:
     * setEditMode(true, 2) adds buttons only to child 2 where the adapter allows it;
     * setEditMode(false, x) removes both buttons from every cell.
     */
    public void setEditMode(boolean isEdit, int position) {
        this.editMode = isEdit;
        this.editItemPosition = position;
        if (this.editMode) {
            showPrimaryButtons(this.editItemPosition);
            showSecondaryButtons(this.editItemPosition);
            return;
        }
        removeButtons();
    }

    public boolean getEditMode() {
        return this.editMode;
    }

    /**
     * The clicked view is an overlay button: its id says which one, and its tag holds the cell
     * position as an Integer set when it was added.
     */
    @Override
    public void onClick(View v) {
        if (this.additionalButtonListener != null) {
            this.additionalButtonListener.onButtonClicked(v.getId(), this.page, ((Integer) v.getTag()).intValue());
        } else {
            Log.e(TAG, "IAdditionalButtonListener is not set");
        }
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPage() {
        return this.page;
    }

    /**
     * Builds the id-1000 button inside the cell; the adapter sizes it from the cell's current
     * width and height and picks its alignment rules.
     */
    private void addPrimaryButton(View targetView, int position) {
        if (targetView != null) {
            ImageView addButton = new ImageView(getContext());
            addButton.setImageDrawable(((ItemGridAdapter) getAdapter()).createAddButtonDrawable());
            // Fixed id that removeButtons and isInsideButtons look up with findViewById.
            addButton.setId(1000);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.width = ((ItemGridAdapter) getAdapter()).getAddButtonWidth(position, targetView.getWidth());
            params.height = ((ItemGridAdapter) getAdapter()).getAddButtonHeight(position, targetView.getHeight());
            // The button id is passed so the adapter can align the two buttons differently; the
            // vertical rule depends only on position.
            params.addRule(((ItemGridAdapter) getAdapter()).getButtonHorizontalRule(1000, position));
            params.addRule(((ItemGridAdapter) getAdapter()).getButtonVerticalRule(position));
            addButton.setLayoutParams(params);
            addButton.setOnClickListener(this);
            // The tag carries the cell position back to onClick.
            addButton.setTag(position);
            ((RelativeLayout) targetView).addView(addButton);
        }
    }

    /**
     * Same as addPrimaryButton, but with the remove drawable and id 1001; its size comes from the
     * same width and height methods.
     */
    private void addSecondaryButton(View targetView, int position) {
        if (targetView != null) {
            ImageView addButton = new ImageView(getContext());
            addButton.setImageDrawable(((ItemGridAdapter) getAdapter()).createRemoveButtonDrawable());
            addButton.setId(1001);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.width = ((ItemGridAdapter) getAdapter()).getAddButtonWidth(position, targetView.getWidth());
            params.height = ((ItemGridAdapter) getAdapter()).getAddButtonHeight(position, targetView.getHeight());
            params.addRule(((ItemGridAdapter) getAdapter()).getButtonHorizontalRule(1001, position));
            params.addRule(((ItemGridAdapter) getAdapter()).getButtonVerticalRule(position));
            addButton.setLayoutParams(params);
            addButton.setOnClickListener(this);
            addButton.setTag(position);
            ((RelativeLayout) targetView).addView(addButton);
        }
    }

    public void setAdditionalButtonListener(AdditionalButtonListener listener) {
        this.additionalButtonListener = listener;
    }

    /**
     * With -1, each visible child index i is given to the adapter as the position; a position at
     * or past getChildCount() adds nothing.
     */
    private void showPrimaryButtons(int position) {
        View child;
        if (position == -1) {
            for (int i = 0; i < getChildCount(); i++) {
                child = getChildAt(i);
                if (((ItemGridAdapter) getAdapter()).canAcceptItem(i)) {
                    addPrimaryButton(child, i);
                }
            }
        } else if (position < getChildCount()) {
            child = getChildAt(position);
            if (child != null && ((ItemGridAdapter) getAdapter()).canAcceptItem(position)) {
                addPrimaryButton(child, position);
            }
        }
    }

    /**
     * Mirrors showPrimaryButtons, but filters with canDragItem and adds id-1001 buttons.
     */
    private void showSecondaryButtons(int position) {
        View child;
        if (position == -1) {
            for (int i = 0; i < getChildCount(); i++) {
                child = getChildAt(i);
                if (((ItemGridAdapter) getAdapter()).canDragItem(i)) {
                    addSecondaryButton(child, i);
                }
            }
        } else if (position < getChildCount()) {
            child = getChildAt(position);
            if (child != null && ((ItemGridAdapter) getAdapter()).canDragItem(position)) {
                addSecondaryButton(child, position);
            }
        }
    }

    /**
     * Finds each button by id in every visible cell and detaches it, leaving only the cell's own
     * content.
     */
    private void removeButtons() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != null) {
                ImageView addButton = (ImageView) child.findViewById(1000);
                if (addButton != null) {
                    ((RelativeLayout) child).removeView(addButton);
                }
                ImageView removeButton = (ImageView) child.findViewById(1001);
                if (removeButton != null) {
                    ((RelativeLayout) child).removeView(removeButton);
                }
            }
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    /**
     * True when the raw screen point misses the shown buttons. Example: with editItemPosition 3, a
     * press on child 5's buttons still counts as outside, because only child 3 is checked.
     */
    private boolean isOutsideEditItem(int x, int y) {
        View child;
        if (this.editItemPosition == -1) {
            for (int i = 0; i < getChildCount(); i++) {
                child = getChildAt(i);
                if (child != null && isInsideButtons(x, y, child)) {
                    return false;
                }
            }
            return true;
        } else {
            // getChildAt returns null for an index past the children, and that case counts as
            // outside.
            child = getChildAt(this.editItemPosition);
            Log.i(TAG, "mEditItemPosition : " + this.editItemPosition);
            if (child == null || !isInsideButtons(x, y, child)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the press lies inside the first child of the touched cell, which is treated as the
     * cell's icon.
     */
    private boolean isTouchOnButton(MotionEvent ev) {
        int i = 0;
        View child = findTouchedChild(ev);
        if (child != null) {
            // The cell is cast to ViewGroup, so each cell must be a container whose first child is
            // the icon.
            View keyIcon = ((ViewGroup) child).getChildAt(0);
            if (keyIcon != null) {
                int[] location = new int[2];
                keyIcon.getLocationOnScreen(location);
                if (new Rect(location[0], location[1], location[0] + keyIcon.getWidth(), location[1] + keyIcon.getHeight()).contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    i = 1;
                }
                if (i != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first visible child whose on-screen rectangle holds the raw touch point, or
     * null.
     */
    private View findTouchedChild(MotionEvent ev) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != null) {
                int[] location = new int[2];
                child.getLocationOnScreen(location);
                // Rect.contains includes the left and top edges but not the right and bottom, so a
                // point on a border shared by two cells goes to the cell to the right or below.
                if (new Rect(location[0], location[1], location[0] + child.getWidth(), location[1] + child.getHeight()).contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Tests the point against each button's on-screen bounds; a hit on either returns true, and a
     * button that is absent counts as a miss.
     */
    private boolean isInsideButtons(int x, int y, View child) {
        boolean inside = false;
        if (child == null) {
            return false;
        }
        View addButton = child.findViewById(1000);
        View removeButton = child.findViewById(1001);
        boolean addNear = false;
        if (addButton != null) {
            int[] location = new int[2];
            addButton.getLocationOnScreen(location);
            if (new Rect(location[0], location[1], location[0] + addButton.getWidth(), location[1] + addButton.getHeight()).contains(x, y)) {
                addNear = true;
            } else {
                addNear = false;
            }
        }
        boolean removeNear = false;
        if (removeButton != null) {
            int[] location = new int[2];
            removeButton.getLocationOnScreen(location);
            if (new Rect(location[0], location[1], location[0] + removeButton.getWidth(), location[1] + removeButton.getHeight()).contains(x, y)) {
                removeNear = true;
            } else {
                removeNear = false;
            }
        }
        if (addNear || removeNear) {
            inside = true;
        }
        return inside;
    }
}
