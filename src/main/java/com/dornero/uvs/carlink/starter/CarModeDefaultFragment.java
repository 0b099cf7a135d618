/*
 * Shows the screen for the CARMODE_DEFAULT scenario, setting its title text and wiring a button
 * that may launch the car dock. The layout and root ids travel in the arguments bundle, which
 * StarterFragment reads in onCreate before its onCreateView inflates the rootView used here.
 */
package com.dornero.uvs.carlink.starter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.carmode.CarModeControl;

/**
 * Shown for CARMODE_DEFAULT. Only its button acts.
 */
public class CarModeDefaultFragment extends StarterFragment {

    public CarModeDefaultFragment() {
    }

    public static CarModeDefaultFragment newInstance(ScenarioManager.ScenarioType id) {
        CarModeDefaultFragment inst = new CarModeDefaultFragment();

        Bundle bun = new Bundle();

        // These keys must match the ones StarterFragment.onCreate reads, and the root id must name
        // a RelativeLayout because the base class casts it.
        bun.putInt("LayoutRes", R.layout.starter_carmode_default_layout);
        bun.putInt("LayoutRootId", R.id.starter_carmode);
        bun.putSerializable("FragmentId", id);
        inst.setArguments(bun);

        return inst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run first because it inflates rootView, and the findViewById calls below would fail
        // on a null view without it.
        super.onCreateView(inflater, container, savedInstanceState);

        TextView title = (TextView) rootView.findViewById(R.id.starter_carmode_text);
        title.setText(R.string.starter_carmode_text1);

        Button nextBtn = (Button) rootView.findViewById(R.id.starter_carmode_btn);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The car dock is launched only when car mode cannot be entered directly.
                // Otherwise the click does nothing.
                if (!CarModeControl.getInstance().canEnterCarMode()) {
                    CarModeControl.getInstance().launchCarDock();
                }
            }
        });

        return rootView;
    }
}
