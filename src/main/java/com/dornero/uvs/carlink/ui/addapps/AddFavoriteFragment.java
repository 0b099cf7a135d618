/*
 * Shows a full-screen, immersive dialog with two tabs, recommended apps and all apps. Each tab is
 * a paged grid whose pages are AppsPageFragment instances built lazily by a FavoritePagerAdapter
 * on the child fragment manager. The target favorite slot and the recommend type arrive as
 * arguments, are read in onCreate and are passed to every page fragment; that fragment writes the
 * chosen app into the slot and dismisses this dialog. The fragment registers with
 * FavoriteInfoManager in onCreate and unregisters in onDestroy, and each onChanged callback
 * refreshes both adapters, which in turn refresh every cached page grid. The window is put back
 * into immersive mode on resume and whenever the system bars reappear.
 */
package com.dornero.uvs.carlink.ui.addapps;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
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
import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.launcher.AppInfo;
import com.dornero.uvs.carlink.util.SystemUiHelper;
import com.dornero.uvs.carlink.util.AnalyticsTracker;
import com.dornero.uvs.carlink.util.LogUtils;
import com.dornero.uvs.carlink.launcher.RecommendItem;
import com.dornero.uvs.carlink.FavoriteInfoManager;
import com.dornero.uvs.carlink.ui.RtlFragmentPagerAdapter;
import com.dornero.uvs.carlink.view.AutoResizeTextView;
import com.dornero.uvs.carlink.view.ViewPagerEx;
import com.dornero.uvs.carlink.view.pageindicator.CirclePageIndicator;
import com.dornero.uvs.core.log.CrashLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A popup dialog fragment to add an app to the favorites.
 *
 */
