package com.dornero.uvs.carlink.ui.addapps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dornero.uvs.carlink.CarlinkManager;
import com.dornero.uvs.carlink.MainApplication;
import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.dialog.ConfigurableDialog;
import com.dornero.uvs.carlink.launcher.AppInfo;
import com.dornero.uvs.carlink.launcher.RecommendItem;
import com.dornero.uvs.carlink.FavoriteInfoManager;

import java.util.Locale;

/**
 * A page fragment to display apps in a {@link GridView}, either recommend apps or all apps.
 * The pager adapters of {@link AddFavoriteFragment} create the instances of
 * {@link AppsPageFragment}.
 *
 */
public class AppsPageFragment extends Fragment implements ItemSelectListener {
    private static final String TAG = AppsPageFragment.class.getSimpleName();
    /** The {@link GridView} hosting grid items for all apps. */
    private GridView allAppsGrid = null;
    /** The {@link GridView} hosting grid items for recommend apps. */
    private GridView recommendGrid = null;
    /** The {@link ListAdapter} for pane in {@link GridView} for all apps. */
    private AppGridAdapter allAppsAdapter = null;
    /** The {@link ListAdapter} for pane in {@link GridView} for recommend apps. */
    private RecommendGridAdapter recommendAdapter = null;
    /** An {@link Application} object which manages a {@link Context} in global.*/
    private MainApplication app = null;
    /** A type of home recommend app. */
    private int recommendType;
    /** A page number to display in this fragment. */
    private int pageNumber;
    /** An item position which app(s) will add into. */
    private int itemCount = -1;
    /** Whether this page shows recommend apps instead of all apps. */
    private boolean isRecommend = true;
    /** Instance of {@link FavoriteInfoManager} to update changes in favorites. */
    private FavoriteInfoManager appManager;
    /** Dialog asking whether to install a recommend app. */
    private ConfigurableDialog dialog;
    /** The recommend item shown in the dialog. */
    RecommendItem recommendItem = null;

