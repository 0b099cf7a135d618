/*
 * Shows a string-resource message inside a view group for a set time, then hides it. The first
 * getInstance call inflates the layout into the given root layout, and later calls reuse that
 * instance until release clears it. show posts a message to a Handler bound to the creating
 * thread's looper. Handling that message cancels any pending hide, sets the text, makes the
 * container visible and schedules a hide after the given delay in milliseconds.
 */
package com.dornero.uvs.carlink.ui.overlay;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dornero.uvs.carlink.R;

public class ToastOverlay implements Handler.Callback {
    private static ToastOverlay instance;
    private Context context;
    private Handler handler;
    private LayoutInflater inflater;
    private ViewGroup container;
    private TextView messageText;

    /**
     * Only drops the static reference; the container stays attached to its root layout.
     */
    public static void release() {
        instance = null;
    }

    /**
     * context and rootLayout are used only when no instance exists; otherwise they are ignored.
     */
    public static ToastOverlay getInstance(Context context, ViewGroup rootLayout) {
        if (instance == null) {
            instance = new ToastOverlay(context, rootLayout);
        }
        return instance;
    }

    private ToastOverlay(Context context, ViewGroup rootLayout) {
        this.context = context;
        this.handler = new Handler(this);
        this.inflater = LayoutInflater.from(context);
        // Inflated with attachToRoot false so the parent's layout params apply, then attached
        // explicitly below.
        container = (ViewGroup) inflater.inflate(R.layout.toast_layout, rootLayout, false);
        messageText = (TextView) container.findViewById(R.id.toast_main_textview);
        rootLayout.addView(container);
    }

    public void show(int messageId, int duration) {
        Message msg = Message.obtain();
        msg.what = 0;
        msg.arg1 = messageId;
        msg.arg2 = duration;
        handler.sendMessage(msg);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // Cancelling the pending hide restarts the timer: show(id, 3000) followed 2000 ms
                // later by another show(id, 3000) keeps the toast visible until 5000 ms.
                handler.removeMessages(2);
                messageText.setText(msg.arg1);
                container.setVisibility(View.VISIBLE);
                handler.sendEmptyMessageDelayed(2, msg.arg2);
                break;
            case 2:
                container.setVisibility(View.GONE);
                break;
        }
        return false;
    }
}
