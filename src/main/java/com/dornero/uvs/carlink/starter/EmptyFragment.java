/*
 * Builds a starter screen that adds nothing to its base class: the factory stores only the
 * scenario id in the arguments, and the view step returns the inherited rootView unchanged.
 */
package com.dornero.uvs.carlink.starter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class EmptyFragment extends StarterFragment {
    /**
     * Returns a new instance of this fragment
     */
    public static EmptyFragment newInstance(ScenarioManager.ScenarioType id) {
        EmptyFragment f = new EmptyFragment();

        Bundle args = new Bundle();
        // Unlike the plugin and tutorial factories, no LayoutRes or LayoutRootId is stored here,
        // only the scenario id.
        args.putSerializable("FragmentId", id);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }
}
