/*
 * Keeps a four-button overlay view on a timed hide cycle, with the timer run by a Handler bound to
 * the constructing thread's Looper. A press on any button restarts a 5000 ms timer. When the timer
 * fires, the handler posts a second message that sets the view INVISIBLE. A touch outside and
 * show() both go through hide(), which cancels the pending timer and posts that immediate-hide
 * message. release() turns every listener into a no-op.
 */
package com.dornero.uvs.core.am.presentation;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dornero.uvs.R;
import com.dornero.uvs.carlink.CarLinkManager;
import com.dornero.uvs.carlink.model.CarLinkItem;

import java.util.List;

public class ControlsOverlay implements View.OnClickListener, View.OnTouchListener {
    /**
     * Message 0 is the delayed timer and MSG_HIDE_NOW is the actual visibility change, both
     * handled on the Looper passed in.
     */
    public class HideHandler extends Handler {
        public HideHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Timer expiry re-enters hide() rather than hiding directly, so the view is made
                // INVISIBLE only in the MSG_HIDE_NOW case.
                case 0: {
                    hide(HIDE_SCHEDULED);
                    break;
                }
                case MSG_HIDE_NOW: {
                    view.setVisibility(View.INVISIBLE);
                    break;
                }
            }
        }
    }

    private static final int HIDE_TIMEOUT_MS = 5000;
    private static final int HIDE_INSTANLY = 1;
    private static final int HIDE_SCHEDULED = 5;
    private static final int HIDE_CANCELLED = 3;
    private static final int MSG_HIDE_NOW = 2;
    private View view;
    private ImageView[] buttons = new ImageView[4];
    private int[] buttonIds = new int[4];

    private List<CarLinkItem> items;
    private HideHandler hideHandler;
    private boolean enabled = false;


    /**
     * The layout must contain all four button ids, because a missing one leaves a null entry that
     * the listener loop dereferences. Looper.myLooper() needs a Looper on the calling thread.
     */
    public ControlsOverlay(View overlay) {
        view = overlay;
        buttons[0] = overlay.findViewById(R.id.button1);
        buttons[1] = overlay.findViewById(R.id.button2);
        buttons[2] = overlay.findViewById(R.id.button3);
        buttons[3] = overlay.findViewById(R.id.button4);

        for (int i = 0; i < 4; i++) {
            buttons[i].setOnClickListener(this);
            buttons[i].setOnTouchListener(this);
        }

        items = CarLinkManager.getInstance().getItems();
        hideHandler = new HideHandler(Looper.myLooper());
        enabled = true;
    }

    public boolean isVisible() {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * Uses the view's visible rectangle in root coordinates, so x and y must be in that space. An
     * overlay that is not VISIBLE never claims a touch.
     */
    public boolean isTouchInside(int x, int y) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return rect.contains(x, y);
    }

    public void show() {
        if (enabled) {
            hide(HIDE_INSTANLY);
        }
    }

    /**
     * The reason argument is not read, so every caller ends with the timer removed and an
     * immediate hide queued.
     */
    private void hide(int reason) {
        cancelHide();
        hideHandler.sendEmptyMessage(MSG_HIDE_NOW);
    }

    /**
     * Only timer messages (what 0) are removed, so an MSG_HIDE_NOW already queued still runs.
     */
    public void release() {
        enabled = false;
        cancelHide();
        items = null;
    }

    private void cancelHide() {
        hideHandler.removeMessages(0);
    }

    /**
     * Removing first keeps at most one timer pending, so repeated presses restart the full 5000 ms
     * instead of stacking.
     */
    private void scheduleHide() {
        if (enabled) {
            hideHandler.removeMessages(0);
            hideHandler.sendEmptyMessageDelayed(0, HIDE_TIMEOUT_MS);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!enabled) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                scheduleHide();
                break;
            }

            case MotionEvent.ACTION_OUTSIDE: {
                hide(HIDE_CANCELLED);
                break;
            }
        }
        // The event is never consumed, so the button still gets its click after ACTION_DOWN
        // restarts the timer.
        return false;
    }

    @Override
    public void onClick(View v) {
        if (!enabled) {
            return;
        }
        // Views with any other id fall through and do nothing.
        switch (v.getId()) {
            case R.id.button1: onButtonSelected(0); break;
            case R.id.button2: onButtonSelected(1); break;
            case R.id.button3: onButtonSelected(2); break;
            case R.id.button4: onButtonSelected(3); break;
        }
    }

    private void onButtonSelected(int position) {
        if (!enabled) {
             return;
        }
    }
}
