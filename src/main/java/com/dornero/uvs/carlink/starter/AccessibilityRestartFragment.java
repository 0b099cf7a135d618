/*
 * Shows an accessibility error screen by reusing the write-setting layout. For the
 * ACCESSIBILITY_RESTART scenario it swaps in the accessibility error title, the reboot text and
 * the error image. For any other type the layout's own texts and image stay. The only action is
 * the OK button, which asks the host StarterActivity to exit the launcher and finish.
 */
package com.dornero.uvs.carlink.starter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.util.LogUtils;

public class AccessibilityRestartFragment extends StarterFragment {

    public AccessibilityRestartFragment() {
    }

    public static AccessibilityRestartFragment newInstance(ScenarioManager.ScenarioType id) {
        AccessibilityRestartFragment inst = new AccessibilityRestartFragment();

        Bundle bun = new Bundle();

        // The layout and root id belong to the write-setting screen, and onCreateView rewrites its
        // texts rather than inflating a layout of its own.
        bun.putInt("LayoutRes", R.layout.starter_write_setting_layout);
        bun.putInt("LayoutRootId", R.id.starter_write_setting);
        bun.putSerializable("FragmentId", id);
        inst.setArguments(bun);

        return inst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        ImageView image = (ImageView) rootView.findViewById(R.id.starter_setting_logo);
        TextView header = (TextView) rootView.findViewById(R.id.starter_setting_header);
        TextView desc = (TextView) rootView.findViewById(R.id.starter_setting_text);

        if (fragmentId == ScenarioManager.ScenarioType.ACCESSIBILITY_RESTART) {
            header.setText(R.string.starter_accessibility_error_title);
            desc.setText(R.string.starter_reboot_accessibility);
            image.setImageResource(R.drawable.tuto_error);
        }

        // The warning line from the shared layout is blanked, so no write-setting warning shows on
        // this screen.
        TextView t = (TextView) rootView.findViewById(R.id.starter_setting_warning);
        t.setText("");
        Button okbtn = (Button) rootView.findViewById(R.id.starter_setting_okbtn);
        okbtn.setText(R.string.starter_ok_btn);
        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StarterActivity activity = (StarterActivity) getActivity();
                // A detached fragment has no activity, so the click is logged and ignored rather
                // than calling exitApp.
                if (activity == null) {
                    LogUtils.logError("AccessibilityRestartFra", "owner activity is null");
                    return;
                }

                activity.exitApp();
            }
        });
        return rootView;
    }
}
