/*
 * Shows one page of the favorites grid and turns its taps, long presses and edit buttons into
 * actions: opening the in-call screen, launching an app, opening a folder, apps or add-favorite
 * dialog, or clearing a slot. Grid positions map to a global favorites index as page times items
 * per page plus position, and FavoritesGridAdapter reads the same favorites list through
 * CarlinkManager. onAttach sets the listener, page size and manager, and onCreateView builds the
 * adapter and grid that every handler uses. Edit mode is a flag toggled by long press and cleared
 * by touches, removal or a delayed exit after Add.
 */
package com.dornero.uvs.carlink.ui.main;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.telecom.TelecomManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dornero.uvs.carlink.CarlinkManager;
import com.dornero.uvs.carlink.FavoriteInfoManager;
import com.dornero.uvs.carlink.MainActivity;
import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.dialog.ResetFolderDialog;
import com.dornero.uvs.carlink.launcher.AppInfo;
import com.dornero.uvs.carlink.launcher.MenuItem;
import com.dornero.uvs.carlink.ui.addapps.AddFavoriteFragment;
import com.dornero.uvs.carlink.ui.apps.AppsFragment;
import com.dornero.uvs.carlink.ui.folder.FolderFragment;
import com.dornero.uvs.carlink.util.CallStateMonitor;
import com.dornero.uvs.carlink.view.AutoResizeTextView;

public class FavoritesFragment extends Fragment implements View.OnTouchListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        ItemGridView.AdditionalButtonListener {

    /**
     * Implemented by the parent fragment; receives the tapped cell view for items whose
     * isManufacturerReady check passes.
     */
    public interface OnActionListener {
        void onItemAction(View view);
    }

    private int page;
    private int itemsPerPage;

    private FavoriteInfoManager favoritesManager = null;

    private ItemGridView gridView = null;
    private FavoritesGridAdapter adapter = null;
    /**
     * Grid position last chosen with the Remove button; it stays -1 until then, so
     * removeSelectedItem does nothing before any Remove press.
     */
    private int selectedPosition = -1;

    private boolean editMode = false;

    private OnActionListener listener = null;

    /**
     * Shared by onItemClick and onButtonClicked, so a tap on either path within 500 ms of the last
     * accepted tap on either path is dropped.
     */
    private long lastClickTime;

    public FavoritesFragment() {}

    /**
     * Page and edit mode travel in the arguments Bundle and are read back in onCreate, so they
     * survive the fragment being recreated.
     */
    public static FavoritesFragment newInstance(int favoritePage, boolean editMode) {
        FavoritesFragment fragment = new FavoritesFragment();
        Bundle args = new Bundle();
        args.putInt("FavoritePage", favoritePage);
        args.putBoolean("FavoriteEditMode", editMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Debounce: with the last accepted tap at 10000 ms and this one at 10300 ms, the
        // difference 300 is under 500 and the tap is ignored.
        if (SystemClock.elapsedRealtime() - lastClickTime < 500) {
            return;
        }

        lastClickTime = SystemClock.elapsedRealtime();

        MenuItem info = adapter.getFavoriteInfo(position);
        if (info != null) {
            if (info.isManufacturerReady()) {
                if (listener != null) {
                    listener.onItemAction(view);
                }
            } else if (info.isApps()) {
                ////////////////
                // APPS Button
                ////////////////
                showAppsDialog(position, false);
            } else if (info.isEmpty()) {
                ///////////////////////////////
                // Empty slot
                ///////////////////////////////
                Log.e("ui-fafr", "Item is not set. Open Item selection page.");
                handleEmptySlot(this.page, position);
            } else if (info.isSingle()) {
                //////////////////////////////////////////////////////////////////////////////////////
                // Launcher Button
                //// Check Phone Permission...
                //// If the phone permission is granted, show the in-call screen instead
                //////////////////////////////////////////////////////////////////////////////////////
                AppInfo appInfo = info.getApp(0);
                if (appInfo != null) {
                    // Stays false on older releases, while the call state is idle, or without
                    // phone permission, and then the app is launched normally.
                    boolean handled = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Category 4 is the phone launcher
                        if (info.getKind() == 4) {
                            // During a call the in-call screen is shown instead of the dialer
                            // (Lollipop or later).
                            if (!CallStateMonitor.getInstance().isCallIdle()){
                                handled = showInCallScreenIfPermitted();
                            }
                        }
                    }
                    if (!handled) {
                        CarlinkManager.getInstance().launchApp(appInfo, info.getKind());
                    }
                }
            } else if (info.isMultiple()) {
                ////////////
                // Folder
                ////////////
                ((MainActivity) getContext()).getScenario().onFinish();
                // The current scenario is finished before the folder dialog is opened for this
                // cell.
                showFolderDialog(view, this.page, position, info, false);
            }
        } else {
            Log.e("ui-fafr", "FavoriteInfo is null...");
        }
    }

