/*
 * Supplies one page of a category's app grid for the all-apps tab, taking the page's slice of the
 * category list from pageNumber and itemsPerPage. Each cell shows an icon, an ellipsized label and
 * a plus button, and fixed apps are shown disabled. Icons load on AsyncTask workers and are
 * applied only if the cell still shows the same position. A tap on the plus button reports the
 * position and the app to the ItemSelectListener. notifyDataSetChanged reloads the category list
 * from FavoriteInfoManager before redrawing.
 */
package com.dornero.uvs.carlink.ui.addapps;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornero.uvs.carlink.CarlinkManager;
import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.launcher.AppInfo;
import com.dornero.uvs.carlink.launcher.MenuItem;
import com.dornero.uvs.carlink.util.DisabledTintDrawable;
import com.dornero.uvs.carlink.util.EllipsizeTextHelper;
import com.dornero.uvs.carlink.FavoriteInfoManager;

import java.util.List;

/**
 * Adapter class for the all apps pane in {@link AddFavoriteFragment}.
 * This adapter class supports apps to be paged.
 *
 */
public class AppGridAdapter extends BaseAdapter {

    private final static String TAG = AppGridAdapter.class.getSimpleName();

    private Context context = null;

    private FavoriteInfoManager dataManager = null;

    private List<MenuItem> appList = null;

    private ItemSelectListener listener = null;

    /**
     * Tint color handed to DisabledTintDrawable for every loaded icon.
     */
    private int tintColor = 0xbf000000;

    /**
     * Cells per page, read from config_count_allapps_items_per_page; together with pageNumber it
     * fixes where the slice starts, at pageNumber * itemsPerPage.
     */
    private int itemsPerPage;
    private List<AppInfo> pageItems = null;
    /**
     * Static, so every instance shares it; each constructor sets it from its category, and
     * notifyDataSetChanged uses it to reload pageItems.
     */
    private static int pageIndex;

    private int pageNumber;

    /** Inflater used to create each item view in this adapter. */
    private LayoutInflater inflater = null;
    private PackageManager packageManager = null;
    /**
     * Construct an {@link AppGridAdapter} with the given {@link Context} object provided, and
     * package information passed by listener.
     *
     * @param context The current {@link Context} object.
     * @param pageNumber The page number to display the grid items.
     * @param category The type of apps which will be shown in this pane.
     * @param listener An {@link ItemSelectListener} object to let this adapter notifies which
     *            app item is selected by user.
     */
    public AppGridAdapter(Context context, int pageNumber, int category,
                          ItemSelectListener listener) {
        this.context = context;
        packageManager = context.getPackageManager();
        dataManager = CarlinkManager.getInstance().getAppLoader();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        appList = dataManager.getFavorites();
        pageItems = dataManager.getCategoryApps(category);
        pageIndex = category;

        itemsPerPage = context.getResources().getInteger(
                R.integer.config_count_allapps_items_per_page);
        this.pageNumber = pageNumber;

        this.listener = listener;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        // Returns the cells left from this page's start, capped at itemsPerPage. For example, with
        // 20 apps and 8 per page, pages 0 and 1 show 8 and page 2 shows 20 - 16 = 4; with no list,
        // the count is 0.
        return pageItems == null ? 0 :
                pageItems.size() - itemsPerPage * pageNumber < itemsPerPage
                        ? pageItems.size() - itemsPerPage * pageNumber : itemsPerPage;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return getApp(position);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // Ids are not distinct: every item reports 0.
        return 0;
    }

