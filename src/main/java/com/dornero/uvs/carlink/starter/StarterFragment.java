/*
 * Base for the setup fragments. onCreate reads the screen size, and reads the layout, root id and
 * scenario type from the arguments that each subclass's newInstance sets. onCreateView inflates
 * that layout into rootView and stretches its root to at least the full screen. Subclasses call
 * super.onCreateView first, then wire their views on rootView and return it themselves.
 */
package com.dornero.uvs.carlink.starter;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

abstract public class StarterFragment extends Fragment {
    protected int layoutRes;
    protected int layoutRootId;
    protected ScenarioManager.ScenarioType fragmentId = ScenarioManager.ScenarioType.NONE;

    protected int screenWidth;
    protected int screenHeight;

    protected RelativeLayout rootLayout = null;
    View rootView = null;

    public StarterFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(layoutRes, container, false);
        // The view with layoutRootId must be a RelativeLayout or the cast fails. Its minimum size
        // is the display size read in onCreate, which the lifecycle runs before this method.
        rootLayout = (RelativeLayout) rootView.findViewById(layoutRootId);
        rootLayout.setMinimumWidth(screenWidth);
        rootLayout.setMinimumHeight(screenHeight);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = getContext();
        Bundle b = getArguments();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        // Without arguments the fields keep their defaults: both layout ids stay 0 and fragmentId
        // stays NONE.
        if (b != null) {
            layoutRes = b.getInt("LayoutRes");
            layoutRootId = b.getInt("LayoutRootId");
            fragmentId = (ScenarioManager.ScenarioType) b.getSerializable("FragmentId");
        }
    }
}
