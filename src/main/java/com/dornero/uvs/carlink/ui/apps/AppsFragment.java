/*
 * Shows the installed apps as a full-screen dialog of swipeable pages, each page an
 * AppsPageFragment created and cached by the inner AppsPagerAdapter. The adapter sets the page
 * count from the FavoriteInfoManager app list and itemsPerPage. The fragment listens to that
 * manager from onCreateView to onDestroyView and refreshes the pages on each change. The type
 * passed to newInstance picks the mode. In pick mode (PICKMODE or RECOMMEND) a tapped app is
 * stored at the given slot and the dialog removes itself. Otherwise the app is launched through
 * CarlinkManager. APPSHOME also shows a search button.
 */
package com.dornero.uvs.carlink.ui.apps;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dornero.uvs.carlink.CarlinkManager;
import com.dornero.uvs.carlink.FavoriteInfoManager;
import com.dornero.uvs.carlink.MainActivity;
import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.launcher.AppInfo;
import com.dornero.uvs.carlink.ui.RtlFragmentPagerAdapter;
import com.dornero.uvs.carlink.util.AnalyticsTracker;
import com.dornero.uvs.carlink.util.LogUtils;
import com.dornero.uvs.carlink.util.SystemUiHelper;
import com.dornero.uvs.carlink.view.ViewPagerEx;
import com.dornero.uvs.carlink.view.pageindicator.CirclePageIndicator;

import java.util.HashMap;
import java.util.Map;

public class AppsFragment extends DialogFragment implements MainActivity.ScreenFragment, FavoriteInfoManager.Listener, AppsPageFragment.PageSelectListener {

    private static final String TAG = AppsFragment.class.getSimpleName();
    private ViewPagerEx viewPager = null;
    private AppsPagerAdapter pagerAdapter = null;
    private CirclePageIndicator pageIndicator = null;
    private int itemsPerPage;
    private FavoriteInfoManager appManager;
    /**
     * Slot index read from the arguments, -1 when absent. Pick mode writes the chosen app at this
     * slot, and a launch passes it along with the app.
     */
    private int position;
    private AppsType appType = AppsType.NORMAL;
    private boolean isPickMode;
    private Button backButton = null;
    private boolean isAppsHome = false;
    private SearchFragment dialogFragment = null;

    public boolean isAppsHome() {
        return isAppsHome;
    }

    // Used to ensure no duplicate launch
    private long lastClickTime;

    /**
     * Arguments written here are read back in onCreate under the same keys "position" and
     * "apptype".
     */
    public static AppsFragment newInstance(int position, AppsType appType) {

        AppsFragment pagerFragment = new AppsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putSerializable("apptype", appType);
        pagerFragment.setArguments(bundle);

        return pagerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Resources res = getResources();
        // Page size that countPages divides the app count by.
        itemsPerPage = res.getInteger(R.integer.config_count_allapps_items_per_page);

        appManager = CarlinkManager.getInstance().getAppLoader();

        Bundle bundle = getArguments();
        position = bundle.getInt("position", -1);
        appType = (AppsType)bundle.getSerializable("apptype");

        // RECOMMEND behaves exactly like PICKMODE here. The tracked screen name becomes
        // "apps-pick-true" or "apps-pick-false".
        isPickMode = (appType == AppsType.PICKMODE) || (appType == AppsType.RECOMMEND);
        isAppsHome = (appType == AppsType.APPSHOME);

        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        String pageName = String.format("%s-pick-%s", "apps", isPickMode);
        tracker.trackScreen(pageName);
    }

    public enum AppsType {
        RECOMMEND,
        NORMAL,
        APPSHOME,
        PICKMODE
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // requestFeature has to run before the dialog's content is set, so the window is set up
        // here, before the view is returned.
        Window window = getDialog().getWindow();

        // Back is handled in onKeyPressed. setCancelable(false) keeps the dialog from closing by
        // itself on back or outside touches.
        getDialog().setOnKeyListener((i,j,k) -> onKeyPressed(i,j,k));
        setCancelable(false);
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // Passing the same value and mask turns all four flags on. onResume clears
        // FLAG_NOT_FOCUSABLE again through applyWindowFlags.
        window.setFlags((WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH), (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH));