    public AppInfo getApp(int position) {
        // The index into the whole category list is pageNumber * itemsPerPage + position; past the
        // end of the list, the result is null.
        if (pageItems != null && pageItems.size() > (pageNumber * itemsPerPage) + position) {
            return pageItems.get((pageNumber * itemsPerPage) + position);
        }
        return null;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder = null;

        // Only a new cell inflates its three child views and caches them in a ViewHolder; recycled
        // cells reuse the holder from their tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.grid_all_apps, parent, false);

            holder = new ViewHolder();
            holder.logo = (ImageView) convertView.findViewById(R.id.image_applogo);
            holder.label = (TextView) convertView.findViewById(R.id.textview_allapps);
            holder.plusIcon = (ImageView) convertView.findViewById(R.id.imgview_allapps_plus);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final ViewHolder capturedHolder = holder;

        // The listener is set again on each bind because the position it captures changes when a
        // cell is recycled. After reporting, both views are disabled so the cell looks taken.
        holder.plusIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onItemSelected(position, getApp(position));
                capturedHolder.logo.setEnabled(false);
                capturedHolder.plusIcon.setEnabled(false);
            }
        });

        final AppInfo appInfo = getApp(position);

        if (appInfo != null) {
            // load the icon from its resources
            new IconLoadTask(holder.logo, holder.plusIcon, position).execute();

            // Runs once, after the first layout pass, and removes itself right away. This way the
            // label width is measured from the laid-out parent: the parent width times the
            // allapp_gridview_width_to_tv_width fraction.
            holder.label.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {

                            // removeOnGlobalLayoutListener exists only from Jelly Bean on; older
                            // releases use the deprecated removeGlobalOnLayoutListener.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                capturedHolder.label.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                            } else {
                                capturedHolder.label.getViewTreeObserver()
                                        .removeGlobalOnLayoutListener(this);
                            }

                            int labelwidth = (int) (parent.getWidth() *
                                    context.getResources().getFraction(
                                            R.fraction.allapp_gridview_width_to_tv_width, 1, 1));
                            EllipsizeTextHelper.setEllipsizedText(capturedHolder.label,
                                    appInfo.getLabel(), labelwidth);
                        }
                    });

            // Fixed apps get disabled views. The else branch re-enables them because a recycled
            // cell may still be disabled from a fixed app or an earlier tap.
            if (appInfo.isFixed()) {
                Log.i(TAG, "duplicated packageName=" + appInfo.getPackageName());
                holder.logo.setEnabled(false);
                holder.plusIcon.setEnabled(false);
            } else {
                holder.logo.setEnabled(true);
                holder.plusIcon.setEnabled(true);
            }
        }
        return convertView;
    }

    /**
     * Wrapper class for the each item view and its data.
     */
    public class ViewHolder {
        public ImageView logo;
        public TextView label;
        public ImageView plusIcon;
    }

    /**
     * {@link AsyncTask} to load an icon image in background.
     *
     */
    private class IconLoadTask extends AsyncTask<Void, Void, Drawable> {

        private ImageView logoView = null;
        private ImageView plusView = null;
        private int position = 0;

        public IconLoadTask(ImageView logo, ImageView plus, int position) {
            logoView = logo;
            this.position = position;
            plusView = plus;
            // Tagging the logo with the position lets onPostExecute tell whether this cell has
            // since been rebound to another position.
            logoView.setTag(position);
        }

        @Override
        protected void onPostExecute(Drawable result) {
            super.onPostExecute(result);
            // A stale result is dropped when the cell now shows another position. The plus icon's
            // selector is set only once the icon for the current position has arrived.
            if ((Integer) logoView.getTag() == position) {
                logoView.setImageDrawable(result);
                plusView.setImageResource(R.drawable.btn_app_add_selector);
            }
        }

        @Override
        protected Drawable doInBackground(Void... params) {

            return loadIcon(params);
        }

        protected Drawable loadIcon(Void... params) {
            // Returns null for a position past the list or for an app without an icon;
            // onPostExecute then sets a null drawable.
            AppInfo app = getApp(position);
            if (null == app) {
                return null;
            }
            Drawable icon = app.getIcon();
            if (null == icon) {
                return null;
            }

            return new DisabledTintDrawable(icon, tintColor);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Reloads the category list first, so the following getCount and getView calls see the
        // current apps.
        pageItems = dataManager.getCategoryApps(pageIndex);
        super.notifyDataSetChanged();
    }
}
