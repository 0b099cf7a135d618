/*
 * Shows one notification card and hides it 3000 ms later, using an AutoHideHandler on the
 * constructing thread's Looper. The constructor picks a layout from SessionFlags: either a full
 * card with title and contents, or a compact card showing only the app name. It then rewrites the
 * container's ConstraintSet to match. show() makes the root visible and starts the timer; a
 * press-down restarts the timer and an outside touch hides at once. The ready flag gates every
 * entry point until construction finishes.
 */
package com.dornero.uvs.core.am.presentation;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Guideline;

import com.dornero.uvs.R;
import com.dornero.uvs.carlink.CarLinkManager;
import com.dornero.uvs.core.SessionFlags;
import com.dornero.uvs.core.notification.NotificationInfo;

public class InfoOverlay implements  View.OnClickListener, View.OnTouchListener {
    private static final int MSG_CHECK_AUTO_HIDE = 0;
    private static final long AUTO_HIDE_DELAY_MS = 3000;

    public class AutoHideHandler extends Handler {
        public AutoHideHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHECK_AUTO_HIDE: {
                    hideNow();
                    break;
                }
            }
        }
    }

    private ConstraintLayout root;
    private ConstraintLayout infoContainer;
    private ImageView icon;
    private TextView titleView;
    private TextView contentsView;
    private Guideline guideline;
    private AutoHideHandler hideHandler;
    private boolean ready = false;
    private boolean compactMode = false;

    public InfoOverlay(ConstraintLayout view, NotificationInfo info) {
        // Read once, so a later flag change does not alter an overlay that is already built.
        compactMode = SessionFlags.getInstance().isEnabled();

        root = view;
        infoContainer = view.findViewById(R.id.container);
        icon = view.findViewById(R.id.icon);
        icon.setImageDrawable(CarLinkManager.getInstance().getAppIcon(info.getPackageName()));
        titleView = view.findViewById(R.id.title);
        contentsView = view.findViewById(R.id.contents);
        guideline = view.findViewById(R.id.guideline);

        // Full mode caps the root at 140 px and the container at 120 px, and moves the guideline
        // to 33% of the container.
        if (!compactMode) {
            root.setMaxHeight(140);
            infoContainer.setMaxHeight(120);
            titleView.setText(info.getTitle());
            contentsView.setVisibility(View.VISIBLE);
            contentsView.setText(info.getContents());

            ConstraintSet set = new ConstraintSet();
            set.clone(infoContainer);
            set.setGuidelinePercent(guideline.getId(), 0.33f);
            // ConstraintSet.TOP is 3 and PARENT_ID is 0, so this pins the title's top to the
            // container's top with a 10 px margin.
            set.connect(titleView.getId(), 3, 0, 3, 10);
            set.applyTo(infoContainer);
        } else {
            root.setMaxHeight(100);
            infoContainer.setMaxHeight(80);
            titleView.setText(R.string.app_name);
            contentsView.setVisibility(View.GONE);

            // Compact mode hides the contents and clears the title's top margin before the set is
            // cloned.
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) titleView.getLayoutParams();
            params.topMargin = 0;
            titleView.setLayoutParams(params);

            ConstraintSet set = new ConstraintSet();
            set.clone(infoContainer);
            set.setGuidelinePercent(guideline.getId(), 0.25f);
            // Anchors the title's top to the guideline, which now sits at 25% of the container
            // height.
            set.connect(titleView.getId(), 3, guideline.getId(), 3);
            set.applyTo(infoContainer);
        }
        hideHandler = new AutoHideHandler(Looper.myLooper());
        ready = true;
    }

    public void show() {
        if (ready) {
            showNow();
        }
    }

    private void showNow() {
        root.setVisibility(View.VISIBLE);
        scheduleHide();
    }

    /**
     * Cancels first so a pending timer cannot fire again after an immediate hide.
     */
    private void hideNow() {
        cancelHide();
        root.setVisibility(View.INVISIBLE);
    }

    private void cancelHide() {
        hideHandler.removeMessages(MSG_CHECK_AUTO_HIDE);
    }

    /**
     * Removing before sending leaves one timer pending, so each call restarts the full 3000 ms.
     */
    private void scheduleHide() {
        if (ready) {
            hideHandler.removeMessages(MSG_CHECK_AUTO_HIDE);
            hideHandler.sendEmptyMessageDelayed(MSG_CHECK_AUTO_HIDE, AUTO_HIDE_DELAY_MS);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!ready) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                scheduleHide();
                break;
            }
            case MotionEvent.ACTION_OUTSIDE: {
                hideNow();
                break;
            }
        }
        // Events are never consumed, so other handling on the view still runs.
        return false;
    }

    @Override
    public void onClick(View v) {
        // Clicks take no action.
        if (!ready) {

        }
    }
}
