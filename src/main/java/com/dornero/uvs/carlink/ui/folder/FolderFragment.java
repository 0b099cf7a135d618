/*
 * Shows one favorite folder as a borderless popup whose arrow points at the folder icon's screen
 * position given to newInstance(). Arguments are read in onCreate(), the grid and its
 * FolderAdapter are built in onCreateView(), and the system UI is hidden in onResume() and again
 * each time it reappears. A click on an app hands it to CarlinkManager.onHotkeyPressed(), while a
 * click on the add cell opens AddFavoriteFragment. Remove buttons arrive through onButtonClicked()
 * and change the folder through FavoriteInfoManager.setCategory(). The edit mode flag lives in the
 * fragment and is pushed into both the adapter and the grid when a long press toggles it or
 * onEditModeStop() ends it.
 */
package com.dornero.uvs.carlink.ui.folder;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.dornero.uvs.carlink.CarlinkManager;
import com.dornero.uvs.carlink.FavoriteInfoManager;
import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.launcher.AppInfo;
import com.dornero.uvs.carlink.launcher.MenuItem;
import com.dornero.uvs.carlink.ui.addapps.AddFavoriteFragment;
import com.dornero.uvs.carlink.ui.main.ItemGridView;
import com.dornero.uvs.carlink.util.AnalyticsTracker;
import com.dornero.uvs.carlink.util.LogUtils;
import com.dornero.uvs.carlink.util.SystemUiHelper;

/**
 * Popup listing the apps of one favorite folder. It listens to the FavoriteInfoManager between
 * onCreate(Bundle) and onDestroy(), so changes made elsewhere refresh the grid. A long press toggles edit mode,
 * which also drops the add cell from the grid.
 */
