/*
 * Shows one page of the app grid in a GridView backed by an AppGridAdapter and passes taps on to a
 * PageSelectListener. The page index, pick mode and ordering travel in the argument bundle that
 * newInstance builds and onCreate reads back, so the fragment should be created through
 * newInstance. The adapter and grid are created in onCreateView, and refresh depends on them.
 */
package com.dornero.uvs.carlink.ui.apps;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.dornero.uvs.carlink.R;

public class AppsPageFragment extends Fragment implements AppGridAdapter.ItemClickListener {

    private static final String TAG = AppsPageFragment.class.getSimpleName();

    private boolean pickMode = false;

    private int pageIndex;

    private GridView gridView = null;

    private AppGridAdapter adapter = null;

    private int itemsPerPage;

    private boolean newOrder;

    /**
     * Time of the last accepted click on the elapsedRealtime clock, used to drop rapid repeats.
     */
    private long lastClickTime;

    public interface PageSelectListener {
        void onAppSelected(int page, int item, Object content, boolean add);
    }

    private PageSelectListener pageListener;

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Clicks within 500 ms of the last accepted one are ignored, and only accepted clicks
        // reset the timer.
        if (SystemClock.elapsedRealtime()-lastClickTime < 500){
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        // Accepted clicks are dropped when no listener is set; add is always false from this grid.
        if (pageListener != null) {
            // adapter.getAppInfo adds the page offset to position.
            pageListener.onAppSelected(pageIndex, position, adapter.getAppInfo(position), false);
        }
    }

    /**
     * Factory method for this fragment class. Constructs a new fragment for the given page number.
     */
    public static AppsPageFragment newInstance(int pageNumber, boolean showUninstall,
            boolean newOrder) {
        AppsPageFragment fragment = new AppsPageFragment();
        Bundle args = new Bundle();
        // These keys must match the ones read in onCreate; the showUninstall flag is stored as the
        // pick mode.
        args.putInt("AppsPage", pageNumber);
        args.putBoolean("PickMode", showUninstall);
        args.putBoolean("newOrder", newOrder);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        itemsPerPage = context.getResources().getInteger(
                R.integer.config_count_allapps_items_per_page);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        pageIndex = args.getInt("AppsPage");
        pickMode = args.getBoolean("PickMode", false);
        newOrder = args.getBoolean("newOrder", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout containing a grid of all apps
        View rootView = inflater.inflate(R.layout.main_all_apps, container, false);

        adapter = new AppGridAdapter(getContext(), pageIndex, pickMode, newOrder);

        gridView = (GridView)rootView.findViewById(R.id.gridview_main_all_apps);
        gridView.setAdapter(adapter);
        adapter.setClickListener(this);

        return rootView;
    }

    /**
     * Reloads the adapter's list and redraws the grid. It works only after onCreateView has
     * created both.
     */
    public void refresh() {
        adapter.notifyDataSetInvalidated();
        gridView.invalidate();
    }

    public void setPageListener(PageSelectListener listener) {
        this.pageListener = listener;
    }
}