        window.setWindowAnimations(com.dornero.uvs.carlink.R.style.FolderFragmentAnimations);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


        View view = inflater.inflate(R.layout.apps_main,container, false);
        viewPager = view.findViewById(R.id.viewpager_apps);

        View btnLeft = view.findViewById(R.id.apps_btn_left);
        btnLeft.setOnClickListener(v -> onLeftClick(v));
        View btnRight = view.findViewById(R.id.apps_btn_right);
        btnRight.setOnClickListener(v -> onRightClick(v));

        // Uses the child fragment manager, so the page fragments belong to this dialog and not to
        // the activity.
        pagerAdapter = new AppsPagerAdapter(getChildFragmentManager());

        viewPager.setAdapter(pagerAdapter);

        pageIndicator = view.findViewById(R.id.pageindicator_apps);
        pageIndicator.setViewPager(viewPager);

        // Paired with the removeListener call in onDestroyView(). onChanged then refreshes the pages whenever
        // the app data changes.
        appManager.addListener(this, null);

        backButton = view.findViewById(R.id.btn_back);
        backButton.setOnClickListener(v -> onBackClick(v));

        // The search button stays hidden unless the type is APPSHOME.
        if (isAppsHome) {
            Button searchBtn = view.findViewById(R.id.btn_search);
            searchBtn.setVisibility(View.VISIBLE);
            searchBtn.setOnClickListener(v -> onSearchClick(v));
        }

        return view;
    }

    private boolean onKeyPressed(DialogInterface dialog, int keyCode, KeyEvent event) {

        // Consumes only the back key. Returning false leaves every other key to default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            dismiss();

            // Only outside pick mode does dismissal also switch MainActivity back to its main
            // fragment.
            if (isPickMode == false) {
                MainActivity parent = (MainActivity) getContext();
                if (parent != null)
                    parent.showMainFragment(100);
            }

            return true;
        }

