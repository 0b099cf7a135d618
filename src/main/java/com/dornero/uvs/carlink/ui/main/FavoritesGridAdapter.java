/*
 * Supplies the cells of one favorites page to the grid and answers its questions about dragging,
 * dropping and edit buttons. The cell count is fixed at items per page, and each position reads
 * the shared favorites list at page times items per page plus position, giving null past the end
 * of the list. Sizes, colors and the folder limit are read once from resources in the constructor,
 * while button drawables are built anew on each request.
 */
package com.dornero.uvs.carlink.ui.main;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dornero.uvs.carlink.CarlinkManager;
import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.launcher.MenuItem;
import com.dornero.uvs.carlink.util.EllipsizeTextHelper;
import com.dornero.uvs.carlink.util.PressedTintDrawable;

import java.util.List;

public class FavoritesGridAdapter extends ItemGridAdapter {

    /**
     * Holds the icon and label views of one cell; getView fills a fresh one for each cell it
     * inflates.
     */
    public static class ViewHolder {
        public ImageView icon;
        public TextView label;
    }

    private Context context = null;
    private LayoutInflater inflater = null;
    private int page;
    private int itemsPerPage;

    /**
     * Upper bound on apps in one slot; canAcceptItem refuses drops once a slot reaches it.
     */
    private final int maxItemsInFolder;

    private int addButtonWidth ;
    private int addButtonHeight ;
    private int removeButtonWidth ;
    private int removeButtonHeight ;

    private int labelWidth ;

    /**
     * Only a default; the constructor replaces it with the resource value.
     */
    private int pressedColor = 0x99000000;

    /**
     * These four defaults are replaced by loadLabelShaderConfig during construction.
     */
    private float labelShaderStart = 0.9f;
    private float labelShaderEnd = 1.0f;
    private int labelShaderStartColor = 0xffffffff;
    private int labelShaderEndColor = 0x00000000;

    public FavoritesGridAdapter(Context context, int page) {
        super();

        this.context = context;
        this.page = page;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.itemsPerPage = context.getResources().getInteger(R.integer.config_count_favorite_items_per_page);
        this.pressedColor = context.getResources().getInteger(R.integer.colorfilter_pressed_effect);

        this.maxItemsInFolder = this.context.getResources().getInteger(R.integer.max_items_in_folder);

        this.addButtonWidth = (int)this.context.getResources().getDimension(R.dimen.favorite_gridview_addbutton_width);
        this.addButtonHeight = (int)this.context.getResources().getDimension(R.dimen.favorite_gridview_addbutton_height);
        this.removeButtonWidth = (int)this.context.getResources().getDimension(R.dimen.favorite_gridview_removebutton_width);
        this.removeButtonHeight = (int)this.context.getResources().getDimension(R.dimen.favorite_gridview_removebutton_height);

        this.labelWidth = (int)this.context.getResources().getDimension(R.dimen.favorite_gridview_label_width);

        loadLabelShaderConfig();
    }

    /**
     * Reads the shader positions as floats through TypedValue with references resolved, and the
     * colors as integers.
     */
    private void loadLabelShaderConfig() {
        TypedValue outValue = new TypedValue();
        this.context.getResources().getValue(R.dimen.label_shader_start_position, outValue, true);
        this.labelShaderStart = outValue.getFloat();
        this.context.getResources().getValue(R.dimen.label_shader_end_position, outValue, true);
        this.labelShaderEnd = outValue.getFloat();

        this.labelShaderStartColor = this.context.getResources().getInteger(R.integer.label_shader_start_color);
        this.labelShaderEndColor = this.context.getResources().getInteger(R.integer.label_shader_end_color);
    }

    /**
     * Always itemsPerPage, even when the favorites list is shorter; missing slots come back null
     * from getFavoriteInfo.
     */
    @Override
    public int getCount() {
        return itemsPerPage;
    }

    @Override
    public Object getItem(int position) {
        return getFavoriteInfo(position);
    }

