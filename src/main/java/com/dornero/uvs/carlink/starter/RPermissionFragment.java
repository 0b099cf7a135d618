/*
 * Shows a fixed layout with one button that opens the system app settings page for the package
 * name UvsPackageUtil reports, so permissions for that package can be granted there.
 */
package com.dornero.uvs.carlink.starter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.scenario.PermissionHelper;
import com.dornero.uvs.core.utils.packages.UvsPackageUtil;

public class RPermissionFragment extends StarterFragment {

    /**
     * Returns a new instance of this fragment
     */
    public static RPermissionFragment newInstance(ScenarioManager.ScenarioType id) {
        RPermissionFragment f = new RPermissionFragment();

        Bundle args = new Bundle();
        args.putSerializable("FragmentId", id);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates its own layout into a local rootView instead of calling super.onCreateView, so
        // the inherited setup is skipped; the factory passes no LayoutRes either.
        View rootView = inflater.inflate(R.layout.starter_r_permission_layout, container, false);

        Button btn = (Button) rootView.findViewById(R.id.btn_permission_setting);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionHelper.openAppSettingsFor(getContext(), UvsPackageUtil.getInstance().getUvsPackageName());
            }
        });

        return rootView;
    }
}
