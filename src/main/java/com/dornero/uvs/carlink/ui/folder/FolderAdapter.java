/*
 * Supplies the grid cells for one favorite folder: the apps of the folder at a given index in
 * FavoriteInfoManager's favorites list, plus, outside edit mode, a trailing add cell. The
 * constructor and notifyDataSetChanged() both reload that app list from getFavorites(), so a
 * refresh has to go through notifyDataSetChanged() to see changes. getView() inflates a new cell
 * on every call, wraps each icon in a PressedTintDrawable with the pressed color filter, and waits
 * for the label's first layout before ellipsizing it. The remaining overrides answer
 * ItemGridAdapter's questions about dragging, dropping, and the size, drawables and alignment of
 * the overlay buttons.
 */
package com.dornero.uvs.carlink.ui.folder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dornero.uvs.carlink.CarlinkManager;
import com.dornero.uvs.carlink.FavoriteInfoManager;
import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.launcher.AppInfo;
import com.dornero.uvs.carlink.launcher.MenuItem;
import com.dornero.uvs.carlink.ui.main.ItemGridAdapter;
import com.dornero.uvs.carlink.util.EllipsizeTextHelper;
import com.dornero.uvs.carlink.util.PressedTintDrawable;
import com.dornero.uvs.carlink.view.AutoResizeTextView;

import java.util.ArrayList;
import java.util.List;

public class FolderAdapter extends ItemGridAdapter {
	private static final String TAG = FolderAdapter.class.getSimpleName();

	private FavoriteInfoManager appManager = null;
	private List<MenuItem> folders = null;
	/**
	 * Stays an empty list when favorites is null or has no entry at index, so getCount() then
	 * returns 1 outside edit mode and 0 in it.
	 */
	private List<AppInfo> items = new ArrayList<>();
	private Context context = null;
	private LayoutInflater inflater = null;
	private boolean editMode;
	private int index;
	/**
	 * Defaults that loadLabelStyle() replaces from resources during construction.
	 */
	private float startPosition = 0.9F;
	private float endPosition = 1.0F;
	private int startColor = Color.WHITE;
	private int endColor = Color.TRANSPARENT;
	/**
	 * Pressed tint for icons; the constructor replaces this default with
	 * colorfilter_pressed_effect before any cell is built.
	 */
	private int colorFilter = 0x99000000;


	public FolderAdapter(Context context, int index, boolean editMode) {
		this.context = context;
		this.index = index;
		this.editMode = editMode;
		
		this.inflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		this.appManager = CarlinkManager.getInstance().getAppLoader();
		this.folders = this.appManager.getFavorites();
		
		// index is the folder's position in the favorites list; when it is out of range, items
		// keeps its previous list.
		if ((this.folders != null) && (this.folders.size() > this.index))
			this.items = this.folders.get(this.index).getApps();

		this.colorFilter = context.getResources().getInteger(R.integer.colorfilter_pressed_effect);

		loadLabelStyle();
	}
	
	/**
	 * The shader positions are stored as dimen resources, so they are read as raw floats through
	 * one reused TypedValue rather than as sizes.
	 */
	private void loadLabelStyle() {
		TypedValue output = new TypedValue();
		context.getResources().getValue(R.dimen.label_shader_start_position, output, true);
		startPosition = output.getFloat();
		context.getResources().getValue(R.dimen.label_shader_end_position, output, true);
		endPosition = output.getFloat();
		startColor = context.getResources().getInteger(R.integer.label_shader_start_color);
		endColor = context.getResources().getInteger(R.integer.label_shader_end_color);
	}
		
	@Override
	public int getCount() {
		// Outside edit mode an extra cell holds the add button
		int nCount = (this.editMode) ? this.items.size() : this.items.size() + 1;
		// Caps the cell count, so the add cell can be cut off: for instance, with a cap of 9 and a
		// folder of 9 apps, 10 cells shrink to 9 and the add cell at index 9 is never shown.
		if (nCount > context.getResources().getInteger(R.integer.max_items_in_folder))
			nCount = context.getResources().getInteger(R.integer.max_items_in_folder);

		return nCount;
	}
	
	/**
	 * Returns null for any index outside items, including the add cell at items.size().
	 */
	public AppInfo getFolderItem(int nIndex) {
		AppInfo appInfo = null;
		if ((this.items != null) && (nIndex >= 0) && (nIndex < this.items.size()))
			appInfo = this.items.get(nIndex);

		return appInfo;
	}
	
	@Override
	public Object getItem(int nIndex) {
		return getFolderItem(nIndex);
	}

	@Override
	public long getItemId(int nIndex) {
		// Every cell reports id 0; callers work from positions instead.
		return 0L;
	}
	
