/*
 * Builds a small popup whose arrow is centered on the anchor x coordinate given to newInstance()
 * and whose contents are moved above the anchor y coordinate after their first layout. The home
 * button shows VendorResolver's unsupported icon and the PiP button shows a tinted drawable.
 * onClick() forwards 1 for home and 2 for PiP to the listener set through setListener(). Window
 * flags are set in onCreateView(), and the system UI is hidden again in onResume() and whenever it
 * reappears, in the same way as FolderFragment.
 */
package com.dornero.uvs.carlink.ui.folder;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.dornero.uvs.carlink.CarlinkManager;
import com.dornero.uvs.carlink.FavoriteInfoManager;
import com.dornero.uvs.carlink.MainApplication;
import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.VendorResolver;
import com.dornero.uvs.carlink.util.LogUtils;
import com.dornero.uvs.carlink.util.PressedTintDrawable;
import com.dornero.uvs.carlink.util.SystemUiHelper;

/**
 * Popup with a home button and a PiP button that report the choice to a ManufacturerListener.
 * Unlike FolderFragment, its contents sit above the anchor point, and a touch outside them calls
 * dismiss().
 */
public class ManufacturerFragment extends DialogFragment implements View.OnClickListener, View.OnTouchListener  {
	private static final String TAG = ManufacturerFragment.class.getSimpleName();

	public interface ManufacturerListener {
		public void onSelect(int type);
	}

	private FavoriteInfoManager appManager = null;
	private RelativeLayout folderContents;

	private ImageView homeButton = null;
	private TextView homeLabel = null;
	private ImageView pipButton = null;
	private TextView pipLabel = null;
	/**
	 * Optional; onClick() sends nothing while it is null.
	 */
	private ManufacturerListener listener = null;

	/**
	 * Pressed tint for the PiP icon, replaced from colorfilter_pressed_effect in onCreate() before
	 * the view is built.
	 */
	private int filterColor = 0x99000000;

	/**
	 * Screen x and y of the anchor: x centers the arrow, and y is the point the contents must end
	 * above.
	 */
	private int[] folderPosition;

	Handler handler = new Handler();

	/**
	 * Returns the DialogFragment type, so a caller has to cast before calling setListener().
	 */
	public static DialogFragment newInstance(int[] folderPosition) {
		DialogFragment fragment = new ManufacturerFragment();
		Bundle args = new Bundle();
		args.putIntArray("ManufacturerFolderPosition", folderPosition);

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		// Two-element default, kept only when there are no arguments.
		folderPosition = new int[2];
		Bundle args = getArguments();
		if (args != null) {
			this.folderPosition = args.getIntArray("ManufacturerFolderPosition");
		}

		this.appManager = CarlinkManager.getInstance().getAppLoader();

		// The cast requires the hosting application to be MainApplication, and getActivity() must
		// return the attached activity, which holds during onCreate().
		this.filterColor = ((MainApplication)getActivity().getApplication()).getResources()
				.getInteger(R.integer.colorfilter_pressed_effect);
	}

	/**
	 * The listener is not stored in the arguments, so a fragment recreated by the system has none
	 * until this is called again.
	 */
	public void setListener(ManufacturerListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Window window = this.getDialog().getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		// Same flags as FolderFragment: touches outside pass to the windows behind, and
		// hideSystemUi() clears not focusable later.
		window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_FULLSCREEN
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_FULLSCREEN
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Entry and exit use the FolderFragment animation style.
		window.setWindowAnimations(R.style.FolderFragmentAnimations);

		final View view = inflater.inflate(R.layout.fragment_manufacturer, container, false);
		view.setOnTouchListener(this);

		this.homeButton = (ImageView) view.findViewById(R.id.btn_manufacturer_home);
		this.homeLabel = ((TextView) view.findViewById(R.id.label_manufacturer_home));
		this.pipButton = (ImageView) view.findViewById(R.id.btn_manufacturer_pip);
		this.pipLabel = ((TextView) view.findViewById(R.id.label_manufacturer_pip));

		VendorResolver vendorManager = CarlinkManager.getInstance().getVendorManager();
		// The home icon is used as given, without the pressed tint that the PiP icon gets.
		this.homeButton.setImageDrawable(vendorManager.getUnsupportedIcon());

		Drawable pipIcon = ContextCompat.getDrawable(getContext(), R.drawable.pip);
		pipIcon = new PressedTintDrawable(pipIcon, filterColor);
		this.pipButton.setImageDrawable(pipIcon);

		this.homeButton.setOnClickListener(this);
		this.pipButton.setOnClickListener(this);

		int [] location = this.folderPosition;

		RelativeLayout mainlayout =(RelativeLayout) view.findViewById(R.id.gridFolderArrowLayout);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mainlayout.getLayoutParams();

		// Both round trips through dp give back the arrow's width and height in pixels.
		float dp = getResources().getDimension(R.dimen.folder_layer_arrow_width)
				/ getResources().getDisplayMetrics().density;
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
		
		float dp2 = getResources().getDimension(R.dimen.folder_layer_arrow_height)
				/ getResources().getDisplayMetrics().density;
		
		float px2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp2, getResources().getDisplayMetrics());

		// Centers the arrow: an anchor x of 300 and a 48 px arrow give a left margin of 276.
		layoutParams.leftMargin = (int) (location[0] - (px/2));
		mainlayout.setLayoutParams(layoutParams);

		this.folderContents = ((RelativeLayout)view.findViewById(R.id.gridFolderContentsLayout));
		// Place the contents above the anchor once their height is known
		this.folderContents.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						} else {
							view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}

						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) folderContents.getLayoutParams();
						// The contents end one arrow height above the anchor: y 500, contents 200
						// px tall and a 20 px arrow give a top margin of 280.
						layoutParams.topMargin = (int) (location[1] - folderContents.getHeight() - px2);
						// The margin changes after layout has already run, so a new layout pass is
						// needed for it to take effect.
						folderContents.requestLayout();
					}
				});

		return view;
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

	/**
	 * Screen coordinates on both sides. A touch outside the contents calls dismiss(), a touch inside
	 * does nothing here, and returning false leaves the touch unconsumed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int [] location = new int[2];
		this.folderContents.getLocationOnScreen(location);
		Rect frame = new Rect(location[0], location[1],
				location[0]+this.folderContents.getWidth(), location[1]+this.folderContents.getHeight());
		
		if(!frame.contains((int)event.getRawX(), (int)event.getRawY())) {
			dismiss();
		}
		
		return false;
	}

	@Override
	public void onClick(View view) {
		// Home maps to 1 and PiP to 2; other ids are only logged.
		if (view.getId() == R.id.btn_manufacturer_home) {
			if (this.listener != null)
				this.listener.onSelect(1);
		} else if (view.getId() == R.id.btn_manufacturer_pip) {
			if (this.listener != null)
				this.listener.onSelect(2);
		} else {
			Log.e(TAG, "Unknown button id." + view.getId());
		}
	}

	/**
	 * Runs from onResume() and whenever the system UI reappears. It clears the not-focusable flag, makes
	 * the window full size and transparent, and reapplies the SystemUiHelper flags.
	 */
	private void hideSystemUi() {
		Window window = getDialog().getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		LogUtils.logVerbose(TAG, "hide SystemUiVisibility");
		SystemUiHelper.applyUiFlags(window.getDecorView());
	}
}
