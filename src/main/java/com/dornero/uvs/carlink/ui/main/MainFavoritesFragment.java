/*
 * Shows a row of favorite pages in a ViewPagerEx with a circle indicator, left and right paging
 * buttons, a settings button and an exit button. The inner adapter keeps a map from page number to
 * the FavoritesFragment it created, and saved state stores that map's keys plus each fragment
 * through the child fragment manager, so onCreateView can rebuild the adapter around the same
 * instances. While resumed, the fragment listens to the FavoriteInfoManager from CarlinkManager,
 * and its onChanged callback makes the adapter refresh every live page. Page edit mode is stopped
 * when the pager scrolls or back is released, and item actions either open a manufacturer dialog
 * anchored at the tapped view or hand off to the activity.
 */
package com.dornero.uvs.carlink.ui.main;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dornero.uvs.carlink.CarlinkManager;
import com.dornero.uvs.carlink.FavoriteInfoManager;
import com.dornero.uvs.carlink.MainActivity;
import com.dornero.uvs.carlink.MainApplication;
import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.VendorResolver;
import com.dornero.uvs.carlink.ui.RtlFragmentPagerAdapter;
import com.dornero.uvs.carlink.ui.folder.ManufacturerFragment;
import com.dornero.uvs.carlink.ui.settings.SettingsMainFragment;
import com.dornero.uvs.carlink.util.AnalyticsTracker;
import com.dornero.uvs.carlink.view.ViewPagerEx;
import com.dornero.uvs.carlink.view.pageindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainFavoritesFragment extends Fragment
        implements MainActivity.ScreenFragment,
        FavoriteInfoManager.Listener,
        ManufacturerFragment.ManufacturerListener,
        FavoritesFragment.OnActionListener {
    public static final String TAG = MainFavoritesFragment.class.getSimpleName();


    private ViewPagerEx viewPager = null;
    private FavoritePagerAdapter pagerAdapter = null;
    private CirclePageIndicator pageIndicator = null;
    ImageView exitButton = null;

    private FavoriteInfoManager eventBus;

    /**
     * Read from resources in onCreate and returned by the adapter's getCount, so it fixes how many
     * pages exist.
     */
    private int favoritePageCount;
    /**
     * Restored from saved state in onCreateView and passed to each page that getItem creates.
     */
    private boolean editMode = false;
    /**
     * Static, so every instance shares it. It is set in onCreate on API 17 and later, and
     * scrollToStart reads it to decide which end counts as the start.
     */
    private static boolean isRtl = false;

    public static MainFavoritesFragment newInstance() {
        MainFavoritesFragment fragment = new MainFavoritesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Each live page is stored under its page number as a string, so page 2 goes under "2", and
     * the numbers go into "FavoriteFragmentKeyList" so onCreateView knows which keys to read back.
     * With no adapter, no key list is written, and the restore treats that as empty.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("FavoriteEditMode", editMode);

        ArrayList<Integer> keyList = new ArrayList<>();
        if (pagerAdapter != null) {
            for (Map.Entry<Integer, FavoritesFragment> entry : pagerAdapter.getFragments().entrySet() ) {
                keyList.add(entry.getKey());
                String id = Integer.toString(entry.getKey());
                getChildFragmentManager().putFragment(outState, id, entry.getValue());
            }
            outState.putIntegerArrayList("FavoriteFragmentKeyList", keyList);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This listener source is registered in onResume and removed in onPause.
        eventBus = CarlinkManager.getInstance().getAppLoader();

        favoritePageCount = getResources().getInteger(R.integer.config_count_favorite_pages);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isRtl = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }

        // Compares the current layout direction with the one kept in
        // MainApplication.lastConfiguration, then overwrites the stored one so the next check
        // compares against this configuration.
        Configuration newConfig = getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (MainApplication.lastConfiguration.getLayoutDirection() != newConfig.getLayoutDirection()) {
                Log.w(TAG, String.format("LayoutDirection changed from %d to %d",
                        MainApplication.lastConfiguration.getLayoutDirection(),
                        newConfig.getLayoutDirection()));
                if (pagerAdapter != null) {
                    pagerAdapter.setForceReload(true);
                }
            }
        }

        MainApplication.lastConfiguration.setTo(newConfig);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_carlink_main, container,
                false);

        ImageView settingsBtn = rootView.findViewById(R.id.main_btn_settings);
        assert settingsBtn != null;
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings();
            }
        });

        exitButton = rootView.findViewById(R.id.main_btn_exit);
        assert exitButton != null;
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().showDialog(3);
            }
        });

        // The activity's scenario state decides whether the exit button starts out hidden; see
        // setExitButtonVisible for the inverted mapping.
        setExitButtonVisible(((MainActivity) getActivity()).isScenarioActive());

        View item = rootView.findViewById(R.id.main_btn_left);
        assert item != null; item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.pageLeft();
            }
        });
        item = rootView.findViewById(R.id.main_btn_right);
        assert item != null; item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.pageRight();
            }
        });

        viewPager = rootView.findViewById(R.id.viewpager_favorites);

        // Each saved page is looked up by its number string. A page that cannot be found is left
        // out of the map, so getItem builds a fresh one when the pager asks for it. A missing key
        // list gives an empty map.
        if (savedInstanceState != null) {
            this.editMode = savedInstanceState.getBoolean("FavoriteEditMode", false);
            ArrayList<Integer> keyList = savedInstanceState.getIntegerArrayList("FavoriteFragmentKeyList");

            Map<Integer, FavoritesFragment> fragments = new HashMap<>();
            for (int pageNo : keyList != null ? keyList : new ArrayList<Integer>()) {
                String id = Integer.toString(pageNo);
                Fragment fragment = getChildFragmentManager().getFragment(savedInstanceState, id);
                if (fragment != null) {
                    fragments.put(pageNo, (FavoritesFragment) fragment);
                }
            }

            Log.i(TAG, "Fragment is loaded from saved state. (" + fragments.size() + ", " + this.editMode + ")");
            pagerAdapter = new FavoritePagerAdapter(getChildFragmentManager(), fragments);
        } else {
            pagerAdapter = new FavoritePagerAdapter(getChildFragmentManager());
        }

        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPagerEx.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Any scroll movement, even a partial drag, ends edit mode on every cached page
                // that is editing.
                if (pagerAdapter.stopEditingIfAny()) {
                    Log.i(TAG, "Page is scrolled. So stop edit mode.");
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Tracks a screen name built from the position, so position 1 becomes
                // "main-pos-1".
                AnalyticsTracker.getInstance().trackScreen(String.format("%s-pos-%d", "main", position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        pageIndicator = rootView.findViewById(R.id.pageindicator_favorite);
        pageIndicator.setViewPager(viewPager);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so onChanged refreshes pages only between onResume and
        // onPause.
        eventBus.addListener(this, null);
        AnalyticsTracker.getInstance().trackScreen(String.format("%s-pos-%d", "main", this.viewPager.getCurrentItem()));

        // The root view must be focusable and focused, or the key listener below never receives
        // the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {

                // Only key release is handled. Back is always consumed: it first stops editing on
                // any page that is editing, and otherwise it still returns true, so it never
                // passes on from this view.
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // back button
                        // if favorite item is updating, stop updating mode
                        if (pagerAdapter != null && pagerAdapter.hasEditingPage()) {
                            pagerAdapter.stopEditingAll();
                            return true;
                        }

                        return true;
                    }
                }

                return false;
            }
        });
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Keeps only the pages the pager currently holds. getItem adds them, destroyItem removes them,
     * and saved state and the edit-mode helpers see exactly that set.
     */
    private class FavoritePagerAdapter extends RtlFragmentPagerAdapter {
        private Map<Integer, FavoritesFragment> fragments = null;
        private boolean forceReload = false;

        public FavoritePagerAdapter(FragmentManager fm) {
            super(fm);
            this.fragments = new HashMap<>();
        }

        public FavoritePagerAdapter(FragmentManager fm, Map<Integer, FavoritesFragment> fragments) {
            super(fm);

            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            // Pages are keyed by the position after reversePosition, so lookups, inserts and
            // removals all use the same page number.
            int realPos = reversePosition(position);
            Fragment fragment = this.fragments.get(realPos);

            if (fragment == null) {
                // A newly built page starts in the fragment's current editMode.
                fragment = FavoritesFragment.newInstance(realPos, editMode);
                this.fragments.put(realPos, (FavoritesFragment) fragment);
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return favoritePageCount;
        }

        /**
         * After the pager tears the page down, its entry is dropped. A missing entry is only
         * logged, and remove on an absent key leaves the map unchanged.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            int realPos = reversePosition(position);
            FavoritesFragment fragment = this.fragments.get(realPos);
            if (fragment == null) {
                Log.e(TAG, "Fragment #" + realPos + " is not found." );
            }
            this.fragments.remove(realPos);
        }

        @Override
        public int getItemPosition(Object object) {
            // Logic to determine if the FavoritesFragment at index 'position'
            // needs to be reloaded with new data. Notify ViewPagerEx
            // that the positions have changed, and that it should
            // destroy the old view, call getItem() again, and
            // create a new view.

            if (forceReload) {
                return -2;
            } else {
                FavoritesFragment favoritesFragment = (FavoritesFragment) object;
                if (favoritesFragment != null) {
                    // When no reload is forced, the existing page refreshes its items in place and
                    // keeps the position that the base class reports.
                    favoritesFragment.refreshItems();
                }
                return super.getItemPosition(object);
            }
        }

        public Map<Integer, FavoritesFragment> getFragments() {
            return fragments;
        }

        public void setForceReload(boolean reload) {
            this.forceReload = reload;
        }

        /**
         * After the base notification, every cached page also redraws its grid, so pages that are
         * kept still show new data.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

            for(Map.Entry<Integer, FavoritesFragment> entry : fragments.entrySet()) {
                entry.getValue().refreshGrid();
            }
        }

        public boolean hasEditingPage() {
            for(Map.Entry<Integer, FavoritesFragment> entry : fragments.entrySet()) {
                if (entry.getValue().isEditMode()) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Unlike stopEditingIfAny, this calls onEditModeStop on every cached page, whether or not
         * it is editing.
         */
        public void stopEditingAll() {
            for(Map.Entry<Integer, FavoritesFragment> entry : fragments.entrySet()) {
                entry.getValue().onEditModeStop();
            }
        }

        /**
         * Stops only the pages that are editing and returns whether at least one was, which the
         * scroll handler uses to decide whether to log.
         */
        public boolean stopEditingIfAny() {
            boolean result = false;

            for(Map.Entry<Integer, FavoritesFragment> entry : fragments.entrySet()) {
                FavoritesFragment fragment = entry.getValue();
                if (fragment.isEditMode()) {
                    fragment.onEditModeStop();
                    result = true;
                }
            }

            return result;
        }
    };

    /**
     * In right-to-left layouts the start is the last index, so with 3 pages it selects item 2.
     * Otherwise it selects item 0. This does nothing before onCreateView has set up the pager and
     * adapter.
     */
    public void scrollToStart() {
        if (viewPager != null && pagerAdapter != null) {
            if (isRtl) {
                viewPager.setCurrentItem(pagerAdapter.getCount() - 1);
            }
            else {
                viewPager.setCurrentItem(0);
            }
        }
    }

    private void refreshPages() {
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
        if (viewPager != null) {
            viewPager.invalidate();
        }
    }

    /**
     * Uses the host's fragment manager and dismisses any dialog already shown under the same tag,
     * so only one settings dialog is open at a time.
     */
    private void openSettings() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("SettingsMainFragment");
        if (prev != null) {
            ((DialogFragment) prev).dismiss();
        }
        SettingsMainFragment fragment = SettingsMainFragment.newInstance();

        fragment.show(ft, "SettingsMainFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        eventBus.removeListener(this);
    }

    /**
     * FavoriteInfoManager callback, received only while resumed.
     */
    @Override
    public void onChanged() {
        refreshPages();
    }

    @Override
    public void onSelect(int pos) {
        // Not used
    }

    /**
     * The folder dialog opens only when the vendor side is connected and supports fullscreen. In
     * every other case the activity dispatches its scenario event instead.
     */
    @Override
    public void onItemAction(View source) {
        VendorResolver vendorResolver = CarlinkManager.getInstance().getVendorManager();
        if (vendorResolver.isConnected() && vendorResolver.isFullscreenSupported()) {
            showFolderDialog(source);
        } else {
            ((MainActivity) getActivity()).dispatchScenarioEvent();
        }
    }

    private void showFolderDialog(View source) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("ManufacturerFolderDialog");
        if (prev != null) {
            ((DialogFragment) prev).dismiss();
        }

        // The anchor x is the horizontal center of the tapped view, and the anchor y is its top on
        // screen. A view at (100, 40) that is 80 wide gives (140, 40).
        int[] parentLocation = new int[2];
        source.getLocationOnScreen(parentLocation);
        parentLocation[0] += source.getWidth() / 2;
        DialogFragment frgDialog = ManufacturerFragment.newInstance(parentLocation);
        ((ManufacturerFragment) frgDialog).setListener(this);

        frgDialog.show(ft, "ManufacturerFolderDialog");
    }

    /**
     * The mapping is inverted: true hides the button as INVISIBLE, which keeps its layout space,
     * and false shows it.
     */
    public void setExitButtonVisible(boolean visible) {
        if (visible) {
            exitButton.setVisibility(View.INVISIBLE);
        } else {
            exitButton.setVisibility(View.VISIBLE);
        }
    }
}
