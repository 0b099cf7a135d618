/*
 * Builds the basic settings screen as a list of switch rows mirrored from CarlinkPreferences, and
 * writes each toggle back to those preferences. onCreate reads the preferences once to create the
 * rows, stored in items by row id with their display order in itemIds, and onCreateView hands that
 * same array to the RecyclerView adapter. From onStart to onStop the fragment listens for
 * preference changes; each change, and each onResume, calls refresh, which runs syncItems and
 * redraws only when a row differs. Toggling a switch goes through ItemViewHolder to
 * applyItemValue, whose preference write comes back as a change event.
 */
package com.dornero.uvs.carlink.ui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.preference.CarlinkPreferences;
import com.dornero.uvs.carlink.scenario.PermissionHelper;
import com.dornero.uvs.carlink.util.AnalyticsTracker;
import com.dornero.uvs.carlink.util.DebugProperties;
import com.dornero.uvs.carlink.util.LogUtils;
import com.dornero.uvs.core.api.SdcInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Basic settings always has rows 0 to 3. Row 4, start full screen, is added only when the last
 * connection vendor is "symc" or the debug property forces it.
 */
public class BasicSettingsFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in onCreate and null before then; syncItems checks for null. Every read and write of
     * settings in this fragment goes through this object.
     */
    private CarlinkPreferences preferences;
    private PermissionHelper permissionHelper;
    /**
     * The host cast to SettingsListener, or null when the cast in onAttach fails.
     */
    private SettingsListener listener;

    /**
     * Rows keyed by row id, the same number each SettingsItem is built with and that
     * applyItemValue switches on. Created in onCreate.
     */
    private SparseArray<SettingsItem> items;
    /**
     * Display order: adapter position p shows items.get(itemIds.get(p)). It holds four ids, or
     * five when row 4 was added.
     */
    private List<Integer> itemIds;

    private RecyclerView recyclerView;
    /**
     * Null until onCreateView runs; refresh checks it, so an earlier preference change only
     * updates the row data.
     */
    private RecyclerView.Adapter adapter;

    public BasicSettingsFragment() {
        super();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement SettingsListener throws ClassCastException here, which is
        // caught so the attach still completes.
        try {
            this.listener = (SettingsListener) context;
        } catch (ClassCastException e) {
            this.listener = null;
            LogUtils.logError("SettingsContentsBasic", "must implement ISettingsListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must be set before syncItems can do anything, since syncItems returns false while
        // preferences is null.
        this.preferences = CarlinkPreferences.getInstance();

        this.itemIds = new ArrayList<>();
        this.items = new SparseArray<>();

        // Whether row 4 exists is decided once, here. syncItems never adds, removes or updates row
        // 4.
        boolean isSdcEnabled = false;
        String latestConnectionInfo = this.preferences.getLatestConnectionInfo();
        // The vendor is read only when the stored connection info parses as valid.
        SdcInfo info = new SdcInfo(latestConnectionInfo, 1);
        if (info.isValid()) {
            String connectedSdc = info.getVendor();
            // The comparison is exact and case-sensitive, so any other spelling of the vendor
            // leaves row 4 out unless the debug property adds it.
            if (connectedSdc.equals("symc")) {
                isSdcEnabled = true;
            }
        }
        // Built from the host activity, so it depends on onCreate running while the fragment is
        // attached.
        this.permissionHelper = new PermissionHelper(getActivity());
        // The debug property "symc" set to "true" adds row 4 whatever the connection info says.
        String value = DebugProperties.getInstance().getProperty("symc");
        if (value.equals("true")) {
            Log.w("SettingsContentsBasic", "symc test property in carlink/set.properties ON!!");
            isSdcEnabled = true;
        }
        // Each row is built from the current preferences, stored in items under its id, then
        // appended to itemIds; the append order is the display order.
        SettingsItem privacyModeItemData = new SettingsItem(0);
        privacyModeItemData
                .setEnabled(this.preferences.isPrivacySetEnabled())
                .setTitleRes(R.string.settings_contents_basic_privacy)
                .setHasSwitch(true).setChecked(this.preferences.isPrivacySet());
        this.items.put(0, privacyModeItemData);
        this.itemIds.add(0);

        // The switch is on only when the stored orientation lock equals 2. Example: 2 shows it on,
        // while 0 or 1 shows it off. syncItems uses the same test, so both places must change
        // together.
        SettingsItem autoOrientationItemData = new SettingsItem(1);
        autoOrientationItemData
                .setEnabled(this.preferences.isOrientationLockEnabled())
                .setTitleRes(R.string.settings_contents_basic_orientation)
                .setHasSwitch(true)
                .setChecked(this.preferences.getOrientationLock() == 2);
        this.items.put(1, autoOrientationItemData);
        this.itemIds.add(1);

        SettingsItem autoBrightnessItemData = new SettingsItem(2);
        autoBrightnessItemData
                .setEnabled(this.preferences.isBrightnessControlEnabled())
                .setTitleRes(R.string.settings_contents_basic_auto_brightenss)
                .setHasSwitch(true)
                .setChecked(this.preferences.isBrightnessControl());
        this.items.put(2, autoBrightnessItemData);
        this.itemIds.add(2);

        SettingsItem lowBatteryItemData = new SettingsItem(3);
        // This row is always enabled, so syncItems compares only its checked state.
        lowBatteryItemData
                .setEnabled(true)
                .setTitleRes(R.string.settings_contents_basic_low_battery)
                .setHasSwitch(true)
                .setChecked(this.preferences.isLowBatteryActionValue());
        this.items.put(3, lowBatteryItemData);
        this.itemIds.add(3);

        // Because syncItems skips this row, a full-screen preference changed elsewhere shows only
        // after onCreate runs again.
        if (isSdcEnabled) {
            SettingsItem startFullScreenItemData = new SettingsItem(4);
            startFullScreenItemData.setEnabled(true)
                    .setTitleRes(R.string.settings_contents_basic_full_screen)
                    .setHasSwitch(true)
                    .setChecked(this.preferences.isStartFullScreen());
            this.items.put(4, startFullScreenItemData);
            this.itemIds.add(4);
        }
        // Produces the screen name "setting-SettingsContentsBasic".
        AnalyticsTracker.getInstance().trackScreen(String.format("%s-%s", "setting", "SettingsContentsBasic"));
    }


    /**
     * Refreshing here picks up preference changes made while the listener was removed, between
     * onStop and the next onStart.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.refresh();
    }

    /**
     * Relies on onCreate having filled items, since the adapter keeps this reference rather than
     * building its own list.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_contents, container, false);
        this.recyclerView = view.findViewById(R.id.settings_contents_recyclerview);
        // The adapter receives the same SparseArray instance, so changes made by syncItems show
        // after notifyDataSetChanged.
        this.adapter = new ItemAdapter(this.items);
        this.recyclerView.setAdapter(this.adapter);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        this.recyclerView.setLayoutManager(mLayoutManager);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from here to onStop; changes made while stopped are caught by the
        // refresh in onResume.
        this.preferences.addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        this.preferences.removeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
        LogUtils.logVerbose("SettingsContentsBasic", "onSharedPreferenceChanged");
        // Any key triggers a full sync; syncItems then decides whether a redraw is needed.
        refresh();
    }

    /**
     * Copies preference state into rows 0 to 3 and returns true only if something differed. Before
     * onCreate() has filled items, it returns false.
     */
    private boolean syncItems() {
        boolean changed = false;
        if ((this.items == null) || this.items.size() <= 0) {
            LogUtils.logError("SettingsContentsBasic", "view is not ready!!");
            return false;
        }

        if (this.preferences == null) {
            LogUtils.logError("SettingsContentsBasic", "preference is not ready!!");
            return false;
        }

        // For each row, enabled and checked are compared separately and only the differing field
        // is written; changed records whether any field did.
        SettingsItem privacyItemData = this.items.get(0);
        if (privacyItemData != null) {
            if (privacyItemData.isEnabled() != this.preferences.isPrivacySetEnabled()) {
                privacyItemData.setEnabled(this.preferences.isPrivacySetEnabled());
                changed = true;
            }
            if (privacyItemData.isChecked() != this.preferences.isPrivacySet()) {
                privacyItemData.setChecked(this.preferences.isPrivacySet());
                changed = true;
            }
        }

        SettingsItem orientationItemData = this.items.get(1);
        if (orientationItemData != null) {
            if (orientationItemData.isEnabled() != this.preferences.isOrientationLockEnabled()) {
                orientationItemData.setEnabled(this.preferences.isOrientationLockEnabled());
                changed = true;
            }
            if (orientationItemData.isChecked() != (this.preferences.getOrientationLock() == 2)) {
                orientationItemData.setChecked(this.preferences.getOrientationLock() == 2);
                changed = true;
            }
        }

        SettingsItem brightnessControlItemData = this.items.get(2);
        if (brightnessControlItemData != null) {
            if (brightnessControlItemData.isEnabled() != this.preferences.isBrightnessControlEnabled()) {
                brightnessControlItemData.setEnabled(this.preferences.isBrightnessControlEnabled());
                changed = true;
            }
            if (brightnessControlItemData.isChecked() != this.preferences.isBrightnessControl()) {
                brightnessControlItemData.setChecked(this.preferences.isBrightnessControl());
                changed = true;
            }
        }

        SettingsItem lowBatteryItemData = this.items.get(3);
        if (lowBatteryItemData != null) {
            if (lowBatteryItemData.isChecked() != this.preferences.isLowBatteryActionValue()) {
                lowBatteryItemData.setChecked(this.preferences.isLowBatteryActionValue());
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Only turning the option on clears the set and no-set flags and sets the value to 0. The
     * change callback is then fired for "up_lowbattery_value" so listeners react to the reset.
     */
    public void resetLowBatteryOptions(boolean isLowBatteryActionValue) {
        if (isLowBatteryActionValue){
            this.preferences.setLowBatteryActionSet(false);
            this.preferences.setLowBatteryActionNoSet(false);
            this.preferences.setLowBatteryValue(0);
            // The callback is called directly with the key and a null preferences argument, so
            // listeners are told of the reset under that key.
            this.preferences.onSharedPreferenceChanged(null, "up_lowbattery_value");
        }
    }

    /**
     * Position is the row id, 0 to 4. Any other value is logged and nothing is written.
     */
    private void applyItemValue(int position, boolean isChecked) {
        LogUtils.logDebug("SettingsContentsBasic", "itemId %d was set %b", position, isChecked);
        switch(position) {
            case 0:
                this.preferences.setPrivacySet(isChecked);
                break;
            case 1:
                this.preferences.setOrientationLockOn(isChecked);
                break;
            case 2:
                this.preferences.setBrightnessControl(isChecked);
                break;
            // Example: switching the row on stores true, then clears both flags and sets the value
            // to 0; switching it off stores false and nothing else.
            case 3:
                // The new value is stored first, and then the dependent options are reset.
                this.preferences.setLowBatteryActionValue(isChecked);
                this.resetLowBatteryOptions(isChecked);
                break;
            case 4:
                this.preferences.setStartFullScreen(isChecked);
                break;
            default:
                LogUtils.logError("SettingsContentsBasic", "unknown item id (%d)", position);
        }
    }

    /**
     * syncItems runs on every call, so row data updates even before the adapter exists; only the
     * redraw needs the adapter. setItems passes the array the adapter already holds.
     */
    public void refresh() {
        if (this.syncItems()) {
            if (this.adapter != null && this.items != null) {
                ((ItemAdapter)this.adapter).setItems(this.items);
                this.adapter.notifyDataSetChanged();
            }
        }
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
            // Each row is 16.89% of the list's current height. Example: 600 px gives 101 px.
            params.height = (int)(BasicSettingsFragment.this.recyclerView.getHeight() * 0.1689f);
            // The height is set once per created holder, so it reflects the list height when that
            // holder was made; recycled holders keep it.
            view.setLayoutParams(params);
            return new ItemViewHolder(view);
        }

        /**
         * Reads the fragment's items, not the adapter's own field; both refer to the same array.
         */
        @Override
        public void onBindViewHolder(final ItemViewHolder holder, final int position) {
            // The adapter position is mapped through itemIds, so display order follows itemIds
            // rather than SparseArray key order.
            holder.bind(BasicSettingsFragment.this.items.get(BasicSettingsFragment.this.itemIds.get(position)));
        }
        @Override
        public int getItemCount() {
            if (BasicSettingsFragment.this.items == null) {
                LogUtils.logError("SettingsContentsBasic", "data is not ready!!");
                return 0;
            }
            // items.size() equals itemIds.size() because onCreate adds to both together;
            // onBindViewHolder depends on that to stay inside itemIds.
            return BasicSettingsFragment.this.items.size();
        }
    }

    /**
     * Supplies the row callbacks that SettingsItemViewHolder declares, and routes toggles to the
     * fragment.
     */
    private class ItemViewHolder extends SettingsItemViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * No basic row opens a page, so a click does nothing beyond logging null data.
         */
        @Override
        public void onItemClick(View v, SettingsItem itemData) {
            if (itemData == null) {
                LogUtils.logError("SettingsContentsBasic", "itemData is null!!");
            }
        }

        @Override
        public void onItemCheckedChanged(CompoundButton buttonView, boolean isChecked, SettingsItem itemData) {
            if (itemData == null) {
                LogUtils.logError("SettingsContentsBasic", "itemData is null!!");
                return;
            }
            // Updating the row before the write means the sync that the write triggers finds this
            // row's checked state already matching.
            itemData.setChecked(isChecked);
            // The preference write fires onSharedPreferenceChanged, which calls refresh.
            BasicSettingsFragment.this.applyItemValue(itemData.getPosition(), isChecked);
        }
    }
}
