/*
 * Watches displays through DisplayManager and keeps at most one PagePresentation. The presentation
 * goes on the first valid display named "presentation" that is not in the ignored list, and is
 * rebuilt when a different such display appears. Events for other displays only refresh
 * ScreenManager when the physical portrait size changes. Page, indicator, panel, key and touch
 * calls are forwarded to the presentation and are no-ops while there is none. Removal of the
 * tracked display, or release(), tears everything down and stops listening.
 */
package com.dornero.uvs.core.am.presentation;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;
import android.view.MotionEvent;

import com.dornero.uvs.core.am.LayerState;
import com.dornero.uvs.core.am.layer.ScreenCaptureLayer;
import com.dornero.uvs.core.am.presentation.controller.PresentationController;
import com.dornero.uvs.core.screen.ScreenManager;

import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class PresentationManager implements DisplayManager.DisplayListener {
    public interface PresentationListener {
        void onPageChanged(PresentationController page, boolean selectable);

        void onPresentationShown(Display display, Context outerContext);
    }

    private Context context;
    private PagePresentation presentation;
    private PresentationListener listener;
    private Display display;
    private DisplayManager displayManager;
    private int displayId;
    /**
     * Ids of displays that get no presentation. Teardown appends to this list, so it must be
     * mutable.
     */
    private List<Integer> ignoredDisplays;
    /**
     * (0, 0) means no size has been recorded yet.
     */
    Point size = new Point(0, 0);

    public PresentationManager(Context context, PresentationListener listener, List<Integer> ignoredDisplays) {
        this.context = context;
        this.listener = listener;
        this.ignoredDisplays = ignoredDisplays;
        this.displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // A null Handler delivers display callbacks on the constructing thread's Looper.
        displayManager.registerDisplayListener(this, null);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        displayManager.unregisterDisplayListener(this);
    }

    public void release() {
        // -1 forces the teardown branch whatever display is tracked.
        handleDisplayRemoved(-1);
    }

    public void addPage(PresentationController page) {
        presentation.addPage(page);
    }

    /**
     * A missing or stopped presentation is rebuilt on the last known display. If that display is
     * null or invalid, nothing is created and the switch is skipped. An unknown page id is
     * swallowed here.
     */
    public void switchToPage(String id) {
        try {
            if (presentation == null || !presentation.isStarted()) {
                presentation = null;
                showPresentation(display);
            }
            if (presentation != null) {
                presentation.switchToPage(id);
            }
        } catch (IllegalArgumentException e) {
            
        }
    }

    private void showPresentation(Display display) {
        if (display != null && display.isValid()) {
            if (presentation == null) {
                presentation = new PagePresentation(context, display, listener);

                if (listener != null) {
                    // The listener runs before show(), which gives it the chance to add pages;
                    // PagePresentation.onCreate throws when none were added.
                    listener.onPresentationShown(display, presentation.getContext());
                }
                presentation.show();
            }
        }
    }

    private void dismissPresentation() {
        if (presentation != null) {
            presentation.dismiss();
            presentation = null;
        }
    }

    public boolean isShowing() {
        return (presentation != null);
    }

    public void updateIndicator(int count, int selected) {
        if (presentation != null) {
            presentation.updateIndicator(count, selected);
        }
    }

    public void setPanelVisible(int panelId, boolean visible) {
        if (presentation != null) {
            presentation.setPanelVisible(panelId, visible);
        }
    }

    public void showPage(int keyCode) {
        if (presentation != null) {
            presentation.showPage(keyCode);
        }
    }

    public boolean dispatchTouch(MotionEvent event) {
        if (presentation == null) {
            return false;
        }
        return presentation.dispatchTouchEvent(event);
    }

    public void updatePage(String id, LayerState state) {
        if (presentation != null) {
            presentation.updatePage(id, state);
        }
    }

    public boolean handleTouch(int orientation, int x, int y) {
        if (presentation == null) {
            return false;
        }
        return presentation.handleTouch(orientation, x, y);
    }

    private boolean isPresentationDisplay(int displayId) {
        Display check = displayManager.getDisplay(displayId);
        return (check != null && check.getName().equals("presentation"));
    }

    private synchronized void onDisplayEvent(ScreenCaptureLayer.DisplayEvent event, int displayId) {
        Display check = displayManager.getDisplay(displayId);

        if (!isPresentationDisplay(displayId)) {
            // Another display changed: refresh the screen manager when the physical size differs.
            Point size = ScreenManager.getInstance().getPhysicalPortraitSize();
            // Example: the first event stores the size, say 1080x1920, without a refresh. A later
            // event reporting 1920x1080 stores the new size and calls refresh().
            if (this.size.equals(0, 0)) {
                this.size = size;
            } else if (!this.size.equals(size)) {
                this.size = size;
                ScreenManager.getInstance().refresh();
            }
            return;
        }
        if (ignoredDisplays.contains(displayId)) {
            return;
        }
        if (check != null && check.isValid()) {
            // showPresentation gets check directly because this.display is still null here.
            if (this.display == null) {
                showPresentation(check);
                this.display = check;
                this.displayId = this.display.getDisplayId();
                return;
            }
            // The old window is dismissed before the new one is built, so two never coexist.
            if (this.display.getDisplayId() != check.getDisplayId()) {
                dismissPresentation();
                showPresentation(check);
                this.display = check;
                this.displayId = this.display.getDisplayId();
            }
        } else if (this.display != null) {

        }
    }

    private void handleDisplayRemoved(int displayId) {
        // Runs for release() (-1), for the tracked display, or for any display still named
        // "presentation". The current displayId goes into ignoredDisplays, so the display event
        // path skips that id afterwards. If no display was ever tracked, the field still holds 0
        // and 0 is added. The listener is dropped, so a later presentation reports nothing.
        if (displayId == -1 || (this.display != null && displayId == this.displayId)
                || isPresentationDisplay(displayId)) {
            ignoredDisplays.add(this.displayId);
            displayManager.unregisterDisplayListener(this);
            dismissPresentation();
            this.display = null;
            this.listener = null;
        }
    }

    @Override
    public void onDisplayAdded(int displayId) {
        onDisplayEvent(ScreenCaptureLayer.DisplayEvent.DISPLAY_ADDED, displayId);
    }

    @Override
    public void onDisplayRemoved(int displayId) {
        handleDisplayRemoved(displayId);
    }

    @Override
    public void onDisplayChanged(int displayId) {
        onDisplayEvent(ScreenCaptureLayer.DisplayEvent.DISPLAY_CHANGED, displayId);
    }
}
