/*
 * Shows the accessibility prompt in the setup flow. newInstance packs the layout, root id and
 * scenario type into arguments, and StarterFragment.onCreate reads them back.
 * StarterFragment.onCreateView then inflates rootView, and only after that are the buttons here
 * wired. The OK button asks the host StarterActivity to open the system accessibility settings and
 * then shows a long toast. The deny button starts MainActivity with an exit extra and finishes the
 * host.
 */
package com.dornero.uvs.carlink.starter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.dornero.uvs.carlink.MainActivity;
import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.preference.CarlinkPreferences;
import com.dornero.uvs.carlink.util.LogUtils;
import com.dornero.uvs.carlink.util.ToastHelper;
import com.dornero.uvs.core.utils.DeviceUtil;

public class AccessibilityFragment extends StarterFragment {

    CarlinkPreferences preferences;

    public AccessibilityFragment() {
        preferences = CarlinkPreferences.getInstance();
    }

    public static AccessibilityFragment newInstance(ScenarioManager.ScenarioType id) {
        AccessibilityFragment inst = new AccessibilityFragment();

        Bundle bun = new Bundle();

        // These three keys must match the names StarterFragment.onCreate reads, and the enum
        // travels as a Serializable.
        bun.putInt("LayoutRes", R.layout.accessibilityfrompref);
        bun.putInt("LayoutRootId", R.id.accessibilityfrompref);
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
        // The base call inflates the layout and sets rootView, so the findViewById calls below
        // depend on it running first.
        super.onCreateView(inflater, container, savedInstanceState);

        Button okbtn = (Button) rootView.findViewById(R.id.accessibility_ok_btn);
        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the ACCESSIBILITY scenario reacts, so with any other scenario type this
                // button does nothing.
                if (fragmentId == ScenarioManager.ScenarioType.ACCESSIBILITY) {
                    StarterActivity activity = (StarterActivity) getActivity();
                    // getActivity() returns null once the fragment is detached, so the click is
                    // logged and dropped instead of calling into a missing host.
                    if (activity == null) {
                        LogUtils.logError("accessibilityFrag", "owner activity is null");
                        return;
                    }

                    activity.openAccessibilitySettings();

                    String toastText;
                    // Samsung devices on Pie or later get their own toast text, and every other
                    // device gets the generic one.
                    if (DeviceUtil.isPieOrLater()&& DeviceUtil.ManufacturerCheck.isSamsung()) {
                        toastText = getContext().getResources().getString(R.string.starter_accessibility_toast_for_samsung_pie);
                    } else {
                        toastText = getContext().getResources().getString(R.string.starter_accessibility_toast);
                    }

                    ToastHelper notifier = ToastHelper.create(getContext());
                    notifier.buildPortraitToast(null, toastText, Toast.LENGTH_LONG).show();
                }
            }
        });

        Button deny = (Button) rootView.findViewById(R.id.accessibility_deny_btn);
        deny.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), MainActivity.class);
                // NEW_TASK with RESET_TASK_IF_NEEDED brings MainActivity up as the task entry. The
                // deny-exit extra is set to true for MainActivity to read, and the host is
                // finished after the launch.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                i.putExtra("com.dornero.uvs.carlink.mainactivity.permission.deny.exit", true);
                getActivity().startActivity(i);
                getActivity().finish();
            }
        });
        return rootView;
    }


}