public class AddFavoriteFragment extends DialogFragment implements
        FavoriteInfoManager.Listener {
    private static final String TAG = AddFavoriteFragment.class.getSimpleName();

    /**
     * Containers for the two tabs: the shown tab is VISIBLE, and the other is GONE at creation and
     * INVISIBLE after a tab click.
     */
    private ViewGroup recommendTab;
    private ViewGroup allAppsTab;

    /**
     * Tab buttons whose activated state marks the current tab; syncTextSize keeps their text sizes
     * equal.
     */
    private AutoResizeTextView recommendButton;
    private AutoResizeTextView allAppsButton;

    /** The button to go back previous view. */
    private Button backButton;

    /**
     * Source of favorites change callbacks; this fragment registers in onCreate and is removed in
     * onDestroy.
     */
    private FavoriteInfoManager appManager;

    /**
     * Set from CarlinkManager's hotkey setting in onCreate; when false, the recommend tab is never
     * shown and a click on its button falls through to the all-apps tab.
     */
    private boolean showRecommend = true;

    /**
     * Recommend type forwarded to both pager adapters and to every page fragment; onCreate falls
     * back to 8 when the argument is missing, and countPages gives zero recommend pages for that
     * value.
     */
    private int recommendType = -1;

    /** The pager adapter for the {@link allAppsPager} ViewPager */
    private FavoritePagerAdapter allAppsAdapter = null;

    /** The pager adapter for the {@link recommendPager} ViewPager */
    private FavoritePagerAdapter recommendAdapter = null;

    /** a ViewPager instance to swap the all apps pages by user swiping. */
    private ViewPagerEx allAppsPager = null;

    /** a ViewPager instance to swap the recommend apps pages by user swiping. */
    private ViewPagerEx recommendPager = null;

    /** a PageIndicator instance to show pager's position to user. */
    private CirclePageIndicator pageIndicator = null;

    /** A maximum number of apps that can display in ViewPager per page. */
    private int itemsPerPage = 0;
    /**
     * Position of the favorite item which the selected app is set to.
     */
    private int itemPosition;

    /**
     * Removes the page fragments before dismissing the dialog.
     */
    @Override
    public void dismiss() {
        // All removals go into one child transaction that is committed before the dialog itself is
        // dismissed. getItem builds and caches a page fragment for any index not yet created, so
        // each index below getCount yields a fragment to remove.
        FragmentTransaction btr = getChildFragmentManager().beginTransaction();
        for (int i = 0; i < recommendAdapter.getCount(); i++) {
            Fragment f = recommendAdapter.getItem(i);
            btr.remove(f);
        }
        for (int i = 0; i < allAppsAdapter.getCount(); i++) {
            Fragment f = allAppsAdapter.getItem(i);
            btr.remove(f);
        }

        btr.commit();
        super.dismiss();
    }

    /**
     * Constructs a new instance of AddFavoriteFragment.
     * @param page Page index
     * @param appItemsPosition Position which apps affected.
     * @param recommendType A type of recommend item.
     *
     * @return The new instance.
     */
    public static DialogFragment newInstance(int page, int appItemsPosition, int recommendType) {
        // onCreate reads ItemPosition and ItemRecommendType back under these same keys, so
        // renaming a key here needs the same change there.
        DialogFragment fragment = new AddFavoriteFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        args.putInt("ItemPosition", appItemsPosition);
        args.putInt("ItemRecommendType", recommendType);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onChanged() {
        // Called by FavoriteInfoManager when favorites change; this can happen before onCreateView
        // has built the adapters, a case refreshAdapters guards against.
        refreshAdapters();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // -1 marks a missing slot position and 8 a missing recommend type.
        itemPosition = args.getInt("ItemPosition", -1);
        recommendType = args.getInt("ItemRecommendType", 8);
        showRecommend = CarlinkManager.getInstance().isHotkeyEnabled();
        // Page size used by both page count methods; for example, with 8 per page, 17 apps give
        // (17 + 7) / 8 = 3 pages.
        itemsPerPage = getResources().getInteger(R.integer.config_count_add_favoriteAppsInner_items_per_page);
        appManager = CarlinkManager.getInstance().getAppLoader();
        // Registration here pairs with removeListener in onDestroy, so callbacks can arrive for
        // the whole fragment lifetime, including while no view exists.
        appManager.addListener(this, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                                     Bundle savedInstanceState) {
        // requestFeature has to run before the dialog's content is set, so the window is
        // configured here, before the layout is inflated and returned.
        Window window = getDialog().getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // Mask and value are identical, so all four flags are set. The dialog starts unfocusable
        // and lets touches outside it reach the windows behind; hideSystemUi later clears
        // FLAG_NOT_FOCUSABLE.
        window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        window.setWindowAnimations(R.style.FolderFragmentAnimations);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        View rootView = inflater.inflate(R.layout.add_recommend_apps, container, false);

        recommendTab = (ViewGroup) rootView.findViewById(R.id.tab_recommend);
        allAppsTab = (ViewGroup) rootView.findViewById(R.id.tab_allapps);

        backButton = (Button) rootView.findViewById(R.id.btn_goback);
        recommendButton = (AutoResizeTextView) rootView.findViewById(R.id.btn_recommend);
        allAppsButton = (AutoResizeTextView) rootView.findViewById(R.id.btn_all_apps);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddFavoriteFragment.this.dismiss();
            }
        });

        recommendButton.setOnClickListener(tabClickListener);
        allAppsButton.setOnClickListener(tabClickListener);
        // Chooses the initial tab from showRecommend and reports the matching screen name to
        // analytics.
        if (showRecommend) {
            allAppsTab.setVisibility(View.GONE);
            recommendTab.setVisibility(View.VISIBLE);
            recommendButton.setActivated(true);
            AnalyticsTracker.getInstance().trackScreen(String.format("%s-recommend", "add_favorite_apps"));
        } else {
            // With the recommend tab disabled, its button gets an off background;
            // setBackgroundKeepPadding keeps the button's padding intact.
            setBackgroundKeepPadding(recommendButton, R.drawable.recommend_bg_off);
            recommendTab.setVisibility(View.GONE);
            allAppsTab.setVisibility(View.VISIBLE);
            allAppsButton.setActivated(true);
            AnalyticsTracker.getInstance().trackScreen(String.format("%s-allapps", "add_favorite_apps"));
        }

        recommendPager = (ViewPagerEx) rootView.findViewById(R.id.viewpager_recommend);
        // Both adapters share the child fragment manager and the same recommend type; the boolean
        // selects recommend or all-apps page counts and grid content.
        recommendAdapter = new FavoritePagerAdapter(getChildFragmentManager(), recommendType, true);
        recommendPager.setAdapter(recommendAdapter);

        allAppsPager = (ViewPagerEx) rootView.findViewById(R.id.viewpager_allapps);
        allAppsAdapter = new FavoritePagerAdapter(getChildFragmentManager(), recommendType, false);
        allAppsPager.setAdapter(allAppsAdapter);

        pageIndicator = (CirclePageIndicator) rootView.findViewById(R.id.pageindicator_allapps);
        // Only the all-apps pager has an indicator, and the left and right buttons below also page
        // only that pager.
        pageIndicator.setViewPager(allAppsPager);

        View prevButton = rootView.findViewById(R.id.recommend_btn_left);
        assert prevButton != null;
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allAppsPager.pageLeft();
            }
        });

        View nextButton = rootView.findViewById(R.id.recommend_btn_right);
        assert nextButton != null;
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allAppsPager.pageRight();
            }
        });

        return rootView;
    }

    /**
     * Switches between the recommend apps tab and the all apps tab.
     */
    View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The recommend branch needs both the recommend button and showRecommend. Any other
            // click, including the recommend button while recommend is off, selects all apps.
            if (v.getId() == R.id.btn_recommend && showRecommend) {
                allAppsButton.setActivated(false);
                recommendButton.setActivated(true);

                // Button states change at once, but the tab swap is posted 10 ms later on this
                // thread's looper. The hidden tab becomes INVISIBLE rather than GONE, so it keeps
                // its layout.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recommendTab.setVisibility(View.VISIBLE);
                        allAppsTab.setVisibility(View.INVISIBLE);
                    }
                }, 10);
                AnalyticsTracker.getInstance().trackScreen(String.format("%s-recommend", "add_favorite_apps"));
            } else {
                recommendButton.setActivated(false);
                allAppsButton.setActivated(true);
                // Refreshes the all-apps adapter, and through it each cached page grid, before
                // that tab is shown.
                allAppsPager.getAdapter().notifyDataSetChanged();

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        allAppsTab.setVisibility(View.VISIBLE);
                        recommendTab.setVisibility(View.INVISIBLE);
                    }
                }, 10);
                AnalyticsTracker.getInstance().trackScreen(String.format("%s-allapps", "add_favorite_apps"));
            }
        }
    };

    /**
     * Update sizes of both two tab buttons into optimized one.
     * @param recommendButton1 recommend button.
     * @param allAppsButton1 all apps button.
     */
    private void syncTextSize(AutoResizeTextView recommendButton1, AutoResizeTextView allAppsButton1) {
        // Both buttons take the smaller of their two optimized sizes so the labels match; for
        // example, 24 and 20 give 20 for both. If either button is null, nothing changes.
        if (recommendButton1 != null && allAppsButton1 != null) {
            float recommendSize = recommendButton1.getOptimizedTextSize();
            float allAppsSize = allAppsButton1.getOptimizedTextSize();
            float size = recommendSize;
            if (recommendSize > allAppsSize) {
                size = allAppsSize;
            }
            recommendButton1.setOptimizedSize(size);
            allAppsButton1.setOptimizedSize(size);
        } else {
            Log.d(TAG, "view is null");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Whenever the system bars come back without the immersive flags, hideSystemUi reapplies
        // them.
        getDialog().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {

                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if (!SystemUiHelper.hasImmersiveFlags(visibility)) {
                            LogUtils.logVerbose(
                                    TAG,
                                    "onSystemUiVisibilityChange : show"
                                            + " (visibility flag : 0x%X)",
                                    visibility);

                            hideSystemUi();
                        }
                    }
                });
        // A resize of either button re-syncs both, since any resize can change which optimized
        // size is smaller.
        recommendButton.setOnChangeListener(new AutoResizeTextView.OnResizeListener() {
            @Override
            public void onResize() {
                syncTextSize(recommendButton, allAppsButton);
            }
        });
        allAppsButton.setOnChangeListener(new AutoResizeTextView.OnResizeListener() {
            @Override
            public void onResize() {
                syncTextSize(recommendButton, allAppsButton);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.logTrace(TAG);

        // Pairs with addListener in onCreate, so the manager stops calling onChanged on a
        // destroyed fragment.
        appManager.removeListener(AddFavoriteFragment.this);

        LogUtils.logDebugTrace(TAG);
    };

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on every resume; this also clears the unfocusable flag set in onCreateView.
        hideSystemUi();
    };

    /**
     * Pager adapter serving one tab. Its page count comes from countPages or countAllAppsPages,
     * and its pages are AppsPageFragment instances cached by index until the pager destroys them.
     */
    private class FavoritePagerAdapter extends RtlFragmentPagerAdapter {

        /** A map to manage and keep a reference for each page fragment */
        private Map<Integer, AppsPageFragment> pageFragments = null;
        /**
         * Passed to each page fragment together with the recommend flag and the target slot
         * itemPosition.
         */
        private int recommendType;
        private boolean recommend;

        /**
         * Construct an {@link FavoritePagerAdapter} with the {@link FragmentManager}
         * provided.
         *
         * @param fm The {@link FragmentManager} to be managed by this adapter.
         */
        public FavoritePagerAdapter(FragmentManager fm, int recommendType, boolean recommend) {
            super(fm);
            pageFragments = new HashMap<Integer, AppsPageFragment>();
            this.recommendType = recommendType;
            this.recommend = recommend;
        }

        @Override
        public Fragment getItem(int position) {
            // Cache keys are the index after reversePosition, the same key destroyItem removes, so
            // the two methods must keep mapping positions the same way.
            position = reversePosition(position);
            Fragment result = pageFragments.get(position);
            if (result == null) {
                result = AppsPageFragment.newInstance(recommend, position, recommendType,
                        itemPosition);
                pageFragments.put(position, (AppsPageFragment) result);
            }
            return result;
        }

        @Override
        public int getCount() {
            // Evaluated on every call, so the count follows the current app lists after
            // notifyDataSetChanged.
            if (!recommend) {
                return countAllAppsPages();
            } else {
                return countPages(recommendType);
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Drops the cache entry so that a later getItem for this index builds a fresh
            // fragment; a missing entry is only logged.
            int key = reversePosition(position);
            Fragment f = pageFragments.get(key);
            if (f == null) {
                Log.e(TAG, "Fragment #" + key + " is not found.");
            }
            pageFragments.remove(key);
        }
        /**
         * Update data of list will show as page fragment.
         */
        @Override
        public void notifyDataSetChanged() {
            // After the base refresh, every cached page rebuilds its grid data; pages that are not
            // cached are built fresh on demand.
            super.notifyDataSetChanged();
            for (Map.Entry<Integer, AppsPageFragment> fragment : pageFragments.entrySet()) {
                fragment.getValue().refreshGrids();
            }
        }
    }

    /**
     * @return The count of recommend apps pages in the panel.
     */
    public int countPages(int recommendType) {
        // Type 8 yields no recommend pages, and a null or empty list still yields one empty page.
        // Otherwise the count is a ceiling division; for example, 13 items at 6 per page give (13
        // + 5) / 6 = 3.
        if (recommendType == 8) {
            return 0;
        } else {
            List<RecommendItem> allAppList = CarlinkManager.getInstance().getAppItems(recommendType);
            if (allAppList == null || allAppList.size() == 0) {
                return 1;
            }
            return (allAppList.size() + itemsPerPage - 1) / itemsPerPage;
        }
    }

    /** @return The count of All apps pages in the panel. */
    public int countAllAppsPages() {

        // Applies the same ceiling division to the apps of this category, with one page when the
        // list is empty, so the pager always has a page to show.
        List<AppInfo> allAppList = CarlinkManager.getInstance().getAppsByCategory(recommendType);
        CrashLogger.logAssert(TAG," fragment installapplistsize:" + allAppList.size());
        if (allAppList.size() == 0) {
            return 1;
        }
        return (allAppList.size() + itemsPerPage - 1) / itemsPerPage;
    }

    /**
     * to refresh AllApps and recommend Apps.
     */
    public void refreshAdapters() {
        // The null checks cover onChanged arriving before onCreateView has created the pagers and
        // adapters. The indicator is refreshed so its dot count follows the new page count.
        if (null != allAppsAdapter && null != allAppsPager) {
            allAppsAdapter.notifyDataSetChanged();
            pageIndicator.notifyDataSetChanged();
            allAppsPager.invalidate();
        }
        if (null != recommendAdapter && null != recommendPager) {
            recommendAdapter.notifyDataSetChanged();
            recommendPager.invalidate();
        }

    }

    /**
     * Set immersive mode for the dialog.
     */
    private void hideSystemUi() {
        // Clearing FLAG_NOT_FOCUSABLE lets the dialog window take focus once it is on screen;
        // SystemUiHelper then applies the immersive flags to the decor view.
        Window window = getDialog().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // consistent layout size
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        // black window background
        window.setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.BLACK));

        LogUtils.logVerbose(TAG, "hide SystemUiVisibility");
        SystemUiHelper.applyUiFlags(window.getDecorView());
    }

    /**
     * setBackgroundResource can replace the view's padding with the new drawable's padding, so the
     * four values are saved first and restored afterwards.
     */
    public void setBackgroundKeepPadding(View v, int backgroundResId) {
        int paddingBottom = v.getPaddingBottom();
        int paddingLeft = v.getPaddingLeft();
        int paddingRight = v.getPaddingRight();
        int paddingTop = v.getPaddingTop();
        v.setBackgroundResource(backgroundResId);
        v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }
}
