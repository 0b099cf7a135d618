/*
 * Shows a non-cancelable AlertDialog from the dialog_confirm_with_icon layout, on a transparent
 * background. It has an optional title, message and icon, and one close button. The static field
 * keeps the latest dialog, and create() dismisses the old one first. Callers chain the setters and
 * then call show(), which copies the values into the views and wires the close button. That button
 * calls dismiss() and then the confirm listener. dismiss() removes any pending handler callback,
 * closes the window if it is showing and clears the static field.
 */
package com.dornero.uvs.carlink.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.util.SystemUiHelper;

public class ConfirmWithIconDialog {
    /**
     * create() dismisses the dialog held here before replacing it.
     */
    private static ConfirmWithIconDialog instance;

    public interface ConfirmListener {
        void onConfirm();
    }

    public interface TimeoutListener {
        void onTimeout();
    }

    private long timeoutMillis = -1;
    private Handler handler;
    private Runnable timeoutRunnable;

    private androidx.appcompat.app.AlertDialog dialog;
    private String message;
    /**
     * 0, the default, means show() leaves the layout's own image in place.
     */
    private int iconResId;
    /**
     * Null keeps the title text defined in the layout.
     */
    private String title;
    private ConfirmListener confirmListener;
    private TimeoutListener timeoutListener;

    private Context context;
    private View rootView;

    public static ConfirmWithIconDialog create(Context context) {
        if (instance != null) {
            try {
                instance.dismiss();
            } catch (Exception e) {
                // Ignored
            }
        }

        instance = new ConfirmWithIconDialog(context);
        return instance;
    }

    ConfirmWithIconDialog(Context context) {
        this.context = context;
        // Main-looper handler, so delayed callbacks run on the UI thread.
        handler = new Handler(this.context.getMainLooper());

        LayoutInflater inflater = LayoutInflater.from(this.context);
        rootView = inflater.inflate(R.layout.dialog_confirm_with_icon, null);

        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this.context);
        builder.setCancelable(false);
        builder.setView(rootView);

        dialog = builder.create();
        Window window = dialog.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // FLAG_ALT_FOCUSABLE_IM changes how the window relates to the input method, and
        // FLAG_KEEP_SCREEN_ON keeps the display on while the dialog is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SystemUiHelper.applyUiFlags(window.getDecorView());
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public ConfirmWithIconDialog setMessage(int messageResId) {
        // Resolves the string immediately, using the context passed to create().
        return setMessage(context.getResources().getString(messageResId));
    }

    public ConfirmWithIconDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public ConfirmWithIconDialog setIconResId(int resId){
        this.iconResId = resId;
        return this;
    }

    public ConfirmWithIconDialog setTitle(int title) {
        return setTitle(context.getResources().getString(title));
    }

    public ConfirmWithIconDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public ConfirmWithIconDialog setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
        return this;
    }

    /**
     * Setter values are copied into the views only here, so set them before calling show().
     */
    public void show() {
        if (dialog == null) {
            Log.e("CarlinkUI", String.format("UVSConfirmDialog instance for message(%s) is null", message));
        }

        if (message != null) {
            ((TextView) rootView.findViewById(R.id.dialog_confirm_text)).setText(message);
        }

        if (title != null) {
            ((TextView) rootView.findViewById(R.id.dialog_confirm_title)).setText(title);
        }

        // Example: if setIconResId is never called, iconResId stays 0 and the ImageView keeps its
        // layout image.
        if (iconResId != 0) {
            ((ImageView) rootView.findViewById(R.id.dialog_confirm_icon_image)).setImageResource(iconResId);
        }

        ((Button) rootView.findViewById(R.id.dialog_confirm_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss runs before onConfirm, so the listener runs after the static field has
                // been cleared.
                dismiss();
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });

        dialog.show();

        Window window = dialog.getWindow();
        // Clears the not-focusable flag from the constructor now that the window is on screen.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        if (timeoutMillis > 0 && handler != null) {
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    dismiss();
                    if (timeoutListener != null) {
                        timeoutListener.onTimeout();
                    }
                }
            };

            handler.postDelayed(timeoutRunnable, timeoutMillis);
        }
    }

    public void dismiss() {
        if (handler != null && timeoutRunnable != null)
            handler.removeCallbacks(timeoutRunnable);

        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from closing the window is logged, not thrown.
            Log.e("UVS" + "ConfirmDialog", "dismiss fail!!");
        } finally {
            // Runs even when closing fails, so create() will not try to close this dialog again.
            instance = null;
        }
    }
}