public class FolderFragment extends DialogFragment implements View.OnTouchListener,
	FavoriteInfoManager.Listener, ItemGridView.AdditionalButtonListener {
	private static final String TAG = FolderFragment.class.getSimpleName();

	private ItemGridView gridView;
	private FolderAdapter adapter;
	/**
	 * Time of the last accepted click on the elapsedRealtime clock, used to drop repeated clicks.
	 */
	private long lastClickTime;

	private FavoriteInfoManager appManager = null;
	/**
	 * Folder index into the favorites list; it also goes to AddFavoriteFragment and
	 * onHotkeyPressed().
	 */
	private int folderItemKey = -1;
	private int recommendType;
	private boolean editMode = false;
	/**
	 * Screen x and y of the anchor: x centers the arrow, and y becomes its top margin.
	 */
	private int[] folderPosition;
	private int pageNum = -1;

	Handler handler = new Handler();

	/**
	 * flag becomes the folder index; favorite contributes only its kind.
	 */
	public static FolderFragment newInstance(int flag, MenuItem favorite, boolean isEditMode, int pageNum, int[] folderPosition) {
		FolderFragment fragment = new FolderFragment();
		Bundle args = new Bundle();
		args.putInt("FolderItemKey", flag);
		args.putInt("FolderItemRecommendType", favorite.getKind());
		args.putBoolean("FolderEditMode", isEditMode);
		args.putInt("pageNum", pageNum);
		args.putIntArray("FolderPosition", folderPosition);

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(TAG, "onCreate : " + savedInstanceState);
		// Two-element default, kept only when there are no arguments.
		this.folderPosition = new int[2];
		Bundle args = getArguments();
		if (args != null) {
			this.folderItemKey = args.getInt("FolderItemKey");
			// Kind falls back to 8 when the argument is absent.
			this.recommendType = args.getInt("FolderItemRecommendType", 8);
			this.editMode = args.getBoolean("FolderEditMode", false);
			this.pageNum = args.getInt("pageNum");
			this.folderPosition = args.getIntArray("FolderPosition");
		}

		appManager = CarlinkManager.getInstance().getAppLoader();
		// Paired with removeListener in onDestroy(), so onChanged only arrives while this fragment is
		// registered.
		appManager.addListener(this, null);

		AnalyticsTracker.getInstance().trackScreen(String.format("%s", "folder"));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		appManager.removeListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A saved edit mode overrides the one from the arguments, so a recreated popup keeps the
		// mode that onSaveInstanceState() stored.
		if (savedInstanceState != null) {
			editMode = savedInstanceState.getBoolean("FolderEditMode", false);
		}

		// requestFeature must run before the dialog's content is set, which DialogFragment does
		// after onCreateView() returns.
		Window window = getDialog().getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Not touch modal with watch outside lets touches outside the popup reach the windows
		// behind it; hideSystemUi() later clears not focusable.
		window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
			WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

		View v =inflater.inflate(R.layout.fragment_folder, container, false);

		v.setOnTouchListener(this);

		int [] location = this.folderPosition;

		LinearLayout layout =(LinearLayout) v.findViewById(R.id.gridFolderArrowLayout);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getLayoutParams();

		// Converting px to dp and back yields the same pixel width: 48 px at density 2 gives 24
		// dp, then 48 px again.
		float dp = getResources().getDimension(R.dimen.folder_layer_arrow_width)
				/ getResources().getDisplayMetrics().density;
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());

		// Centers the arrow on the anchor: an anchor x of 300 with a 48 px arrow gives a left
		// margin of 276.
		lp.leftMargin = (int) (location[0] - (px/2));
		lp.topMargin = location[1];

		layout.setLayoutParams(lp);

		// The adapter receives the edit mode already restored from the saved state, if any.
		this.adapter = new FolderAdapter(getContext(), this.folderItemKey, this.editMode);

		this.gridView = (ItemGridView) v.findViewById(R.id.gridFolderContents);

		this.gridView.setAdapter(this.adapter);

		this.gridView.setAdditionalButtonListener(this);

		this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				// Ignore clicks that follow the previous one within 500 ms
				if(SystemClock.elapsedRealtime() - lastClickTime < 500){
					return;
				}
				lastClickTime = SystemClock.elapsedRealtime();

				// The cell after the last app is the add button
				if (position == FolderFragment.this.adapter.getItemCount()) {
					// Any AddFavoriteAppsFragment still present is removed in the same transaction
					// that shows the new one, and the back stack entry lets Back pop it.
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					Fragment prev = getFragmentManager().findFragmentByTag("AddFavoriteAppsFragment");
					if (prev != null) {
						transaction.remove(prev);
					}
					transaction.addToBackStack((String) null);
					DialogFragment fragment = AddFavoriteFragment.newInstance(pageNum, folderItemKey, recommendType);
					fragment.show(transaction, "AddFavoriteAppsFragment");
				} else {
					AppInfo item = FolderFragment.this.adapter
							.getFolderItem(position);
					if (item != null) {
						Log.w("Hotkey", String.format("set latest app in folder: category:%d, appInfo:%s", recommendType, item));
						// The folder key goes along with the app so the hotkey handler knows which
						// folder it came from.
						CarlinkManager.getInstance().onHotkeyPressed(item, folderItemKey);
					}
				}
			}
		});

		this.gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				// A long press on the add cell changes nothing, but returning true still consumes
				// it, so no click follows.
				if (position != FolderFragment.this.adapter.getItemCount()) {
					FolderFragment.this.editMode = (!FolderFragment.this.editMode);

					FolderFragment.this.adapter.setEditMode(FolderFragment.this.editMode);
					FolderFragment.this.gridView.setEditMode(FolderFragment.this.editMode, -1);
				}

				return true;
			}
		});
		
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.getDialog().getWindow().getDecorView()
				.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						// Hide the system UI again as soon as it is shown
						if (!SystemUiHelper.hasImmersiveFlags(visibility)) {
							LogUtils.logVerbose(TAG, "onSystemUiVisibilityChange : show (visibility flag : 0x%X)", visibility);
							hideSystemUi();
						}
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();
		hideSystemUi();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.i(TAG, "onSaveInstanceState");
		// Read back in onCreateView() when the popup is recreated.
		outState.putBoolean("FolderEditMode", this.editMode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "request=" + requestCode + ", result=" + resultCode + ", data=" + data);

		// Only result code 1 is handled; a negative or missing ItemPosition skips notSupported().
		if (resultCode == 1) {
			int position = data.getIntExtra("ItemPosition", -1);
			String packageName = data.getStringExtra("ItemPackage");
			String className = data.getStringExtra("ItemClass");
			if (position >= 0)
				this.appManager.notSupported(position, packageName, className);
		} else {
			Log.e(TAG, "resultCode=" + resultCode);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public void onButtonClicked(int id, int position, int button) {
		// 1000 and 1001 are the same ids the adapter uses to align the add and remove buttons; the
		// third argument, not position, is passed to onItemRemoved() as the item index.
		switch (id) {
		case 1000:
			Log.i(TAG, "No action in folder for Add button.");
			break;
		case 1001:
			onItemRemoved(button);
			break;
		}
		
	}

	@Override
	public void onEditModeStop() {
		// The grid and adapter are updated before the notify, so the recount includes the add cell
		// again.
		this.editMode = false;

		this.gridView.setEditMode(this.editMode, -1);

		this.adapter.setEditMode(this.editMode);

		this.adapter.notifyDataSetChanged();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Back first leaves edit mode; only a Back outside edit mode reaches the default
		// dismissal.
		Dialog dialog = new Dialog(getContext(), getTheme()){
			@Override
			public void onBackPressed() {
				if(editMode) {
					onEditModeStop();
				} else {
					super.onBackPressed();
				}
			}
		};
		return dialog;
	}

	/**
	 * Runs from onResume() and whenever the system UI reappears. It clears the not-focusable flag set at
	 * creation, makes the window full size and transparent, and reapplies the SystemUiHelper
	 * flags.
	 */
	private void hideSystemUi() {
		Window window = getDialog().getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		LogUtils.logVerbose(TAG, "hide SystemUiVisibility");
		SystemUiHelper.applyUiFlags(window.getDecorView());
	}
		
	private void onItemRemoved(int position) {		
		// setCategory returns the number of items left in the folder. When none remain, dismiss() runs
		// instead of a refresh.
		int nItemCount = this.appManager.setCategory(this.folderItemKey, position);
		if (nItemCount == 0) {
			dismiss();
		} else {
			refreshGrid();
		}
	}

	@Override
	public void onChanged() {
		refreshGrid();
	}
	/**
	 * Reloads the folder's apps through the adapter and redraws the grid; onChanged() and
	 * onItemRemoved() both end here.
	 */
	public void refreshGrid() {
		adapter.notifyDataSetChanged();
		gridView.invalidate();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Both the frame and the touch are in screen coordinates, so the popup window's offset
		// does not matter. Inside the frame a touch only leaves edit mode; outside it, dismiss() runs.
		// Returning false leaves the touch unconsumed.
		View folder = v.findViewById(R.id.gridFolderContentsLayout);
		int [] location = new int[2];
		folder.getLocationOnScreen(location);
		Rect frame = new Rect(location[0], location[1],
				location[0]+folder.getWidth(), location[1]+folder.getHeight());
				
		if(frame.contains((int)event.getRawX(), (int)event.getRawY())) {
			if(editMode) {
				onEditModeStop();
			}
		} else {
			dismiss();
		}
		
		return false;
	}
}
