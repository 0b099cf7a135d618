/*
 * Shows four advanced-settings rows (quick menu switch, quick menu location, hotkey and reset) in
 * a RecyclerView, built in onCreate from CarlinkPreferences. Rows live in a SparseArray keyed by
 * row id, and itemIds keeps their display order; the same array is handed to the adapter, so edits
 * to a row show on the next redraw. A preference listener, registered from onStart to onStop, and
 * onResume both call refresh, which copies preferences into the rows and redraws only on a change.
 * Row clicks ask the host to open a page with the row id as request code; onActivityResult handles
 * the results, and switch changes are written back through applyItemValue.
 */
package com.dornero.uvs.carlink.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornero.uvs.carlink.CarlinkManager;
import com.dornero.uvs.carlink.MainApplication;
import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.preference.CarlinkPreferences;
import com.dornero.uvs.carlink.util.AnalyticsTracker;
import com.dornero.uvs.carlink.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class AdvancedSettingsFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Makes the whole row, its title, its state text and its switch all report clicks.
     */
    private static final int ALL_CLICKS = SettingsItem.FLAG_LAYOUT_CLICK | SettingsItem.FLAG_TEXT_CLICK
            | SettingsItem.FLAG_STATETEXT_CLICK | SettingsItem.FLAG_SWITCH_CLICK;

    private MainApplication app;
    private CarlinkPreferences preferences;
    private SettingsListener listener;

    /**
     * Keys are row ids 0 to 3; the same ids are the positions used by applyItemValue, onItemClick
     * and onActivityResult.
     */
    private SparseArray<SettingsItem> items;
    /**
     * Maps adapter position to row id. Each put in onCreate is paired with an add here, so its
     * size matches items.
     */
    private List<Integer> itemIds;

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;

    /**
     * Indexed by the stored preference value: location 0 to 3 gives left, top, right, bottom;
     * hotkey 0 to 2 gives last app, shortcut app, off. For example, location 2 shows the "right"
     * label.
     */
    private int[] locationLabels;
    private int[] hotkeyLabels;

    public AdvancedSettingsFragment() {
        super();
        this.items = new SparseArray<>();
        this.itemIds = new ArrayList<>();
        this.locationLabels = new int[] {
                R.string.settings_contents_advanced_quickmenu_location_left,
                R.string.settings_contents_advanced_quickmenu_location_top,
                R.string.settings_contents_advanced_quickmenu_location_right,
                R.string.settings_contents_advanced_quickmenu_location_bottom};
        this.hotkeyLabels = new int[] {
                R.string.settings_contents_advanced_hotkey_last_app,
                R.string.settings_contents_advanced_hotkey_shortcut_app,
                R.string.settings_contents_advanced_hotkey_off};
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement SettingsListener. Otherwise listener stays null,
            // and row clicks that open pages do nothing, because each use checks for null.
            this.listener = (SettingsListener) context;
        } catch (ClassCastException e) {
            this.listener = null;
            LogUtils.logError("SettingsContentsAdvanced", "must implement ISettingsListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.app = (MainApplication) getActivity().getApplicationContext();
        this.preferences = CarlinkPreferences.getInstance();
        this.items.put(0, new SettingsItem(0)
                        .setEnabled(this.preferences.isQuickMenuEnabled())
                        .setTitleRes(R.string.settings_contents_advanced_quickmenu_on)
                        .setHasSwitch(true)
                        .setChecked(this.preferences.isQuickMenu()));
        this.itemIds.add(0);
        this.items.put(1, new SettingsItem(1)
                .setEnabled(this.isOptionEnabled())
                .setTitleRes(R.string.settings_contents_advanced_quickmenu_location)
                .setStateTextRes(this.locationLabels[this.preferences.getQuickMenuLocation()])
                .addFlags(ALL_CLICKS)
                .setChecked(this.preferences.getOrientationLock() == 2));
        this.itemIds.add(1);
        this.items.put(2, new SettingsItem(2)
                .setEnabled(this.preferences.isHotkeySetEnabled())
                .setTitleRes(R.string.settings_contents_advanced_hotkey)
                .setStateTextRes(this.hotkeyLabels[this.preferences.getHotkeySet()])
                .addFlags(ALL_CLICKS)
                .setChecked(this.preferences.isBrightnessControl()));
        this.itemIds.add(2);
        // The reset row has no state text or switch value; it only opens a confirmation page
        // through onItemClick.
        this.items.put(3, new SettingsItem(3)
                .setEnabled(true)
                .setTitleRes(R.string.settings_contents_advanced_reset)
                .addFlags(ALL_CLICKS));
        this.itemIds.add(3);
        AnalyticsTracker.getInstance().trackScreen(String.format("%s-%s", "setting", "SettingsContentsAdvanced"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_contents, container, false);
        this.recyclerView = view.findViewById(R.id.settings_contents_recyclerview);
        // The adapter gets the fragment's own SparseArray, so later syncItems edits reach it
        // without a copy.
        this.adapter = new ItemAdapter(this.items);
        this.recyclerView.setAdapter(this.adapter);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        this.recyclerView.setLayoutManager(mLayoutManager);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is only registered while the fragment is started; changes made while
        // stopped are picked up by the refresh in onResume.
        this.preferences.addListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        this.preferences.removeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
        LogUtils.logVerbose("SettingsContentsAdvanced", "onSharedPreferenceChanged");
        refresh();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes match the row ids passed to openPage by ItemViewHolder.onItemClick.
        switch (requestCode) {
            case 1:
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    this.refresh();
                }
                break;
            case 3:
                // Only a confirmed result resets: hotkeys, then all preferences, then favorites.
                // After that, a local broadcast is sent so receivers in this process can restore
                // their own values.
                if (resultCode == Activity.RESULT_OK) {
                    CarlinkManager.getInstance().resetHotkeys();
                    this.preferences.resetPreferences();
                    CarlinkManager.getInstance().getAppLoader().resetFavorites();
                    Intent i = new Intent("RESTORE_SINK_OPTION_VALUE");
                    LocalBroadcastManager.getInstance(this.getActivity()).sendBroadcast(i);
                }
                break;
        }
    }

    /**
     * Copies preference state into the rows and returns true only if something differed, so
     * refresh skips needless redraws. Before onCreate() has filled items, it returns false.
     */
    private boolean syncItems() {
        boolean changed = false;
        if (this.items == null || this.items.size() <= 0) {
            LogUtils.logError("SettingsContentsAdvanced", "view is not ready!!");
            return false;
        }
        if (this.preferences == null) {
            LogUtils.logError("SettingsContentsAdvanced", "preference is not ready!!");
            return false;
        }
        SettingsItem quickMenuItemData = this.items.get(0);
        if (quickMenuItemData != null) {
            if (quickMenuItemData.isEnabled() != this.preferences.isQuickMenuEnabled()) {
                quickMenuItemData.setEnabled(this.preferences.isQuickMenuEnabled());
                changed = true;
            }
            if (quickMenuItemData.isChecked() != this.preferences.isQuickMenu()) {
                quickMenuItemData.setChecked(this.preferences.isQuickMenu());
                changed = true;
            }
        }
        SettingsItem quickMenuLocationItemData = this.items.get(1);
        if (quickMenuLocationItemData != null) {
            if (quickMenuLocationItemData.isEnabled() != this.isOptionEnabled()) {
                quickMenuLocationItemData.setEnabled(this.isOptionEnabled());
                changed = true;
            }
            // Compares the row's stored state index, not its enabled flag, with the preference.
            // Example: the preference holds 3 while the row holds 1, so the row becomes 3 and
            // shows the "bottom" label.
            if (quickMenuLocationItemData.getCheckedState() != this.preferences.getQuickMenuLocation()) {
                int location = this.preferences.getQuickMenuLocation();
                quickMenuLocationItemData.setCheckedState(location).setStateTextRes(this.locationLabels[location]);
                changed = true;
            }
        }
        SettingsItem hotkeyItemData = this.items.get(2);
        if (hotkeyItemData != null) {
            if (hotkeyItemData.isEnabled() != this.preferences.isHotkeySetEnabled()) {
                hotkeyItemData.setEnabled(this.preferences.isHotkeySetEnabled());
                changed = true;
            }
            // Same as the location row, but against the 0 to 2 hotkey range and its labels.
            if (hotkeyItemData.getCheckedState() != this.preferences.getHotkeySet()) {
                int hotkeySet = this.preferences.getHotkeySet();
                hotkeyItemData.setCheckedState(hotkeySet).setStateTextRes(this.hotkeyLabels[hotkeySet]);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * position is a row id, not an adapter position. Values out of range are logged and dropped,
     * so the preference keeps its old value.
     */
    private void applyItemValue(int position, int value) {
        LogUtils.logDebug("SettingsContentsAdvanced", "itemId %d was set %d", position, value);
        switch(position) {
            case 0:
                // Only 1 turns the quick menu on; any other value turns it off.
                this.preferences.setQuickMenu(value == 1);
                break;
            case 1:
                if (value < 0 || value > 3) {
                    LogUtils.logError("SettingsContentsAdvanced", "quickmenu location value is wrong!! (%d)", value);
                    return;
                }
                this.preferences.setQuickMenuLocation(value);
                break;
            case 2:
                if (value < 0 || value > 2) {
                    LogUtils.logError("SettingsContentsAdvanced", "hotkey value is wrong!! (%d)", value);
                    return;
                }
                this.preferences.setHotkeySet(value);
                break;
            // Row 3 has no stored value, so any value for it only logs.
            default:
                LogUtils.logError("SettingsContentsAdvanced", "unknown item id (%d)", position);
        }
    }

    /**
     * Called from onResume and from preference changes; it redraws the list only when syncItems
     * reports a difference, and skips the redraw while the adapter does not exist yet.
     */
    public void refresh() {
        if (this.syncItems()) {
            if (this.adapter != null && this.items != null) {
                ((ItemAdapter)this.adapter).setItems(this.items);
                this.adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Controls whether the location row is enabled; both onCreate and syncItems use it.
     */
    public boolean isOptionEnabled() {
        return this.preferences.isQuickMenuLocationEnabled();
    }

    private class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        private SparseArray<SettingsItem> items;

        public ItemAdapter(SparseArray<SettingsItem> items) {
            this.items = items;
        }

        public void setItems(SparseArray<SettingsItem> items) {
            this.items = items;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.settings_contents_item, parent, false);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Each row's height is 16.89% of the RecyclerView's current height, so rows scale with
            // the list and roughly six fit on screen.
            params.height = (int)(AdvancedSettingsFragment.this.recyclerView.getHeight() * 0.1689f);
            view.setLayoutParams(params);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, final int position) {
            // The adapter position is first mapped through itemIds to a row id, then looked up in
            // the SparseArray.
            holder.bind(this.items.get(AdvancedSettingsFragment.this.itemIds.get(position)));
        }
        @Override
        public int getItemCount() {
            if (this.items == null) {
                LogUtils.logError("SettingsContentsAdvanced", "data is not ready!!");
                return 0;
            }
            return this.items.size();
        }
    }

    private class ItemViewHolder extends SettingsItemViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onItemClick(View v, SettingsItem itemData) {
            if (itemData == null) {
                LogUtils.logError("SettingsContentsAdvanced", "itemData is null!!");
                return;
            }
            switch(itemData.getPosition()) {
                case 1:
                    if (AdvancedSettingsFragment.this.listener != null) {
                        AdvancedSettingsFragment.this.listener.openPage(258, AdvancedSettingsFragment.this, 1);
                    }
                    break;
                case 2:
                    if (AdvancedSettingsFragment.this.listener != null) {
                        AdvancedSettingsFragment.this.listener.openPage(259, AdvancedSettingsFragment.this, 2);
                    }
                    break;
                case 3:
                    if (AdvancedSettingsFragment.this.listener != null ) {
                        AdvancedSettingsFragment.this.listener.openPage(260, AdvancedSettingsFragment.this, 3);
                    }
                    break;
            }
        }

        @Override
        public void onItemCheckedChanged(CompoundButton buttonView, boolean isChecked, SettingsItem itemData) {
            if (itemData == null) {
                LogUtils.logError("SettingsContentsAdvanced", "itemData is null!!");
                return;
            }
            // The row model is updated before the preference is written, so a later rebind shows
            // the new state. The switch becomes 1 or 0 for applyItemValue.
            itemData.setChecked(isChecked);
            AdvancedSettingsFragment.this.applyItemValue(itemData.getPosition(), isChecked ? 1 : 0);
        }
    }
}
