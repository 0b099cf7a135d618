/*
 * Shows one page of recommended apps from a group as grid cells, each with an icon, a marquee
 * title, a two-line introduction and a status button. The constructor loads the group's items from
 * the app loader. getCount and getItem see only the slice that starts at page times itemsPerPage.
 * getView reuses cells through a ViewHolder, binds the item and splits its subtitle across two
 * text views, sized from the parent's width. Taps on the status button go to the
 * ItemSelectListener with the page-relative position and the item.
 */
package com.dornero.uvs.carlink.ui.addapps;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornero.uvs.carlink.CarlinkManager;
import com.dornero.uvs.carlink.FavoriteInfoManager;
import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.launcher.MenuItem;
import com.dornero.uvs.carlink.launcher.RecommendItem;
import com.dornero.uvs.carlink.util.EllipsizeTextHelper;

import java.util.List;

public class RecommendGridAdapter extends BaseAdapter {
    private static final String TAG = RecommendGridAdapter.class.getSimpleName();
    /**
     * Used in getView to read the fraction resource that scales the parent's width.
     */
    private Context context;
    /**
     * Zero-based page index: page 0 starts at items index 0, page 1 at itemsPerPage, and so on.
     */
    private int page;
    private int groupId;
    private int itemsPerPage;
    /**
     * Static, so it is shared by every adapter instance; getView recomputes it before each call to
     * setIntroText.
     */
    private static int textWidthLimit;
    private FavoriteInfoManager dataRepository = null;
    private List<MenuItem> appList = null;
    private ItemSelectListener listener = null;
    /**
     * Holds the whole group, not only this page; getCount and getItem apply the page offset.
     */
    private List<RecommendItem> items = null;
    private LayoutInflater inflater = null;
    private GridView gridView;

    /**
     * Caches a cell's child views so a recycled cell skips findViewById; it is stored as the
     * cell's tag.
     */
    private class ViewHolder {
        public ImageView logoView;
        public TextView titleView;
        public TextView introView1;
        public TextView introView2;
        public ImageView statusView;
    }

    public RecommendGridAdapter(Context context, int page, int groupId, ItemSelectListener listener) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        dataRepository = CarlinkManager.getInstance().getAppLoader();
        this.context = context;
        this.page = page;
        appList = dataRepository.getFavorites();
        items = dataRepository.getItemsForPage(groupId);
        this.groupId = groupId;
        // The page size comes from an integer resource, so it can differ by configuration.
        itemsPerPage = context.getResources().getInteger(R.integer.config_count_recommend_grid_items_per_page);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // Example with 10 items and 4 per page: page 0 gives 10 - 0 >= 4, so 4; page 2 gives 10 -
        // 8 = 2, which is less than 4, so 2.
        int objectCount = 0;
        if (items == null) {
            objectCount = 0;
        } else if ((items.size() - page * itemsPerPage) >= itemsPerPage) {
            objectCount = itemsPerPage;
        } else {
            objectCount = items.size() - (itemsPerPage * page);
        }
        return objectCount;
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the page offset plus position is past the end of items, e.g. position
        // 2 on page 2 of 10 items with 4 per page (index 10).
        Object object = null;
        if (items != null && (items.size() > (page * itemsPerPage) + position)) {
            object = items.get((page * itemsPerPage) + position);
        }
        return object;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public void notifyDataSetChanged() {
        // Reloads the group from the repository before notifying, so redrawn cells show the
        // current list and not the list held at construction.
        items = dataRepository.getItemsForPage(groupId);

        super.notifyDataSetChanged();

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        RecommendItem item;

        if (gridView == null) {
            gridView = (GridView) parent;
        }

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.grid_recommend_apps, parent, false);
            holder = new ViewHolder();
            holder.logoView = (ImageView) convertView.findViewById(R.id.imgview_recommend_logo);
            holder.titleView = (TextView) convertView.findViewById(R.id.title_recommend);
            holder.introView1 = (TextView) convertView.findViewById(R.id.app_introduction_recommend1);
            holder.introView2 = (TextView) convertView.findViewById(R.id.app_introduction_recommend2);
            holder.statusView = (ImageView) convertView.findViewById(R.id.recommendapp_imgview_status);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // getView expects a non-null item here, so position must be below getCount.
        item = (RecommendItem) getItem(position);

