/*
 * Reset confirmation built on ImmersiveDialogFragment, so it stays non-cancelable and only its two
 * buttons close it. The toast helper is made in onCreate from the hosting activity and used only
 * by the Yes button.
 */
package com.dornero.uvs.carlink.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.util.LogUtils;
import com.dornero.uvs.carlink.util.ToastHelper;

/**
 * Yes/no confirmation for a reset. Yes reports RESULT_OK to the target fragment when one is set,
 * then shows the completion toast. No only calls dismiss().
 */
public class ResetDialog extends ImmersiveDialogFragment {
    private View rootView;

    private ToastHelper toast;

    public static ResetDialog newInstance() {
        return new ResetDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses getActivity(), which is available because onCreate runs after the fragment is
        // attached.
        toast = ToastHelper.create(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LogUtils.logTrace("DialogReset");
        rootView = inflater.inflate(R.layout.dialog_reset, container);

        Button btnYes = (Button) rootView.findViewById(R.id.dialog_reset_yes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment target = getTargetFragment();
                if (target != null) {
                    // onActivityResult is called directly with the request code given through
                    // setTargetFragment; no result Intent is passed.
                    target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                }
                ResetDialog.this.dismiss();

                // Runs after the target is notified and dismissal is requested. The title argument
                // is empty, so only the completion message is given.
                toast.buildPortraitToast("", getResources().getString(R.string.settings_contents_advanced_reset_complete), 1).show();
            }
        });

        Button btnNo = (Button) rootView.findViewById(R.id.dialog_reset_no);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is sent, so the target fragment gets no callback when the user
                // declines.
                ResetDialog.this.dismiss();
            }
        });

        LogUtils.logDebugTrace("DialogReset");
        return rootView;
    }
}
