/*
 * Base DialogFragment that keeps the system bars hidden while its dialog is shown. onCreateView
 * prepares a title-less, full-screen, transparent, non-focusable and non-cancelable window before
 * a subclass inflates its layout. Subclasses call it first and can change cancelability
 * afterwards. onViewCreated hides the bars again whenever they reappear, and onResume hides them
 * on each resume, both through hideSystemUi().
 */
package com.dornero.uvs.carlink.dialog;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.dornero.uvs.carlink.util.LogUtils;
import com.dornero.uvs.carlink.util.SystemUiHelper;

public class ImmersiveDialogFragment extends androidx.fragment.app.DialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        // requestFeature has to run before the window's content is set, so it comes before
        // super.onCreateView.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        );

        // Color 0 is fully transparent, so only the inflated layout is drawn.
        window.setBackgroundDrawable(new ColorDrawable(0));

        // Subclasses that want back press to close the dialog call setCancelable(true) after this
        // method.
        setCancelable(false);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getDialog().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // When the bars come back, they are hidden again at once.
                if (!SystemUiHelper.hasImmersiveFlags(visibility)) {
                    LogUtils.logVerbose("ImmersiveDialogFragment", "onSystemUiVisibilityChange : show (visibility flag : 0x%X)", visibility);
                    hideSystemUi();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        hideSystemUi();
    }

    private void hideSystemUi() {
        // Does nothing when getDialog() returns null.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            // Makes the window focusable again before the UI flags are reapplied.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            LogUtils.logVerbose("ImmersiveDialogFragment", "hide SystemUiVisibility");
            SystemUiHelper.applyUiFlags(window.getDecorView());
        }
    }
}