    /**
     * Every item reports id 0.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * With 8 per page, page 1 position 2 reads index 10; it returns null when the list is null or
     * has 10 or fewer entries.
     */
    public MenuItem getFavoriteInfo(int position) {
        List<MenuItem> list = CarlinkManager.getInstance().getAppLoader().getFavorites();
        if (list == null || list.size() <= this.itemsPerPage*this.page + position) {
            return null;
        }

        return list.get(this.itemsPerPage*this.page + position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new cell is inflated on every call; convertView is not reused.
        View button = inflater.inflate(R.layout.grid_favorite, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.icon = (ImageView) button.findViewById(R.id.image_favorite_icon);
        holder.label = (TextView) button.findViewById(R.id.text_favorite_label);

        MenuItem info = getFavoriteInfo(position);
        // Past the end of the list the cell is returned as inflated, with no icon or label set.
        if (info == null) {
            return button;
        }

        Log.d("FavoritesGridAdapter","fav Info : "+ info.toString());
        Drawable icon = info.getIcon();
        if (icon != null) {
            // Icons on page 1, and at position 7 while the vendor manager is not connected, are
            // wrapped in PressedTintDrawable with the configured pressed color.
            if (this.page == 1 || (position == 7 && !CarlinkManager.getInstance().getVendorManager().isConnected())) {
                holder.icon.setImageDrawable(new PressedTintDrawable(this.context, icon, this.pressedColor));
            } else {
                holder.icon.setImageDrawable(icon);
            }
        } else {
            // Items with no icon show a fixed drawable resource instead.
            holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.battery_20));
        }
        // The label is shortened with an ellipsis to fit the configured label width.
        EllipsizeTextHelper.setEllipsizedText(holder.label, info.getLabel(), this.labelWidth);

        return button;
    }

    /**
     * Accepts a drop only on a non-empty slot among positions 0 to 3 of the first page that holds
     * fewer than maxItemsInFolder apps; with a limit of 9, a slot holding 9 apps refuses.
     */
    @Override
    public boolean canAcceptItem(int position) {
        MenuItem info = getFavoriteInfo(position);

        if (info.isEmpty()) {
            // An unset slot does not accept any drop.
            return false;
        }

        if (info.getAppCount() >= this.maxItemsInFolder) {
            // Unavailable to add more items in folder
            return false;
        }

        if (this.page == 0 && position < 4) {
            // The first four slots of the first page accept drops.
            return true;
        }

        if (this.page == 1 && info.isEmpty()) {
            return true;
        }

        return false;
    }

    /**
     * Dragging is allowed on the first four slots of page 0 or any slot of page 1, and only when
     * the slot holds at least one app.
     */
    @Override
    public boolean canDragItem(int position) {
        MenuItem info = getFavoriteInfo(position);

        if (this.page == 0 && position < 4) {
            // Only slots holding items can be dragged.
            if (info.getAppCount() > 0) {
                return true;
            } else {
                return false;
            }
        }

        if (this.page == 1) {
            // Only slots holding items can be dragged.
            if (info.getAppCount() > 0) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * Fixed size from resources; the position and cell size are not used.
     */
    @Override
    public int getAddButtonWidth(int position, int cellWidth) {
        return this.addButtonWidth;
    }

    @Override
    public int getAddButtonHeight(int position, int cellHeight) {
        return this.addButtonHeight;
    }

    /**
     * Edit buttons are always pinned to the top of the cell.
     */
    @Override
    public int getButtonVerticalRule(int position) {
        getFavoriteInfo(position);
        return RelativeLayout.ALIGN_PARENT_TOP;
    }

    @Override
    public StateListDrawable createAddButtonDrawable() {
        StateListDrawable selectableButton = new StateListDrawable();
        Drawable idle = ContextCompat.getDrawable(this.context, R.drawable.btn_add);
        Drawable pressed = ContextCompat.getDrawable(this.context, R.drawable.btn_add_press);

        // The pressed entry comes first because StateListDrawable uses the first matching state;
        // the second entry covers the not-pressed state.
        selectableButton.addState(new int[] { android.R.attr.state_pressed }, pressed);
        selectableButton.addState(new int[] { -android.R.attr.state_pressed }, idle);

        return selectableButton;
    }

    /**
     * Same two-state pattern as the add button, with the delete images.
     */
    @Override
    public StateListDrawable createRemoveButtonDrawable() {
        StateListDrawable selectableButton = new StateListDrawable();
        Drawable idle = ContextCompat.getDrawable(this.context, R.drawable.btn_del);
        Drawable pressed = ContextCompat.getDrawable(this.context, R.drawable.btn_del_press);

        selectableButton.addState(new int[] { android.R.attr.state_pressed }, pressed);
        selectableButton.addState(new int[] { -android.R.attr.state_pressed }, idle);

        return selectableButton;
    }

    /**
     * Button id 1000 (Add) aligns right; any other id, the remove button, aligns left.
     */
    @Override
    public int getButtonHorizontalRule(int buttonId, int position) {
        if (buttonId == 1000) {
            // Add button
            return RelativeLayout.ALIGN_PARENT_RIGHT;
        } else {
            // Remove button
            return RelativeLayout.ALIGN_PARENT_LEFT;
        }
    }
}
