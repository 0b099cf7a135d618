/*
 * Shows settings as a full-screen dialog with a vertical list of four categories and a frame that
 * holds the chosen category's fragment. onCreate builds the category items and their fragments at
 * matching indexes. Binding the checked item or tapping a row calls selectCategory, which swaps
 * the child fragment and records its id. The window is made full-screen in onCreateView, and the
 * system bars are hidden again on resume and whenever they come back. The back button dismisses
 * the dialog and opens the apps home screen if full-screen start was switched on during the visit.
 */
package com.dornero.uvs.carlink.ui.settings;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornero.uvs.carlink.MainActivity;
import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.preference.CarlinkPreferences;
import com.dornero.uvs.carlink.util.AnalyticsTracker;
import com.dornero.uvs.carlink.util.LogUtils;
import com.dornero.uvs.carlink.util.SystemUiHelper;

public class SettingsMainFragment extends DialogFragment {
    /**
     * Feeds the categoryItems array to the list; a position past the end of the array is logged
     * and left unbound.
     */
    private class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> {
        private SettingsItem[] items;

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        public CategoryAdapter(SettingsItem[] items) {
            this.items = items;
        }

        public CategoryViewHolder inflateHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_category_item, parent, false);
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            // Each row gets 13.5% of the list's current height, truncated: a list 800 px tall
            // gives 108 px rows, so the four rows fill 432 px. A list with height 0 gives rows of
            // height 0.
            lp.height = (int) (0.135f * categoryRecyclerView.getHeight());
            v.setLayoutParams(lp);
            return new CategoryViewHolder(v);
        }

        public void bindHolder(CategoryViewHolder holder, int position) {
            if (this.items == null || this.items.length <= position) {
                LogUtils.logError("SettingsMainFragment", "too big position : %d (my data length : %d)", position, this.items.length);
            } else {
                holder.bind(this.items[position]);
            }
        }

        @Override
        public int getItemCount() {
            if (this.items != null) {
                return this.items.length;
            }
            LogUtils.logError("SettingsMainFragment", "data is not ready!!");
            return 0;
        }
    }

    /**
     * The row, its icon and its button all send clicks to onClick, so tapping any part of the row
     * selects the category.
     */
    private class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Button button;
        private ImageView icon;

        public CategoryViewHolder(View view) {
            super(view);
            this.icon = (ImageView) view.findViewById(R.id.settings_category_item_icon);
            this.button = (Button) view.findViewById(R.id.settings_category_item_button);
            view.setOnClickListener(this);
            this.icon.setOnClickListener(this);
            this.button.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Tapping the row that is already selected does nothing; otherwise the highlight moves
            // from the previous holder to this one before the fragment changes.
            if (SettingsMainFragment.this.selectedHolder != this) {
                this.button.setActivated(true);
                this.button.setBackgroundResource(R.drawable.setting_lnb_on_selector);
                if (SettingsMainFragment.this.selectedHolder != null) {
                    SettingsMainFragment.this.selectedHolder.button.setActivated(false);
                    SettingsMainFragment.this.selectedHolder.button.setBackgroundResource(0);
                }
                SettingsMainFragment.this.selectedHolder = this;
                // getAdapterPosition indexes categoryItems directly, so the list order must match
                // the array order.
                SettingsItem selectedItem = SettingsMainFragment.this.categoryItems[getAdapterPosition()];
                if (selectedItem == null) {
                    return;
                }
                // The 0 to 3 range matches the four-entry fragment array that selectCategory
                // indexes.
                if (selectedItem.getPosition() < 0 || selectedItem.getPosition() >= 4) {
                    LogUtils.logError("SettingsMainFragment", "invalid item id (%d)", selectedItem.getPosition());
                } else {
                    SettingsMainFragment.this.selectCategory(selectedItem.getPosition());
                }
            }
        }

        /**
         * Rows are recycled, so both branches set activation and background explicitly. A checked
         * item also selects its category, which is how category 0 appears on first display.
         */
        public void bind(SettingsItem item) {
            this.icon.setImageResource(item.getIconRes());
            this.button.setText(item.getTitleRes());
            if (item.isChecked()) {
                this.button.setActivated(true);
                this.button.setBackgroundResource(R.drawable.setting_lnb_on_selector);
                SettingsMainFragment.this.selectCategory(item.getPosition());
                SettingsMainFragment.this.selectedHolder = this;
                return;
            }
            this.button.setActivated(false);
            this.button.setBackgroundResource(0);
        }
    }

    private RecyclerView.Adapter categoryAdapter;
    /**
     * One fragment per category id, indexed 0 to 3, created once in onCreate and reused on every
     * switch.
     */
    private Fragment[] categoryFragments;
    /**
     * List data; each item's position equals its index.
     */
    private SettingsItem[] categoryItems = new SettingsItem[4];
    private RecyclerView categoryRecyclerView;
    /**
     * The full-screen start preference as read in onCreate, compared with the current value on
     * back press.
     */
    private boolean initialSetting = false;
    private CarlinkPreferences preferences;
    private int reservedCount = 0;
    /**
     * Category id now in the content frame, or -1 before the first selection.
     */
    private int selectedCategoryId = -1;
    /**
     * Holder whose button is highlighted, so the next tap can clear it.
     */
    private CategoryViewHolder selectedHolder;

    public static SettingsMainFragment newInstance() {
        return new SettingsMainFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.preferences = CarlinkPreferences.getInstance();
        this.initialSetting = this.preferences.isStartFullScreen();
        // Positions 0 to 3 double as category ids and as indexes into categoryFragments; only item
        // 0 is checked, so it is the category shown first.
        this.categoryItems = new SettingsItem[4];
        this.categoryItems[0] = new SettingsItem(0);
        this.categoryItems[0].setEnabled(true).setIconRes(R.drawable.icon_basic).setTitleRes(R.string.settings_category_title_basic).setChecked(true);
        this.categoryItems[1] = new SettingsItem(1);
        this.categoryItems[1].setEnabled(true).setIconRes(R.drawable.icon_high).setTitleRes(R.string.settings_category_title_advanced);
        this.categoryItems[2] = new SettingsItem(2);
        this.categoryItems[2].setEnabled(true).setIconRes(R.drawable.icon_information).setTitleRes(R.string.settings_category_title_info);
        this.categoryItems[3] = new SettingsItem(3);
        this.categoryItems[3].setEnabled(true).setIconRes(R.drawable.icon_help).setTitleRes(R.string.settings_category_title_help);
        this.categoryFragments = new Fragment[4];
        this.categoryFragments[0] = new BasicSettingsFragment();
        this.categoryFragments[1] = new AdvancedSettingsFragment();
        this.categoryFragments[2] = new SettingsInfoFragment();
        this.categoryFragments[3] = new SettingsHelpFragment();
        // Reset to -1 so the first selectCategory(0) is not treated as a repeat.
        this.selectedCategoryId = -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before inflation because requestFeature has to be called before the dialog's
        // content is set.
        setupWindow();
        View contentView = inflater.inflate(R.layout.settings_main, container, false);
        this.categoryRecyclerView = (RecyclerView) contentView.findViewById(R.id.settings_category_recyclerview);
        this.categoryAdapter = new CategoryAdapter(this.categoryItems);
        this.categoryRecyclerView.setAdapter(this.categoryAdapter);
        // The default LinearLayoutManager lays the rows out vertically.
        this.categoryRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        ((Button) contentView.findViewById(R.id.settings_header_back_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records a screen event named setting-dismiss.
                AnalyticsTracker.getInstance().trackScreen(String.format("%s-dismiss", "setting"));
                // Read before dismiss() is called. The home fragment is shown only when full-screen
                // start went from off to on while this dialog was open.
                boolean isFullscreenMode = SettingsMainFragment.this.preferences.isStartFullScreen();
                SettingsMainFragment.this.dismiss();
                // The cast on the next line requires the hosting context to be MainActivity.
                if (SettingsMainFragment.this.initialSetting != isFullscreenMode && isFullscreenMode) {
                    ((MainActivity) SettingsMainFragment.this.getContext()).showAppsHomeFragment();
                }
            }
        });
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Whenever the reported flags lack the immersive bits, hideSystemUi runs again; changes
        // that keep them are only passed through.
        getDialog().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int flag) {
                if (!SystemUiHelper.hasImmersiveFlags(flag)) {
                    LogUtils.logVerbose("SettingsMainFragment", "onSystemUiVisibilityChange : show (visibility flag : 0x%X)", flag);
                    SettingsMainFragment.this.hideSystemUi();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the bars each time the dialog comes back to the foreground.
        hideSystemUi();
    }

    @Override
    public void onDestroyView() {
        // Any exception is swallowed so super.onDestroyView() always runs. This includes the -1 index when no
        // category was ever shown.
        try {
            FragmentTransaction t = getChildFragmentManager().beginTransaction();
            t.remove(this.categoryFragments[this.selectedCategoryId]);
            // commitAllowingStateLoss avoids the exception that a plain commit throws after the
            // state has been saved, which can already be the case during teardown.
            t.commitAllowingStateLoss();
        } catch (Exception e) {
        }
        super.onDestroyView();
    }

    /**
     * Example: with category 0 shown, selectCategory(2) puts SettingsInfoFragment in the frame and
     * records 2; a second call with 2 only logs, and -1 or 4 is logged and ignored.
     */
    private void selectCategory(int position) {
        if (position < 0 || position >= 4) {
            LogUtils.logError("SettingsMainFragment", "invalid categoryId (%d)", position);
        } else if (position == this.selectedCategoryId) {
            LogUtils.logVerbose("SettingsMainFragment", "ignored change category. categoryId %d is already set.", this.selectedCategoryId);
        } else {
            LogUtils.logVerbose("SettingsMainFragment", "changed category (id : %d -> %d)", this.selectedCategoryId, position);
            FragmentTransaction t = getChildFragmentManager().beginTransaction();
            t.replace(R.id.setting_contents_frame, this.categoryFragments[position]);
            // commit is carried out later, but selectedCategoryId is updated at once, so an
            // immediate repeat call is still ignored.
            t.commit();
            this.selectedCategoryId = position;
        }
    }

    /**
     * Called from onCreateView before inflation; sets the dialog's window to full-screen and sizes
     * it to the whole screen.
     */
    private void setupWindow() {
        Window window = getDialog().getWindow();
        // no title bar; fullscreen, not focusable, not touch modal, watching outside touches
        window.requestFeature(Window.FEATURE_NO_TITLE);
        int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        // The mask equals the value, so only these four flags change and all other window flags
        // are left as they were.
        window.setFlags(flags, flags);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    /**
     * Runs from onResume() and from the visibility listener. It resets size and background and then
     * reapplies the UI flags on the decor view.
     */
    private void hideSystemUi() {
        Window window = getDialog().getWindow();
        // make the window focusable again
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // The opaque black background fills the whole full-screen window, so nothing behind the
        // dialog shows through.
        window.setBackgroundDrawable(new ColorDrawable(0xFF000000));
        LogUtils.logVerbose("SettingsMainFragment", "hide SystemUiVisibility");
        SystemUiHelper.applyUiFlags(window.getDecorView());
    }
}
