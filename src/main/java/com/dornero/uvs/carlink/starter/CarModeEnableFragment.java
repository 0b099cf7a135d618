/*
 * Turns car mode on as soon as the fragment is created, and otherwise only shows its inflated
 * layout. StarterActivity picks it for the NONE scenario, where no setup step remains.
 */
package com.dornero.uvs.carlink.starter;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.carmode.CarModeControl;

public class CarModeEnableFragment extends StarterFragment {

    public CarModeEnableFragment() {
    }

    public static CarModeEnableFragment newInstance(ScenarioManager.ScenarioType id) {
        CarModeEnableFragment inst = new CarModeEnableFragment();

        Bundle bun = new Bundle();

        bun.putInt("LayoutRes", R.layout.starter_carmode_enable_layout);
        bun.putInt("LayoutRootId", R.id.starter_carmode);
        bun.putSerializable("FragmentId", id);
        inst.setArguments(bun);

        return inst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Car mode is enabled at creation, before any view exists, and onDestroy does not turn it
        // off again.
        CarModeControl.getInstance().setCarMode(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.v("CarmodeEnableFragment", "onDestroy!");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return rootView;
    }
}
