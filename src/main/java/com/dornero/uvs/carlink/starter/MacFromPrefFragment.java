/*
 * Shows the macfrompref screen and, as soon as the fragment is created, sends a local broadcast
 * asking for the MAC lookup. No other behaviour is added here; the view comes from
 * super.onCreateView using the layout ids that newInstance stores.
 */
package com.dornero.uvs.carlink.starter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dornero.uvs.carlink.R;

public class MacFromPrefFragment extends StarterFragment {

    public static MacFromPrefFragment newInstance(ScenarioManager.ScenarioType scenario) {
        MacFromPrefFragment ret = new MacFromPrefFragment();
        Bundle args = new Bundle();

        args.putInt("LayoutRes", R.layout.macfrompref);
        args.putInt("LayoutRootId", R.id.macfrompref);
        args.putSerializable("FragmentId", scenario);
        ret.setArguments(args);
        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstaceState) {
        super.onCreate(savedInstaceState);

        // Sent from onCreate rather than on a tap, so every creation of the fragment, including
        // re-creation, sends it again; only in-process receivers of ACTION_RUN_FIND_MAC get it.
        Intent intent = new Intent(SettingCheckService.ACTION_RUN_FIND_MAC);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(
                getContext());
        localBroadcastManager.sendBroadcast(intent);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // rootView is set by the super call just above.
        return rootView;
    }

}