	@Override
	public View getView(int nIndex, View convertView, ViewGroup parent) {
		// convertView is not reused, so each call builds a new cell and a new holder.
		View v = this.inflater.inflate(R.layout.grid_folderitem, parent, false);
		
		FolderItemHolder holder = new FolderItemHolder();
		holder.icon = ((ImageView) v.findViewById(R.id.image_folder_item));
		holder.label = ((TextView) v.findViewById(R.id.text_folder_item));

		v.setTag(holder);
		
		holder.icon.setImageDrawable(null);
		holder.label.setText("");

		// The add cell sits at items.size() and is only requested when getCount() included it.
		if (nIndex == this.items.size()) {
			Drawable iconHover = new PressedTintDrawable(ContextCompat.getDrawable(context, R.drawable.btn_folder_add), colorFilter);
			holder.icon.setImageDrawable(iconHover);
			holder.label.setText("");
		} else {
			final AppInfo info = getFolderItem(nIndex);
			// Label width is the parent grid's current width times a fraction: a 600 px grid with
			// a fraction of 0.8 gives 480 px.
			int labelWidth = (int)(parent.getWidth() * context.getResources().getFraction(R.fraction.folder_gridview_label_width_to_gridview_width, 1, 1));
			if (holder.label instanceof AutoResizeTextView) {
				((AutoResizeTextView)holder.label).setTextSize(labelWidth);
			}

			// The listener removes itself on first use, so the ellipsized text is set once, after
			// the label has been laid out, using the width captured above.
			holder.label.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// removeOnGlobalLayoutListener exists from API 16; older releases only have
					// removeGlobalOnLayoutListener.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
						holder.label.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						holder.label.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
					EllipsizeTextHelper.setEllipsizedText(holder.label, info.getLabel(), labelWidth);
				}
			});

			Drawable iconHover = new PressedTintDrawable(info.getIcon(), colorFilter);
			holder.icon.setImageDrawable(iconHover);
		}
		
		return v;
	}

	@Override
	public boolean canAcceptItem(int nItemID) {
		// A folder never accepts a dropped item.
		return false;
	}

	@Override
	public boolean canDragItem(int nIndex) {
		// Only real app cells can be dragged; the add cell and out-of-range indexes yield null and
		// so false.
		final AppInfo appInfo = getFolderItem(nIndex);

		if (appInfo != null)
			return true;
		else {
			return false;
		}
	}

	@Override
	public int getAddButtonWidth(int nPosition, int nWidth) {
		// Scales the column width by a resource fraction; the position is ignored.
		return (int) (nWidth * context.getResources().getFraction(R.fraction.folder_gridview_additionalbutton_width_to_column_width, 1, 1));
	}

	@Override
	public int getAddButtonHeight(int nPosition, int nLogicalHeight) {
		return (int) (nLogicalHeight * context.getResources().getFraction(R.fraction.folder_gridview_additionalbutton_height_to_icon_height, 1, 1));
	}

	@Override
	public StateListDrawable createAddButtonDrawable() {
		StateListDrawable stateListDrawable = new StateListDrawable();

		Drawable normal = ContextCompat.getDrawable(context, R.drawable.btn_app_add);
		Drawable pressed = ContextCompat.getDrawable(context, R.drawable.btn_app_add_press);

		// StateListDrawable uses the first state set that matches, so the pressed entry comes
		// first; the negated attribute matches when the view is not pressed.
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, pressed);
		stateListDrawable.addState(new int[] { -android.R.attr.state_pressed }, normal);

		return stateListDrawable;
	}

	@Override
	public StateListDrawable createRemoveButtonDrawable() {
		StateListDrawable stateListDrawable = new StateListDrawable();

		Drawable normal = ContextCompat.getDrawable(context, R.drawable.btn_app_del);
		Drawable pressed = ContextCompat.getDrawable(context, R.drawable.btn_app_del_press);

		stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, pressed);
		stateListDrawable.addState(new int[] { -android.R.attr.state_pressed }, normal);

		return stateListDrawable;
	}

	@Override
	public int getButtonHorizontalRule(int id, int nIndex) {
		// Id 1000 is the add button in FolderFragment.onButtonClicked(); it goes to the right
		// edge, and every other button, such as 1001 (remove), goes to the left.
		if (id == 1000)
			return RelativeLayout.ALIGN_PARENT_RIGHT;
		else {
			return RelativeLayout.ALIGN_PARENT_LEFT;
		}
	}

	@Override
	public int getButtonVerticalRule(int nIndex) {
		return RelativeLayout.ALIGN_PARENT_TOP;
	}

	/**
	 * Counts apps only; FolderFragment compares a position with this to recognize the add cell.
	 */
	public int getItemCount() {
		return this.items.size();
	}

	public class FolderItemHolder {
		public ImageView icon;
		public TextView label;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// The list is reloaded before super so the grid's redraw already sees the new apps.
		this.folders = this.appManager.getFavorites();
		if ((this.folders != null) && (this.folders.size() > this.index))
			this.items = this.folders.get(this.index).getApps();
		
		super.notifyDataSetChanged();
	}
	
	/**
	 * Only stores the flag; getCount() reflects it once the adapter is next notified, as
	 * onEditModeStop() does.
	 */
	public void setEditMode(boolean nMode) {
		this.editMode = nMode;
	}


}
