/*
 * Shows a full-screen dialog that searches apps by label as the user types. The sorted app list is
 * fetched once in onCreate. Each text change replaces searchResults with the case-insensitive
 * substring matches, and the result adapter then redraws from that field. An empty query clears
 * the results, and an empty result set hides the grid background and shows the no-result text.
 * Tapping a result clears the query and hands the app to CarlinkManager.onHotkeyPressed with -1;
 * on every resume the window is made focusable, full size and black.
 */
package com.dornero.uvs.carlink.ui.apps;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornero.uvs.carlink.CarlinkManager;
import com.dornero.uvs.carlink.MainApplication;
import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.launcher.AppInfo;
import com.dornero.uvs.carlink.util.LogUtils;
import com.dornero.uvs.carlink.util.PressedTintDrawable;
import com.dornero.uvs.carlink.util.SystemUiHelper;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends androidx.fragment.app.DialogFragment {

    private static final String TAG = SearchFragment.class.getSimpleName();

    private List<AppInfo> allApps;
    private List<AppInfo> searchResults;
    private GridView resultGrid;
    private SearchResultAdapter resultAdapter;
    private TextView noResultView;
    private MainApplication app;

    private EditText searchEdit;
    Button backButton = null;

    private List<AppInfo> searchSource;

    public static SearchFragment newInstance() {
        SearchFragment fragment = new SearchFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MainApplication)getActivity().getApplicationContext();

        allApps = CarlinkManager.getInstance().getAvailableApps();
        searchResults = new ArrayList<>();

        // Search reads the list fetched here from the app loader, and it is not fetched again
        // while this fragment lives.
        searchSource = CarlinkManager.getInstance().getAppLoader().getSortedApps();

        packageManager = app.getPackageManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        // The UI flags are applied to the dialog's decor view here and again in onResume.
        SystemUiHelper.applyUiFlags(getDialog().getWindow().getDecorView());
        View rootView = inflater.inflate(R.layout.fragment_search_apps, container, false);
        resultGrid = (GridView)rootView.findViewById(R.id.searched_gridview);
        noResultView = (TextView)rootView.findViewById(R.id.tv_no_result);
        Log.d(TAG,"ins app size:"+allApps.size());
        resultAdapter = new SearchResultAdapter(getActivity());
        resultGrid.setAdapter(resultAdapter);
        searchEdit = (EditText)rootView.findViewById(R.id.edittext);
        backButton = (Button)rootView.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                Log.d(TAG,"onTextChange:" + s);
                // The no-result text is hidden first and shown again below only if this query
                // matched nothing.
                noResultView.setVisibility(View.INVISIBLE);
                // Lowercasing here pairs with the lowercased labels in search, so typing "MAP"
                // matches a label "Maps".
                if(s.length() > 0){//如果搜索的前缀字符不为空
                        searchResults = search(s.toString().toLowerCase());//开始搜索
                }
                else {
                    // An empty query clears the current list rather than matching every app.
                    searchResults.clear();
                }
                Log.d(TAG, "searchedListSize: " + searchResults.size()); //打日志查看搜索的结果List中到底有几个元素
                // The adapter reads searchResults directly, so this redraw picks up the replaced
                // list.
                resultAdapter.notifyDataSetChanged();
                // With no matches the grid background is removed so only the no-result text shows;
                // otherwise the search window drawable frames the results. setBackground exists
                // only from API 16.
                if (searchResults.size() == 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        resultGrid.setBackground(null);
                    }
                    else {
                        resultGrid.setBackgroundDrawable(null);
                    }
                    noResultView.setVisibility(View.VISIBLE);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        resultGrid.setBackground(
                                getResources().getDrawable(R.drawable.searchwindow));
                    }
                    else {
                        resultGrid.setBackgroundDrawable(
                                getResources().getDrawable(R.drawable.searchwindow));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        searchEdit.addTextChangedListener(textWatcher);

        return rootView;
    }

    /**
     * Lists the current searchResults; positions index straight into that list with no paging.
     */
    class SearchResultAdapter extends BaseAdapter {

        Context context;

        public SearchResultAdapter(Context context) {
            this.context = context;
            columnCount = context.getResources().getInteger(
                    R.integer.config_column_searchapps_grid_page);
        }

        @Override
        public int getCount() {
            return searchResults.size();
        }

        @Override
        public Object getItem(int position) {
            return getResult(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public AppInfo getResult(int position) {
            return searchResults.get(position);
        }

        private final int columnCount;

        private int iconColor = 0x99000000;

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

                LayoutInflater inflater = LayoutInflater.from(context);
                final AppInfo appInfo = getResult(position);
                View rowView = convertView;
                SearchViewHolder holder;

                if(rowView == null) {
                    rowView = inflater.inflate(R.layout.gridview_search_fragment, parent, false);

                    holder = new SearchViewHolder();
                    holder.icon = (ImageView)rowView.findViewById(R.id.image_search);
                    holder.label = (TextView)rowView.findViewById(R.id.textview_search);
                    rowView.setTag(holder);
                }
                else {
                    holder = (SearchViewHolder)rowView.getTag();
                }

                // Clearing the text first fires onTextChanged with an empty query, which empties
                // the results before the app is handed to the hotkey handler.
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        searchEdit.setText(null);
                        CarlinkManager.getInstance().onHotkeyPressed(appInfo,-1);
                    }
                });

                if (appInfo != null) {
                    // A new tinted drawable is built on each bind, on the UI thread.
                    PressedTintDrawable pressedIcon = new PressedTintDrawable(
                            context, appInfo.getIcon(), iconColor);
                    holder.icon.setImageDrawable(pressedIcon);
                    String label = appInfo.getLabel();
                    holder.label.setText(label);
                }
                else
                    Log.d(TAG,"is null");
                return rowView;
            }


    }

    public class SearchViewHolder {
        public ImageView icon;
        public TextView label;
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();

        setupFullscreenWindow();
    }

    PackageManager packageManager = null;

    /**
     * Clearing FLAG_NOT_FOCUSABLE lets the dialog take focus so the search field can receive
     * keyboard input; the window then fills the screen on a black background.
     */
    private void setupFullscreenWindow() {
        // Adjust window to fullscreen.
        Dialog dialog = getDialog();

        if (null != dialog) {

           Window window = dialog.getWindow();
           window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
           window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
           window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));

           // Hide status- and navigation bar.
           LogUtils.logVerbose(TAG, "hide SystemUiVisibility");
           SystemUiHelper.applyUiFlags(window.getDecorView());
       }
    }

    /**
     * Keeps the order of searchSource, skips null entries and matches any label that contains
     * matchText after lowercasing, so matchText must already be lowercase. The text watcher never
     * passes an empty matchText, which would match every app.
     */
    @SuppressWarnings("deprecation")
    public List<AppInfo> search(String matchText) {
        List<AppInfo> retList = new ArrayList<AppInfo>();

        for (AppInfo appInfo : searchSource) {
            if(appInfo == null) {
                continue;
            }
            if (appInfo.getLabel().toLowerCase().contains(matchText)) {
                retList.add(appInfo);
            }
        }
        return retList;
    }

}