    /**
     * Returns true in every case so the long press is consumed and no click follows it.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        MenuItem info = adapter.getFavoriteInfo(position);
        if (info == null) {
            return true;
        }

        if (info.isEmpty()) {
            // Cannot start editmode when the item is not set.
            return true;
        }

        if (this.page == 0 && position >= 4 && position < 8) {
            ////  Can't start edit mode at positions 4 to 7 of the first page...
            return true;
        }

        // A second long press on an eligible cell toggles edit mode off again; the position tells
        // the grid which cell started it.
        this.editMode = !this.editMode;
        this.gridView.setEditMode(this.editMode, position);

        return true;
    }

    /**
     * The listener is taken from the parent fragment only when the host is MainActivity; otherwise
     * it stays null and manufacturer-ready taps do nothing.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.listener = null;
        if (context instanceof MainActivity) {
            this.listener = (OnActionListener) getParentFragment();
        }

        // Same resource the adapter reads, so fragment and adapter agree on the global index
        // formula.
        this.itemsPerPage = context.getResources().getInteger(R.integer.config_count_favorite_items_per_page);

        this.favoritesManager = CarlinkManager.getInstance().getAppLoader();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments are expected to be present because instances are built through newInstance.
        this.page = args.getInt("FavoritePage");
        this.editMode = args.getBoolean("FavoriteEditMode", false);
        getActivity().getResources().getConfiguration();
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dornero.uvs.carlink.scenarioui.show");
        // Registered here and unregistered in onStop, so scenario broadcasts are received while
        // the fragment is started.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(scenarioReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(scenarioReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites, container, false);

        // The adapter is bound to this page, so every position lookup in this fragment goes
        // through it once onCreateView has run.
        this.adapter = new FavoritesGridAdapter(getActivity(), this.page);

        this.gridView = (ItemGridView) view.findViewById(R.id.gridview_favorites);
        this.gridView.setPage(this.page);
        this.gridView.setAdditionalButtonListener(this);
        this.gridView.setAdapter(this.adapter);
        this.gridView.setOnItemClickListener(this);
        this.gridView.setOnItemLongClickListener(this);

        // Touches on the root view reach onTouch, which leaves edit mode.
        view.setOnTouchListener(this);

        return view;
    }

    public void refreshItems() {
        this.adapter.notifyDataSetChanged();
    }

    private void showFolderDialog(View parent, int page, int position, MenuItem folderInfo, boolean isPressPreviewShowing) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Any folder dialog already showing is dismissed first, so only one is open at a time.
        Fragment prev = fm.findFragmentByTag("FolderDialog");
        if (prev != null) {
            DialogFragment newFragmentMsg = (DialogFragment) prev;
            newFragmentMsg.dismiss();
        }

        // Global index of the folder slot, passed as the dialog's title value; with 8 items per
        // page, page 1 position 2 gives 10.
        int title = page * getResources().getInteger(R.integer.config_count_favorite_items_per_page) + position;
        View anchorView = null;
        // The anchor is the first AutoResizeTextView child of the tapped cell, or the cell itself
        // when it has none.
        for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {
            anchorView = ((ViewGroup) parent).getChildAt(i);
            if (anchorView instanceof AutoResizeTextView) {
                break;
            } else {
                anchorView = null;
            }
        }

        if (anchorView == null) {
            anchorView = parent;
        }

        int[] lc = new int[2];
        anchorView.getLocationOnScreen(lc);

        // Screen point at the anchor's horizontal center and bottom edge; an anchor at (100, 200)
        // sized 80 by 30 gives (140, 230).
        lc[0] += anchorView.getWidth()/2;
        lc[1] += anchorView.getHeight();

        // Create and show the dialog.
        FolderFragment newFragment = FolderFragment.newInstance(title, folderInfo, isPressPreviewShowing, page, lc);
        newFragment.show(ft, "FolderDialog");
    }

    private void dismissFolderDialog() {
        // Runs from the scenario broadcast; any exception while dismissing is printed and
        // otherwise ignored.
        try {
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                FragmentTransaction ft = fm.beginTransaction();

                Fragment prev = fm.findFragmentByTag("FolderDialog");
                if (prev != null) {
                    DialogFragment newFragmentMsg = (DialogFragment) prev;
                    newFragmentMsg.dismiss();
                    ft.remove(prev);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void showAppsDialog(int position, boolean isDefaultMode) {
        // The dialog receives the global index, page times itemsPerPage plus this position.
        int title = position;

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment prev = fm.findFragmentByTag("AppsDialogFragment");
        if (prev != null) {
            ft.remove(prev);
        }
        // On the back stack, so Back removes the dialog and returns to the previous state.
        ft.addToBackStack(null);

        AppsFragment.AppsType appsType;
        // Pick mode is used when filling an empty slot on a page other than the first; a tap on
        // the Apps item passes false and opens NORMAL.
        if (isDefaultMode) {
            appsType = AppsFragment.AppsType.PICKMODE;
        } else {
            appsType = AppsFragment.AppsType.NORMAL;
        }

        // Create and show the dialog.
        AppsFragment newFragment = AppsFragment.newInstance(this.page * itemsPerPage + title, appsType);
        newFragment.show(ft, "AppsDialogFragment");
    }

    private void showAddFavoriteAppsDialog(int page, int position, int category) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment prev = fm.findFragmentByTag("AddFavoriteAppsFragment");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // The dialog gets the page, the global index and the slot's category;
        // executePendingTransactions runs the show at once instead of on a later main-loop pass.
        AddFavoriteFragment dialog = (AddFavoriteFragment) AddFavoriteFragment.newInstance(page, itemsPerPage*page + position, category);
        dialog.show(ft, "AddFavoriteAppsFragment");
        fm.executePendingTransactions();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1 with data marks the returned package and class as not supported; a
        // missing ItemPosition extra yields -1 and is skipped.
        if ((data != null) && (resultCode == 1)) {
            int itemIndex = data.getIntExtra("ItemPosition", -1);
            String packageName = data.getStringExtra("ItemPackage");
            String className = data.getStringExtra("ItemClass");

            if (itemIndex >= 0) {
                this.favoritesManager.notSupported(itemIndex, packageName, className);
            }
        } else {
            Log.e("ui-fafr", "resultCode=" + resultCode);
        }
    }

    @Override
    public void onButtonClicked(int buttonId, int page, int position) {
        if (SystemClock.elapsedRealtime() - lastClickTime < 500) {
            return;
        }

        lastClickTime = SystemClock.elapsedRealtime();

        // For Remove with country "kr", info must be non-null because isMultiple is called on it.
        MenuItem info = adapter.getFavoriteInfo(position);
        switch(buttonId) {
            case 1000:
                // Add button
                handleEmptySlot(page, position);
                // Edit mode is left 500 ms after Add rather than at once.
                scheduleEditModeExit();
                break;
            case 1001:
                // Remove button
                selectedPosition = position;
                if (isKoreaRegion() && info.isMultiple()) {
                    showResetFolderDialog();
                } else {
                    removeItemAt(position);
                }
                break;
            default:
                // Invalid button ID
                break;
        }
    }

    /**
     * True only when the app loader's country code equals "kr" exactly.
     */
    private boolean isKoreaRegion() {
        if (CarlinkManager.getInstance().getAppLoader().getCountry().equals("kr")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes the slot last chosen with the Remove button, if any.
     */
    public void removeSelectedItem() {
        if (selectedPosition >= 0) {
            removeItemAt(selectedPosition);
        }
    }

    private void showResetFolderDialog() {
        // Uses the child fragment manager, so the dialog belongs to this fragment; an existing one
        // is dismissed before a new one is shown.
        Fragment prev = getChildFragmentManager().findFragmentByTag("DialogResetFolder");
        if (prev != null) {
            DialogFragment newFragmentMsg = (DialogFragment) prev;
            newFragmentMsg.dismiss();
        }

        // Create and show the dialog.
        ResetFolderDialog newFragment = ResetFolderDialog.newInstance();
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        newFragment.show(ft, "DialogResetFolder");
    }

    private void scheduleEditModeExit() {
        // The Handler binds to the calling thread's looper, here the main thread where button
        // clicks arrive.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onEditModeStop();
            }
        }, 500);
    }

    @Override
    public void onEditModeStop() {
        if (this.editMode) {
            this.editMode = false;
            this.gridView.setEditMode(this.editMode, -1);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (isEditMode()) {
            onEditModeStop();
        }
        return false;
    }

    /**
     * The category is the slot item's kind, or 8 when the position has no item. The branch uses
     * the fragment's own page: the first page opens the add-favorite dialog with that category,
     * other pages open the apps dialog in pick mode without it.
     */
    private void handleEmptySlot(int page, int position) {
        MenuItem info = adapter.getFavoriteInfo(position);
        int category;
        if (info == null) {
            // Default category when the slot has no item
            category = 8;
        } else {
            category = info.getKind();
        }

        if (this.page == 0) {
            showAddFavoriteAppsDialog(page, position, category);
        } else {
            showAppsDialog(position, true);
        }
    }

    /**
     * Clears the global slot, e.g. with 8 per page, page 1 position 3 clears index 11, then leaves
     * edit mode.
     */
    public void removeItemAt(int position) {
        int itemIndex = this.page*this.itemsPerPage + position;
        this.favoritesManager.clearItem(itemIndex);
        onEditModeStop();
    }

    /**
     * Also invalidates the grid so it redraws at once.
     */
    public void refreshGrid() {
        this.adapter.notifyDataSetChanged();
        this.gridView.invalidate();
    }

    public boolean isEditMode() {
        return this.editMode;
    }

    /**
     * Returns false without READ_PHONE_STATE so the caller launches the app instead; otherwise
     * asks TelecomManager to show the in-call screen without the dialpad.
     */
    private boolean showInCallScreenIfPermitted() {
        if (ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        TelecomManager telecomManager = (TelecomManager) getActivity().getSystemService(Context.TELECOM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            telecomManager.showInCallScreen(false);
        }
        return true;
    }

    /**
     * Registered in onStart and unregistered in onStop, so it only acts while the fragment is
     * started.
     */
    private BroadcastReceiver scenarioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dornero.uvs.carlink.scenarioui.show".equals(action)) {
                // Dismiss the folder dialog
                dismissFolderDialog();
            }
        }
    };
}
