/*
 * Shows one permission-setup step: a header, body text and picture picked by the scenario type,
 * plus a button that opens the matching system settings screen through the hosting
 * StarterActivity. newInstance puts the layout resource, root id and scenario into the arguments.
 * onCreateView calls the StarterFragment version first and then works only through the inherited
 * rootView and fragmentId. ACCESSIBILITY and OVERLAY each have their own branch, and every other
 * type falls through to the write-settings text and action.
 */
package com.dornero.uvs.carlink.starter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.core.utils.DeviceUtil;
import com.dornero.uvs.carlink.util.LogUtils;
import com.dornero.uvs.carlink.util.ToastHelper;

public class WriteSettingFragment extends StarterFragment {

    /**
     * Stores the layout resource, its root view id and the scenario under fixed argument keys. The
     * enum goes in with putSerializable because a Bundle has no enum setter.
     */
    public static WriteSettingFragment newInstance(ScenarioManager.ScenarioType fragmentId) {
        WriteSettingFragment pf = new WriteSettingFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("LayoutRes", R.layout.starter_write_setting_layout);
        bundle.putInt("LayoutRootId", R.id.starter_write_setting);
        bundle.putSerializable("FragmentId", fragmentId);
        pf.setArguments(bundle);
        return pf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Runs before anything else because every lookup below goes through the inherited
        // rootView.
        super.onCreateView(inflater, container, savedInstanceState);

        ImageView logo = (ImageView) rootView.findViewById(R.id.starter_setting_logo);
        TextView header = (TextView) rootView.findViewById(R.id.starter_setting_header);
        TextView text = (TextView) rootView.findViewById(R.id.starter_setting_text);

        // Any type other than ACCESSIBILITY or OVERLAY, a null fragmentId included, gets the
        // write-settings title, text and picture.
        if(fragmentId == ScenarioManager.ScenarioType.ACCESSIBILITY){
            header.setText(R.string.starter_accessibility_title);
            text.setText(R.string.starter_setting_accessibility);
            logo.setImageResource(R.drawable.tuto_acces);
        }
        else if(fragmentId == ScenarioManager.ScenarioType.OVERLAY){
            header.setText(R.string.starter_overlay_title);
            text.setText(R.string.starter_setting_overlay);
            logo.setImageResource(R.drawable.tuto_draw);
        }
        else {
            header.setText(R.string.starter_write_title);
            text.setText(R.string.starter_setting_write);
            logo.setImageResource(R.drawable.tuto_system);
        }

        TextView warning = (TextView) rootView.findViewById(R.id.starter_setting_warning);
        warning.setText(R.string.starter_permission_text);

        final Button okButton = (Button) rootView.findViewById(R.id.starter_setting_okbtn);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                StarterActivity parent = (StarterActivity)getActivity();
                // When getActivity() yields no StarterActivity, the click is logged and ignored, so no
                // settings screen opens.
                if (parent == null) {
                    LogUtils.logError("WriteSettingFragment", "owner activity is null");
                    return;
                }

                // Uses the same three-way split as the labels above. Only the accessibility path
                // adds a long toast after asking for the settings screen. Samsung devices on Pie
                // or later get their own message text.
                if (fragmentId == ScenarioManager.ScenarioType.ACCESSIBILITY) {
                    parent.openAccessibilitySettings();
                    String stringToast;
                    if (DeviceUtil.isPieOrLater() && DeviceUtil.ManufacturerCheck.isSamsung()) {
                        stringToast = getContext().getResources().getString(R.string.starter_accessibility_toast_for_samsung_pie);
                    }else{
                        stringToast = getContext().getResources().getString(R.string.starter_accessibility_toast);
                    }
                    // The toast is built after the settings request so that it shows while the
                    // user is in the accessibility screen.
                    ToastHelper.create(getContext()).buildPortraitToast(null, stringToast, Toast.LENGTH_LONG).show();
                } else if (fragmentId == ScenarioManager.ScenarioType.OVERLAY)
                    parent.openOverlaySettings();
                else
                    parent.openWriteSettings();
            }
        });
        return rootView;
    }
}