        if (item.isAppFixed()) {
            holder.statusView.setEnabled(false);
            holder.logoView.setEnabled(false);
        }

        holder.statusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // position is relative to this page, not to the whole group.
                listener.onItemSelected(position, item);
            }
        });

        bindItem(holder, item);

        // Derived from the parent's current width. Before layout that width is 0, so the limit is
        // 0 and setIntroText leaves both intro views unchanged.
        textWidthLimit = (int) (parent.getWidth() * context.getResources().getFraction(R.fraction.recommend_gridview_width_to_tv_width, 1, 1));
        setIntroText(holder, item.getSubtitle());

        // Both branches are needed because the cell may be recycled from a fixed item; without the
        // else branch a disabled state would carry over.
        if (item.isAppFixed()) {
            holder.statusView.setEnabled(false);
            holder.logoView.setEnabled(false);
        } else {
            holder.statusView.setEnabled(true);
            holder.logoView.setEnabled(true);
        }

        // A visible item gets the "down" selector; a hidden item gets the "add" selector.
        if (!item.isAppHidden()) {
                holder.statusView.setImageResource(R.drawable.btn_recom_down_selector);
        } else {
            holder.statusView.setImageResource(R.drawable.btn_recom_add_selector);
        }

        return convertView;
    }

    private void bindItem(final ViewHolder holder, final RecommendItem item) {
        holder.logoView.setImageResource(item.getIconRes());
        holder.titleView.setText(item.getTitle());
        // A TextView marquee only scrolls while the view is selected and single-line, so both are
        // set before the marquee is turned on.
        holder.titleView.setSelected(true);
        holder.titleView.setSingleLine(true);
        // The Handler uses the calling thread's looper, here the UI thread. The marquee starts
        // 2000 ms later, and a repeat limit of -1 makes it repeat forever.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                holder.titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                holder.titleView.setMarqueeRepeatLimit(-1);
            }
        }, 2000);
    }

    /**
     * Splits intro at the first character whose running width exceeds textWidthLimit. Example:
     * widths of 10 each with a limit of 35 give running totals 10, 20, 30, 40, so the split is at
     * index 3. The running total is a float, so fractions are kept.
     */
    private void setIntroText(ViewHolder holder, String intro) {
        int textLengthLimit = -1;
        if (textWidthLimit > 0) {
            int textLength = intro.length();
            TextView textView = holder.introView1;

            float[] lengthOfChars = new float[textLength];
            int numOfChars = textView.getPaint().getTextWidths(intro, 0, textLength, lengthOfChars);
            float widthOfChars = 0;

            // Stays -1 when the running total never exceeds the limit, i.e. the whole intro fits
            // on one line.
            int numOfCharsForLimit = -1;
            for (int i = 0; i < numOfChars; i++) {
                widthOfChars += lengthOfChars[i];
                if (widthOfChars > textWidthLimit) {
                    numOfCharsForLimit = i;
                    break;
                }
            }
            textLengthLimit = numOfCharsForLimit;
        }

        String firstLine = null;
        String nextLines = null;
        // A split index of 0 happens when the first character alone is wider than the limit. That
        // case, and -1, fall to the else branch, so the full intro goes on the first line.
        if (textLengthLimit > 0) {
            firstLine = intro.substring(0, textLengthLimit);
            nextLines = intro.substring(textLengthLimit);

            if (firstLine != null) {
                holder.introView1.setText(firstLine);
            }
            if (nextLines != null) {
                holder.introView2.setText(nextLines);
                // The second view gets its text and is then ellipsized to the same width limit, so
                // an overflow beyond two lines is trimmed.
                EllipsizeTextHelper.setEllipsizedText(holder.introView2, nextLines, textWidthLimit);
                holder.introView2.setGravity(Gravity.START | Gravity.TOP);
            }
        } else if (textWidthLimit > 0) {
            holder.introView1.setText(intro);
            // Clears the second line so a recycled cell does not keep the previous item's overflow
            // text.
            holder.introView2.setText("");
        }
    }
}
