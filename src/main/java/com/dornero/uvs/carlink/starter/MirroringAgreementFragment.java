/*
 * Shows the mirroring-agreement screen; confirming records the agreement in StarterActivity and
 * then restarts the activity through ScenarioManager. The exit button and the hidden checkbox row
 * behave the same way as on the connection-info screen.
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

import com.dornero.uvs.carlink.MainActivity;
import com.dornero.uvs.carlink.R;

public class MirroringAgreementFragment extends StarterFragment {

    /**
     * Only the scenario is stored; onCreateView inflates starter_mirroring_agreement itself and
     * does not call super.
     */
    public static MirroringAgreementFragment newInstance(ScenarioManager.ScenarioType scenario) {
        MirroringAgreementFragment ret = new MirroringAgreementFragment();
        Bundle args = new Bundle();

        args.putSerializable("FragmentId", scenario);
        ret.setArguments(args);
        return ret;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.starter_mirroring_agreement, container, false);
        // Final so the confirm handler can use it; a host that is not a StarterActivity fails this
        // cast.
        final StarterActivity activity = (StarterActivity) getActivity();

        final View mCheckGroup = ret.findViewById(R.id.checkbox_group);
        final Button okBtn = (Button) ret.findViewById(R.id.starter_setting_okbtn);
        final CheckBox cbCheck = (CheckBox) ret.findViewById(R.id.cb_mirroring_agreement);

        Button autoDenyBtn = (Button)ret.findViewById(R.id.starter_auto_deny_btn);
        autoDenyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), MainActivity.class);
                // This is the same relaunch as the connection-info exit: MainActivity comes up in
                // its own task with the deny-exit extra set, and the starter activity finishes.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.putExtra("com.dornero.uvs.carlink.mainactivity.permission.deny.exit", true);
                getActivity().startActivity(intent);
                getActivity().finish();
            }
        });

        // Enabled regardless of the checkbox; only a checkbox change turns it off.
        okBtn.setEnabled(true);

        // The row is hidden, so its toggle handler runs only if the row is shown again.
        mCheckGroup.setVisibility(View.GONE);

        mCheckGroup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean isChecked = cbCheck.isChecked();

                cbCheck.setChecked(!isChecked);
            }
        });

        cbCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Keeps the confirm button's enabled state equal to the checkbox state.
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
                // The agreement is saved before the restart, so the value is already set when
                // restartActivity runs.
                activity.setMirroringAgreement(true);
                ScenarioManager.restartActivity(MirroringAgreementFragment.this.getActivity());
            }
        });
        return ret;
    }
}
