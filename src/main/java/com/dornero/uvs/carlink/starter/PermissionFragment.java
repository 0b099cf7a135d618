/*
 * Lists the permission rationale items supplied by StarterActivity and lets the user ask the
 * activity to check permissions. onCreateView gets rootView from the base fragment, wires the
 * button to checkPermission, fills a ListView through a PermissionAdapter, and then sets the
 * list's height to the sum of its rows. The rows are display-only and consume every touch.
 */
package com.dornero.uvs.carlink.starter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.scenario.PermissionItem;
import com.dornero.uvs.carlink.util.LogUtils;

import java.util.ArrayList;

public class PermissionFragment extends StarterFragment {
    /**
     * Both fields are set in onCreateView and stay null until then.
     */
    ListView permissionList = null;
    PermissionAdapter adapter = null;

    public static PermissionFragment newInstance(ScenarioManager.ScenarioType scenario) {
        PermissionFragment ret = new PermissionFragment();
        Bundle args = new Bundle();

        args.putInt("LayoutRes", R.layout.starter_permission_layout);
        args.putInt("LayoutRootId", R.id.starter_permission_main);
        args.putSerializable("FragmentId", scenario);
        ret.setArguments(args);

        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstaceState) {
        super.onCreate(savedInstaceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Button okBtn = (Button) rootView.findViewById(R.id.starter_permission_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is looked up when the button is tapped because the fragment may be
                // detached by then; with no activity the tap does nothing.
                StarterActivity activity = (StarterActivity) getActivity();
                if (activity != null)
                    activity.checkPermission();
            }
        });

        StarterActivity activity = (StarterActivity) getActivity();
        if (activity == null) {
            LogUtils.logError("PermissionFragment", "owner activity is null");
            // Returning null leaves the fragment without a view when it is not attached to an
            // activity.
            return null;
        }

        // The adapter keeps this same list, so getCount and getView read it directly.
        ArrayList<PermissionItem> items = activity.getRationaleItems();

        permissionList = (ListView) rootView.findViewById(R.id.permission_list);
        // ArrayAdapter never inflates resource id 0 here because getView is overridden.
        adapter = new PermissionAdapter(getContext(), 0, items);

        permissionList.setAdapter(adapter);
        // This runs after setAdapter because sizeListToContent reads the adapter from the list.
        sizeListToContent(permissionList);

        return rootView;
    }


    /**
     * Sets the list's height so every row fits at once and the list never needs to scroll on its
     * own. Each row is built and measured without constraints; for example, three 100 px rows with
     * a 2 px divider give 300 + 2 × 2 = 304 px.
     */
    public void sizeListToContent(ListView listView) {
        ListAdapter adapter = listView.getAdapter();

        if (adapter == null)
            return;

        int totHeight = 0;

        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing null builds a fresh row each time; these rows are only measured, never
            // attached.
            View item = adapter.getView(i, null, listView);
            item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            totHeight += item.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows, hence the item count minus one.
        params.height = totHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * An ArrayAdapter over the rationale items that binds each item's title and description into a
     * permission_list row.
     */
    public class PermissionAdapter extends ArrayAdapter<PermissionItem> {

        private ArrayList<PermissionItem> items;
        private Context context;
        public PermissionAdapter(Context context, int textViewResourceId, ArrayList<PermissionItem> items) {
            super(context, textViewResourceId, items);
            this.items = items;
            this.context = context;
        }

        @Override
        public int getCount() {
            // items must not be null; the count follows the list the adapter was given.
            return items.size();
        }

        @Override

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Recycled rows already carry the touch listener, so it is added only when a row is
            // newly inflated.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // With a null parent, the layout params of the row's XML root are not applied
                // against the list.
                v = vi.inflate(R.layout.permission_list, null);

                // Items are display-only and swallow touches
                v.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Returning true consumes every touch event, so rows neither react to taps
                        // nor highlight.
                        return true;
                    }
                });
            }

            PermissionItem p = items.get(position);

            // A null item leaves the row's text unchanged, which on a recycled row is another
            // item's text.
            if (p != null) {
                TextView name = (TextView) v.findViewById(R.id.permission_check_tv);
                TextView status = (TextView) v.findViewById(R.id.permission_check_desc_tv);

                name.setText(p.getTitle());
                status.setText(p.getDescription());
            }
            return v;
        }
    }

}
