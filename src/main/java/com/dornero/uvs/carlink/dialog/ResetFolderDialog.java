/*
 * Yes/no dialog whose Yes button makes the parent fragment remove its selected item and then
 * dismisses; No only dismisses. It keeps the parent's non-cancelable setting, so back press does
 * not close it. It must be shown through the parent's child fragment manager for
 * getParentFragment() to return that fragment.
 */
package com.dornero.uvs.carlink.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.ui.main.FavoritesFragment;
import com.dornero.uvs.carlink.util.LogUtils;

public class ResetFolderDialog extends ImmersiveDialogFragment {
    private View rootView;

    public static ResetFolderDialog newInstance() {
        return new ResetFolderDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's window setup has to run before the layout is inflated.
        super.onCreateView(inflater, container, savedInstanceState);
        LogUtils.logTrace("DialogReset");
        // Its own layout, which reuses the dialog_reset_yes and dialog_reset_no button ids.
        rootView = inflater.inflate(R.layout.dialog_resetfolder, container);

        Button btnYes = (Button) rootView.findViewById(R.id.dialog_reset_yes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getParentFragment() must return a FavoritesFragment. Any other type throws ClassCastException,
                // and null throws NullPointerException on the next line.
                FavoritesFragment target = (FavoritesFragment) getParentFragment();
                // The item is removed before the dialog is dismissed.
                target.removeSelectedItem();

                ResetFolderDialog.this.dismiss();
            }
        });

        Button btnNo = (Button) rootView.findViewById(R.id.dialog_reset_no);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is removed on No.
                ResetFolderDialog.this.dismiss();
            }
        });

        LogUtils.logDebugTrace("DialogReset");
        return rootView;
    }
}
