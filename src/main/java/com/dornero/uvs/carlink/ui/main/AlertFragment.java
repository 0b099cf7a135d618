/*
 * A fragment that inflates fragment_alert and makes its btnExitSplit button call
 * TopActivityAccessibility.lockScreen; it keeps no state of its own.
 */
package com.dornero.uvs.carlink.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.core.accessibility.TopActivityAccessibility;

public class AlertFragment extends Fragment {
    public static AlertFragment newInstance() {
        AlertFragment alertFragment = new AlertFragment();
        // An empty arguments bundle is attached, so getArguments() returns a bundle rather than
        // null.
        alertFragment.setArguments(new Bundle());
        return alertFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_alert, container, false);
        ((Button) v.findViewById(R.id.btnExitSplit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap makes only this static call; the fragment stays in place.
                TopActivityAccessibility.lockScreen();
            }
        });
        return v;
    }
}
