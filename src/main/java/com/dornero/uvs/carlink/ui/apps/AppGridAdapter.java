/*
 * Supplies one page of the app grid: the adapter picks the sorted or installed app list from the
 * app loader, maps page-relative positions into that list, and builds each cell with an icon, an
 * ellipsized label and, in pick mode, a plus icon. Icons are wrapped in tint drawables on a
 * background task, and a position tag on the icon view keeps a late task from drawing into a
 * recycled cell. Labels are ellipsized once the cell has been laid out, using a width derived from
 * the grid's own width. Taps go to the listener set through setClickListener, which must be set
 * before any cell is tapped.
 */
package com.dornero.uvs.carlink.ui.apps;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornero.uvs.carlink.CarlinkManager;
import com.dornero.uvs.carlink.FavoriteInfoManager;
import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.launcher.AppInfo;
import com.dornero.uvs.carlink.util.DisabledTintDrawable;
import com.dornero.uvs.carlink.util.EllipsizeTextHelper;
import com.dornero.uvs.carlink.util.PressedTintDrawable;

import java.util.List;

public class AppGridAdapter extends BaseAdapter {

    @SuppressWarnings("unused")
    private static final String TAG = AppGridAdapter.class.getSimpleName();

    private Context context;
    private int pageIndex;
    private boolean newOrder;

    @Override
    public Object getItem(int position) {
        return getAppInfo(position);
    }

    /**
     * Receives taps on a cell; in pick mode only the plus icon reports them, otherwise only the
     * app icon, and the id passed is always 0.
     */
    public interface ItemClickListener {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    ItemClickListener clickListener = null;

    public void setClickListener( ItemClickListener listener) {
        clickListener = listener;
    }

    private FavoriteInfoManager repository = null;

    private List<AppInfo> items = null;

    private LayoutInflater inflater = null;

    /**
     * The constructor replaces this default with a resource value; pickColor keeps its default and
     * tints icons in pick mode.
     */
    private int pressedColor = 0x99000000;
    private int pickColor =  0xcc000000;

    /**
     * Read from resources; together with pageIndex it fixes which slice of items this adapter
     * shows.
     */
    private int itemsPerPage;

    private boolean pickMode;

    private float labelShaderStart;

    private float labelShaderEnd;

    private PackageManager packageManager;

    public AppGridAdapter(Context context, int pageIndex, boolean pickMode, boolean newOrder) {
        this.context = context;
        this.pageIndex = pageIndex;
        this.newOrder = newOrder;
        itemsPerPage = context.getResources().getInteger(
                R.integer.config_count_allapps_items_per_page);
        this.pickMode = pickMode;
        inflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        repository = CarlinkManager.getInstance().getAppLoader();
        packageManager = context.getPackageManager();

        // Sorted order applies only outside pick mode, and pick mode lists installed apps. The
        // same choice is repeated whenever the data is refreshed.
        if (newOrder && !pickMode) {
            items = repository.getSortedApps();
        } else {
            items = repository.getInstalledApps();
        }
        pressedColor = context.getResources().getInteger(R.integer.colorfilter_pressed_effect);
        readLabelShaderPositions();
    }

    /**
     * Reads both label shader positions as raw float dimension values, resolving references, and
     * keeps them in labelShaderStart and labelShaderEnd.
     */
    private void readLabelShaderPositions() {
        // find positions of the labelShader colors
        TypedValue typedValue = new TypedValue();
        context.getResources().getValue(
                R.dimen.label_shader_start_position, typedValue, true);
        labelShaderStart = typedValue.getFloat();
        context.getResources().getValue(
                R.dimen.label_shader_end_position, typedValue, true);
        labelShaderEnd = typedValue.getFloat();
    }

    @Override
    public int getCount() {
        // Counts the items left after the earlier pages, capped at one full page. With 20 per page
        // and 45 apps, pages 0 and 1 return 20 and page 2 returns 45 - 40 = 5.
        int total = items.size() - pageIndex*itemsPerPage < itemsPerPage ?
                items.size() - itemsPerPage*pageIndex : itemsPerPage;

        return total;
    }

    /**
     * Adds itemsPerPage * pageIndex to turn a page position into a list index. Returns null when
     * the list is missing or the index is past its end, so callers must check for null.
     */
    public AppInfo getAppInfo(int position) {
        if(items != null &&
                items.size() > itemsPerPage * pageIndex + position) {
            return items.get(itemsPerPage * pageIndex + position);
        }
        return null;
    }

    public class ViewHolder {
        public ImageView icon;
        public TextView label;
        public ImageView plusIcon;
    }

