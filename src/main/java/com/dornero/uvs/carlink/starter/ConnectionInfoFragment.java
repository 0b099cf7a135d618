/*
 * Shows the connection-info tutorial screen with an exit button, a confirm button and a checkbox
 * row, and records in StarterActivity that the tutorial was seen. The checkbox starts from the
 * activity's saved flag and decides whether the confirm button is enabled. The exit button
 * relaunches MainActivity with a deny-exit extra and finishes the starter activity. In the
 * HAS_MAC_IN_PROP scenario, confirming also sends a local broadcast asking for the MAC lookup
 * before the flag is set.
 */
package com.dornero.uvs.carlink.starter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dornero.uvs.carlink.MainActivity;
import com.dornero.uvs.carlink.R;

public class ConnectionInfoFragment extends StarterFragment {

    /**
     * Stores only the scenario in the arguments, under "FragmentId", with no layout resource,
     * because onCreateView inflates its own layout.
     */
    public static ConnectionInfoFragment newInstance(ScenarioManager.ScenarioType scenario) {
        ConnectionInfoFragment ret = new ConnectionInfoFragment();
        Bundle args = new Bundle();

        args.putSerializable("FragmentId", scenario);
        ret.setArguments(args);
        return ret;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.starter_connection_info, container, false);
        // The cast requires the host to be a StarterActivity; the reference is read once here and
        // the confirm handler reuses it.
        StarterActivity activity = (StarterActivity) getActivity();
        final Button okBtn = (Button) ret.findViewById(R.id.starter_setting_next_btn);
        final CheckBox cbCheck = (CheckBox) ret.findViewById(R.id.cb_connection_info);
        final View mCheckGroup = ret.findViewById(R.id.checkbox_group);

        // Restores the checkbox from the saved tutorial flag, so a returning user sees it ticked.
        cbCheck.setChecked(activity.isConnectionInfoTutorial());

        Button autoDenyBtn = (Button)ret.findViewById(R.id.starter_auto_deny_btn);
        autoDenyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), MainActivity.class);
                // NEW_TASK with RESET_TASK_IF_NEEDED brings MainActivity up in its own task, and
                // the boolean extra marks this as the deny-and-exit path.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.putExtra("com.dornero.uvs.carlink.mainactivity.permission.deny.exit", true);
                getActivity().startActivity(intent);
                // The starter activity finishes so Back does not return to this screen.
                getActivity().finish();
            }
        });

        // The button starts enabled whatever the checkbox shows; only a later checkbox change can
        // disable it.
        okBtn.setEnabled(true);

        // The checkbox row is hidden, so its tap handler below runs only if the row is shown
        // again.
        mCheckGroup.setVisibility(View.GONE);

        mCheckGroup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping anywhere on the row toggles the checkbox, which in turn fires the
                // checked-change listener below.
                boolean isChecked = cbCheck.isChecked();

                cbCheck.setChecked(!isChecked);
            }
        });

        cbCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    okBtn.setEnabled(true);
                else
                    okBtn.setEnabled(false);
            }
        });

        // Set a confirm button
        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the HAS_MAC_IN_PROP scenario starts the MAC search; LocalBroadcastManager
                // delivers the intent only to receivers in this process registered for
                // ACTION_RUN_FIND_MAC.
                if (fragmentId == ScenarioManager.ScenarioType.HAS_MAC_IN_PROP) {
                    Intent intent = new Intent(SettingCheckService.ACTION_RUN_FIND_MAC);
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(
                            getContext());
                    localBroadcastManager.sendBroadcast(intent);
                }
                // The flag is set on every confirm, after any broadcast; this handler does not
                // navigate to another screen itself.
                activity.setConnectionInfoTutorial(true);
            }
        });
        return ret;
    }

}