        return false;
    }

    private void onLeftClick(View v) {
        viewPager.pageLeft();
    }

    private void onRightClick(View v) {
        viewPager.pageRight();
    }

    private void onBackClick(View backView) {

        dismiss();
        if (isPickMode == false) {
            MainActivity parent = (MainActivity) getContext();
            if (parent != null) {
                parent.showMainFragment(101);
            }
        }
    }

    private void onSearchClick(View view) {

        // The transaction is committed by show() below. The tag lets the child manager find the
        // search dialog.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        // At most one search fragment is referenced at a time, and any earlier one goes through
        // dismiss() before it is replaced.
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }

        dialogFragment = SearchFragment.newInstance();
        dialogFragment.show(ft, "AppsDialogFragment");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Hands system UI visibility changes to onUiVisibilityChanged, so full-screen mode can be
        // restored.
        getDialog().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> onUiVisibilityChanged(visibility));
    }

    private void onUiVisibilityChanged(int visibility) {

        // Reapplies the window setup only when the immersive flags are no longer set.
        if (SystemUiHelper.hasImmersiveFlags(visibility) == false) {
            LogUtils.logVerbose(TAG, "onSystemUiVisibilityChange : show (visibility flag : 0x%X)", visibility);
            applyWindowFlags();
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        applyWindowFlags();
        // Any search dialog still open is closed when this screen returns to the foreground.
        dismissSearchDialog();
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        dismissSearchDialog();
        // Pairs with addListener in onCreateView, so no change notice reaches a fragment without
        // views.
        appManager.removeListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAppSelected(int pageNumber, int positionInPage, Object data, boolean isLongClick) {

        // Debounce. A tap less than 500 ms after the last accepted one is ignored, so taps at 1000
        // ms and 1300 ms keep only the first. Long clicks also pass this gate and reset the timer,
        // then do nothing more.
        if (SystemClock.elapsedRealtime() - lastClickTime < 500)
            return;
        lastClickTime = SystemClock.elapsedRealtime();

        if (isLongClick == false) {
            AppInfo appInfo = (AppInfo) data;
            if (appInfo != null) {

                if (isPickMode) {
                    // Stores the app at the slot, then removes this fragment.
                    // commitAllowingStateLoss lets the removal go through even after state has
                    // been saved.
                    appManager.setItemAt(position, appInfo);

                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.remove(this);
                    ft.commitAllowingStateLoss();
                }
                else {

                    // Launches the app through CarlinkManager with the slot index and records a
                    // "Run" event under the package name.
                    CarlinkManager.getInstance().onHotkeyPressed(appInfo, position);

                    AnalyticsTracker.getInstance().sendEvent("Run", "6", appInfo.getPackageName());
                }
            } else {
                Log.e(TAG, "FavoriteInfo is null...");
            }
        }
    }

    /**
     * Uses dismissAllowingStateLoss because it runs from onResume and onDestroyView, where a
     * normal dismiss would fail once state is saved. Clearing the field stops a second dismiss.
     */
    public void dismissSearchDialog() {
        if (dialogFragment != null) {
            dialogFragment.dismissAllowingStateLoss();
            dialogFragment = null;
        }
    }

    public void goToFirstPage() {

        if (viewPager != null) {
            viewPager.setCurrentItem(0,false);
        }
    }

    /**
     * Clears FLAG_NOT_FOCUSABLE, set in onCreateView, so the dialog can take key input such as
     * back. It also forces an opaque black background and the immersive UI flags.
     */
    private void applyWindowFlags() {

        // Does nothing while getDialog() yields no dialog.
        if (getDialog() != null) {

            Window window = getDialog().getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(0xFF000000));
            SystemUiHelper.applyUiFlags(window.getDecorView());
        }
    }

    /**
     * The null checks let this run before onCreateView has built the pager and indicator.
     */
    public void refreshViews( ) {


        if (pagerAdapter != null)
            pagerAdapter.notifyDataSetChanged();

        if (viewPager != null)
            viewPager.invalidate();

        if (pageIndicator != null)
            pageIndicator.notifyDataSetChanged();
    }

    @Override
    public void onChanged() {
        refreshViews();
    }

    /**
     * Caches page fragments by logical page index after RTL mirroring, so getItem and destroyItem
     * agree on keys.
     */
    private class AppsPagerAdapter extends RtlFragmentPagerAdapter {

        private Map<Integer, AppsPageFragment> fragments = null;

        /**
         * The favourites' worker replaces the app list on its own thread, so the page count is
         * taken from it only here and in notifyDataSetChanged, which its change notice calls.
         */
        private int count;

        public AppsPagerAdapter(FragmentManager fm) {

            super(fm);

            fragments = new HashMap<Integer,AppsPageFragment>();
            count = countPages();
        }

        @Override
        public Fragment getItem(int position) {

            // Under RTL, pager position 0 maps to the last page. With 3 pages, position 0 fetches
            // page 2.
            position = reversePosition(position);
            Fragment fragment = fragments.get(position);
            if (fragment == null) {
                fragment = AppsPageFragment.newInstance(position, isPickMode, isAppsHome);
                AppsPageFragment appsPageFragment = (AppsPageFragment) fragment;
                appsPageFragment.setPageListener(AppsFragment.this);

                fragments.put(position, (AppsPageFragment)fragment);
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return count;
        }

        /**
         * Ceiling division. 25 apps at 12 per page gives (25 + 11) / 12 = 3 pages, 24 gives 2, and
         * 0 gives 0. A NullPointerException while reading the list also gives 0 pages.
         */
        private int countPages() {

            int count = 0;

            try {
                int favoriteItemCount = appManager.getInstalledApps().size();
                count = (favoriteItemCount + (itemsPerPage-1)) / itemsPerPage; // ceil
            }catch (NullPointerException e) {
            }

            return count;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // Runs super first, then drops the cache entry under the mirrored index. A missing
            // entry is only logged.
            super.destroyItem(container, position, object);

            position = reversePosition(position);
            Fragment fragment = fragments.get(position);
            if (fragment == null) {
                Log.e(TAG, "Fragment #" + position + " is not found.");
            }

            fragments.remove(position);
        }

        @Override
        public void notifyDataSetChanged() {
            // The count is refreshed before super, so the pager sees the new page total. Cached
            // pages are then told to reload their items.
            count = countPages();
            super.notifyDataSetChanged();

            for (Map.Entry<Integer, AppsPageFragment> entry : fragments.entrySet()) {
                entry.getValue().refresh();
            }
        }
    }

}