    /**
     * Creates a new instance with its arguments.
     *
     * @param isRec           if true, this instance shows recommend apps, otherwise all apps.
     * @param page            A page number for this fragment, which can be used to differentiate
     *                        each page from others.
     * @param recommend       The type of recommended apps which will be shown at corresponding pane
     *                        of the panel.
     * @param index       The current item position where to install this fragment's app items.
     * @return A new instance of {@link AppsPageFragment}.
     */
    public static AppsPageFragment newInstance(boolean isRec, int page, int recommend, int index) {
        // These keys must match the ones read back when arguments are parsed below.
        AppsPageFragment fragment = new AppsPageFragment();
        Bundle args = new Bundle();
        args.putInt("AppsPage", page);
        args.putInt("AppsRecommendType", recommend);
        args.putInt("AppsItems", index);
        args.putBoolean("isRecommend", isRec);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        pageNumber = args.getInt("AppsPage");
        // A missing type falls back to 8; a missing item position falls back to -1.
        recommendType = args.getInt("AppsRecommendType", 8);
        itemCount = args.getInt("AppsItems", -1);
        isRecommend = args.getBoolean("isRecommend");
        appManager = CarlinkManager.getInstance().getAppLoader();
        app = (MainApplication) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                          Bundle savedInstanceState) {
        View root = null;

        // Only the grid and adapter for this page's kind are created. The other pair stays null,
        // and refreshGrids picks by the same flag.
        if (isRecommend) {
            root = inflater.inflate(
                    R.layout.fragment_recommend_apps, container, false);

            recommendAdapter = new RecommendGridAdapter(getContext(), pageNumber, recommendType,
                    this);

            recommendGrid = (GridView) root.findViewById(R.id.gridview_recommend_apps);
            // Consuming every MOVE event keeps the recommend grid from scrolling. Other events
            // return false, so taps still reach the items.
            recommendGrid.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        return true;
                    }
                    return false;
                }
            });
            recommendGrid.setAdapter(recommendAdapter);
        } else {
            root = inflater.inflate(R.layout.fragment_all_apps, container, false);

            allAppsAdapter = new AppGridAdapter(getContext(), pageNumber, recommendType,
                    this);

            allAppsGrid = (GridView) root.findViewById(R.id.gridview_apps);
            allAppsGrid.setAdapter(allAppsAdapter);
        }
        return root;
    }

    /**
     * Update data of list will show as recommend apps and app lists on pages at menu screen.
     */
    public void refreshGrids() {
        // A cached page whose view has not been created yet still has a null adapter and grid. The
        // resulting NullPointerException is logged and ignored.
        try {
            if (isRecommend) {
                recommendAdapter.notifyDataSetChanged();
                recommendGrid.invalidate();
            } else {
                allAppsAdapter.notifyDataSetChanged();
                allAppsGrid.invalidate();
            }
        } catch (NullPointerException N) {
            Log.d(TAG, "NullPointerException arise");
        }
    }
    @Override
    public void onItemSelected(int position, Object object) {
        // Fixed recommend items are ignored. Hidden ones are placed straight into the favorite
        // slot. Any other recommend item opens the store dialog instead. All apps items are always
        // placed directly.
        if (isRecommend) {
            RecommendItem rItem = (RecommendItem) object;
            if (rItem.isAppFixed()) {
                return;
            }
            if (rItem.isAppHidden()) {
                AppInfo appInfo = rItem.getAppInfo();
                appManager.setItemAt(itemCount, appInfo);
                ((AddFavoriteFragment)getParentFragment()).dismiss();
            } else {
                showRecommendDialog(rItem);
            }
        } else { //All apps
            AppInfo appInfo = (AppInfo) object;
            appManager.setItemAt(itemCount, appInfo);
            ((AddFavoriteFragment)getParentFragment()).dismiss();
        }
    }
    /**
     * Show the dialog that ask if you want to install recommend app.
     *
     * @param recommendItem The recommend item shown in the dialog message.
     */
    public void showRecommendDialog(RecommendItem recommendItem) {
        // The dialog is square, sized to the shorter screen side. For example, 1280×720 gives
        // 720×720.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int shortSideLength = Math.min(dm.widthPixels, dm.heightPixels);
        dialog = new ConfigurableDialog(getActivity(),
                R.layout.dialog_recommend, R.id.recommend_id, shortSideLength, shortSideLength);
        // The dialog cannot be cancelled, so only the yes and no buttons close it.
        dialog.setCancelable(false);
        if (recommendItem != null) {
            // The item is kept in a field because the yes handler reads it when clicked. Without
            // an item, the message text is left unset and yes launches nothing.
            this.recommendItem = recommendItem;
            String dialog_install_message = getResources().getString(
                    R.string.settings_contents_recommend_message);
            String content = String.format(dialog_install_message, this.recommendItem.getTitle());
            TextView textView = (TextView) dialog.findViewById(R.id.dialog_recommend_text);
            textView.setText(colorizeText(content));
        }
        dialog.findViewById(R.id.dialog_recommend_no).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                    }
                });
        dialog.findViewById(R.id.dialog_recommend_yes).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (AppsPageFragment.this.recommendItem != null) {
                            CarlinkManager.getInstance().launchStoreFor(
                                    AppsPageFragment.this.recommendItem);
                        }
                        dismissDialog();
                    }
                });
        dialog.show();
    }

    /**
     * Cancel the dialog, this method is used for removing resources of the dialog.
     */
    protected void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Return the highlighted appName of Recommend dialog
     * @return Spannable, the highlighted appName of Recommend dialog
     */
    public SpannableString colorizeText(String text) {
        // Only ko and en get a colored range, at fixed offsets from the start and end of the text.
        // Any other language leaves start and end at 0, so the empty span colors nothing. Text
        // shorter than those offsets makes setSpan throw.
        SpannableString spannable = new SpannableString(text);
        Locale current = getResources().getConfiguration().locale;
        String language = current.getLanguage();
        int start = 0, end = 0;
        String colorString = "#0070BB";
        switch (language){
            case "ko":
                start = 4;
                end = text.length() - 19;
                break;
            case "en":
                start = 68;
                end = text.length() - 1;
                break;
        }
        spannable.setSpan(new ForegroundColorSpan(Color.parseColor(colorString)), start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
