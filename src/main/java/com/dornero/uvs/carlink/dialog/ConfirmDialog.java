/*
 * Builds a non-cancelable, one-button AlertDialog with a transparent background from the
 * dialog_confirm layout. The static field holds the latest dialog, and create() dismisses the
 * previous one before making a new one. Callers chain setMessage, setConfirmListener and
 * setTimeout, then call show(), which fills in the text, wires the OK button and may schedule an
 * auto-dismiss on the main looper. The OK button and the timeout both call dismiss(), which
 * cancels the pending timeout, closes the window and clears the static field, before calling their
 * own listener.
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
import android.widget.TextView;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.util.SystemUiHelper;

public class ConfirmDialog {
    /**
     * Null once the current dialog has been dismissed, because dismiss() clears it in a finally
     * block.
     */
    private static ConfirmDialog instance;

    public interface ConfirmListener {
        void onConfirm();
    }

    public interface TimeoutListener {
        void onTimeout();
    }

    /**
     * -1 means no timeout; show() schedules one only for values above 0.
     */
    private long timeoutMillis = -1;
    private Handler handler;
    private Runnable timeoutRunnable;

    private androidx.appcompat.app.AlertDialog dialog;
    private String message;
    private ConfirmListener confirmListener;
    private TimeoutListener timeoutListener;

    private Context context;
    private View rootView;

    public static ConfirmDialog create(Context context) {
        if (instance != null) {
            try {
                // Any exception from closing the old dialog is swallowed so that a new one can
                // still be created.
                instance.dismiss();
            } catch (Exception e) {
                // Ignored
            }
        }

        instance = new ConfirmDialog(context);
        return instance;
    }

    ConfirmDialog(Context context) {
        this.context = context;
        // Bound to the main looper so the timeout runnable runs on the UI thread.
        handler = new Handler(this.context.getMainLooper());

        LayoutInflater inflater = LayoutInflater.from(this.context);
        rootView = inflater.inflate(R.layout.dialog_confirm, null);

        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this.context);
        // Back press and outside touches do not close the dialog.
        builder.setCancelable(false);
        builder.setView(rootView);

        dialog = builder.create();
        Window window = dialog.getWindow();
        // The window is not focusable while it is first shown; show() clears this flag right after
        // dialog.show().
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SystemUiHelper.applyUiFlags(window.getDecorView());
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public ConfirmDialog setMessage(int messageResId) {
        return setMessage(context.getResources().getString(messageResId));
    }

    public ConfirmDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public ConfirmDialog setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
        return this;
    }

    public ConfirmDialog setTimeout(long timeout, final TimeoutListener timeoutListener) {
        this.timeoutMillis = timeout;
        this.timeoutListener = timeoutListener;
        return this;
    }

    /**
     * Reads the message, listener and timeout at call time, so the setters must run first.
     */
    public void show() {
        if (dialog == null) {
            Log.e("CarlinkUI", String.format("UVSConfirmDialog instance for message(%s) is null", message));
        }

        if (message != null) {
            ((TextView) rootView.findViewById(R.id.tvConfirm)).setText(message);
        }

        ((Button) rootView.findViewById(R.id.btnOk)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first removes the timeout callback, so onTimeout cannot follow
                // onConfirm.
                dismiss();
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });

        dialog.show();

        Window window = dialog.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // Example: setTimeout(5000, l) dismisses the dialog after 5000 ms and then calls
        // l.onTimeout(), unless OK or dismiss() ran earlier.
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
            Log.e("UVSConfirmDialog", "dismiss fail!!");
        } finally {
            // Runs even if dismissing throws, so create() will not try to dismiss this dialog
            // again.
            instance = null;
        }
    }
}