    public View getView(final int position, View convertView,
                        final ViewGroup parent) {
        // A recycled cell is reused when one is given, and the ViewHolder in its tag avoids
        // repeating the findViewById lookups.
        View rowView = convertView;
        final ViewHolder holder;

        if(rowView == null) {
            rowView = inflater.inflate(R.layout.main_apps_gridview_composition, parent, false);

            holder = new ViewHolder();
            holder.icon = (ImageView)rowView.findViewById(R.id.image_apps_icon);
            holder.label = (TextView)rowView.findViewById(R.id.textview_apps_label);
            holder.plusIcon = (ImageView)rowView.findViewById(R.id.plus_icon);
            rowView.setTag(holder);

        }
        else {
            holder = (ViewHolder)rowView.getTag();
        }
        final View finalRow = rowView;
        final AppInfo appInfo = getAppInfo(position);

        // Fixed apps are shown disabled in pick mode. The enabled state is set in both branches
        // because a recycled cell may still carry the other state.
        if (pickMode) {
            if (appInfo.isFixed()) {
                holder.icon.setEnabled(false);
                holder.plusIcon.setEnabled(false);
            } else {
                holder.icon.setEnabled(true);
                holder.plusIcon.setEnabled(true);
            }
            // In pick mode only the plus icon is tappable; IconLoadTask makes it visible once the
            // icon has loaded.
            holder.plusIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onItemClick((AdapterView<?>)parent, finalRow, position, 0);
                }
            });
        } else {
            // Outside pick mode the plus icon is hidden and taps on the app icon itself are
            // reported.
            holder.plusIcon.setVisibility(View.GONE);
            holder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onItemClick((AdapterView<?>)parent, finalRow, position, 0);
                }
            });
        }

        /*
         * Consume long clicks on the icon.
         */
        holder.icon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });

        if(appInfo != null) {
            // The icon loads off the UI thread. The task tags the icon view with this position, so
            // only the latest task bound to a recycled view sets its drawable.
            new IconLoadTask(holder.icon, holder.plusIcon, pickMode, position).execute();
            // The label width depends on the grid's width, which is known only after layout, so
            // ellipsizing waits for the first global layout pass.
            holder.label.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // The listener removes itself on its first call, so the label is ellipsized
                    // once per bind; the removal method was renamed in API 16.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        holder.label.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    else {
                        holder.label.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    // The label gets the grid width times the configured fraction; for example, a
                    // 1000 px grid with a fraction of 0.2 leaves 200 px for the label.
                    int width = (int) (parent.getWidth() *
                            context.getResources().getFraction(
                                    R.fraction.apps_gridview_label_width_to_gridview_width, 1, 1));
                    EllipsizeTextHelper.setEllipsizedText(
                            holder.label, appInfo.getLabel(), width);
                }
            });
        }
        return rowView;
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so items are identified by position.
        return 0;
    }

    /**
     * Builds the tinted icon for one cell in the background, then applies it on the UI thread if
     * the cell still shows the same position.
     */
    private class IconLoadTask extends AsyncTask<Void, Void, Drawable> {
        private ImageView iconView;
        private ImageView plusIcon;
        private boolean pickMode;
        private int position;

        public IconLoadTask(ImageView iconView , ImageView plusIcon, boolean pickMode, int position) {
            this.iconView = iconView;
            this.position = position;
            this.plusIcon = plusIcon;
            this.pickMode = pickMode;
            iconView.setTag(position);
        }

        @Override
        protected void onPostExecute(Drawable icon) {
            super.onPostExecute(icon);

            // Each newer task re-tags a recycled icon view, so a stale result whose position no
            // longer matches is dropped.
            if((int)(iconView.getTag()) == position) {
                iconView.setImageDrawable(icon);
                if (pickMode) {
                    plusIcon.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected Drawable doInBackground(Void... params) {

            AppInfo info = getAppInfo(position);
            // A position past the list yields null, which clears the icon in onPostExecute if the
            // tag still matches.
            if (info == null) {
                return null;
            }
            if (pickMode) {
                return new DisabledTintDrawable(info.getIcon(), pickColor);

            } else {
                return new PressedTintDrawable(info.getIcon(), pressedColor);
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // The list is reloaded before observers are notified, so cells rebound during the
        // notification read the refreshed list.
        if (newOrder && !pickMode) {
            items = repository.getSortedApps();
        } else {
            items = repository.getInstalledApps();
        }
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
        // Here the list is reloaded after observers have been told the data is invalid.
        if (newOrder && !pickMode) {
            items = repository.getSortedApps();
        } else {
            items = repository.getInstalledApps();
        }
    }
}
