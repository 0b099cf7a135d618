/*
 * Chooses which of four pages the car display shows (empty, zoom, notification or call) from the
 * block state, call screen info, lock state and orientation, and tells the presentation host to
 * select it. onPresentationReady builds the pages, stores each in its PageType constant, starts a
 * CallScenarioTracker and prepares a lock overlay bitmap. Call changes arrive through
 * onStateChanged, which stores the info and calls onRefresh. onRefresh picks the page, passes new
 * block states to the zoom or empty page, selects the page by name and updates the overlay.
 * release stops the call tracker.
 */
package com.dornero.uvs.core.mirror;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.ui.overlay.presentation.CallPresentation;
import com.dornero.uvs.carlink.ui.overlay.presentation.NotificationPresentation;
import com.dornero.uvs.carlink.ui.overlay.presentation.NotificationPresentation.NotificationStyle;
import com.dornero.uvs.carlink.ui.overlay.presentation.SafeDrivingPresentation;
import com.dornero.uvs.carlink.ui.overlay.presentation.ZoomPresentation;
import com.dornero.uvs.core.CallEventListener;
import com.dornero.uvs.core.CallScenarioTracker;
import com.dornero.uvs.core.overlay.presentation.PresentationHost;
import com.dornero.uvs.core.am.presentation.display.DisplayPresentation;
import com.dornero.uvs.core.am.render.OverlayCompositor;
import com.dornero.uvs.core.callscreen.CallScreenInfo;
import com.dornero.uvs.core.log.CrashLogger;
import com.dornero.uvs.core.safedriving.BlockState;

public class RsmScenario extends MirrorScenario implements CallScenarioTracker.StateListener {
    private CallEventListener serviceHost;
    private CallScenarioTracker sceneProvider;
    private CallScreenInfo callInfo;
    /**
     * The block state last passed to the Zoom or Empty page, so each change is sent only once.
     */
    private BlockState lastPhoneState;
    private DisplayPresentation currentLayer = null;

    private NotificationPresentation notificationPage;
    private CallPresentation callPage;

    /**
     * 0 or 1 selects a safe-driving notification style; any other value leaves the style null.
     */
    private int variant = 0;

    // overlay compositor
    private OverlayCompositor overlay;
    private TextImageRenderer imageOverlay;

    public RsmScenario(CallEventListener serviceHost, int variant) {
        this.serviceHost = serviceHost;
        this.variant = variant;
    }

    @Override
    public String toString() {
        return "for RSM";
    }

    @Override
    public void onStateChanged(CallScreenInfo call) {
        CrashLogger.logVerbose("mse-ms-rsm", "onCallScenarioChanged : " + call.toString());

        // onRefresh reads this stored copy; the page is chosen before the call page receives the
        // new state.
        this.callInfo = call.copy();
        onRefresh(false);

        if (callPage != null) {
            callPage.updateCallState(call);
        }
    }

    @Override
    public void onRefresh(boolean force) {
        final int orientation = getOrientation();
        final BlockState blockState = getScreenState();

        PageType newPage = null;
        NotificationStyle notiStyle = null;
        final CallScreenInfo call = callInfo;

        // Priority: a missing or inactive block state gives no page, and a full call screen wins
        // next. Full-screen blocking gives Call for a popup call, otherwise Notification unless
        // the lock state is 1. Partial blocking with a popup call gives Call. Example: active,
        // full-screen blocked, no call, lock 0, variant 1 gives Notification with
        // SafeDrivingPrima.
        if (blockState == null || !blockState.isActive()) {
            newPage = null;
        } else if (call != null && call.isFullCallScreen()) {
            newPage = PageType.Call;
        } else if (blockState != null && blockState.isFullScreenBlocked()) {
            if (call != null && call.isPopupCallScreen()) {
                newPage = PageType.Call;
            } else if (getLockState() != 1) {
                newPage = PageType.Notification;

                // 스타일 지정
                if (variant == 0) {
                    notiStyle = NotificationStyle.SafeDrivingDefault;
                } else if (variant == 1) {
                    notiStyle = NotificationStyle.SafeDrivingPrima;
                }
            }
        } else if (blockState != null && blockState.isPartialBlocked() && call != null && call.isPopupCallScreen()) {
            newPage = PageType.Call;
        }

        // Any result other than Notification or Call, including null, becomes Zoom for orientation
        // 1 and Empty otherwise.
        if (newPage == PageType.Notification) {
            if (this.notificationPage != null) {
                this.notificationPage.applyStyle(notiStyle);
            }
        } else if (newPage != PageType.Call) {
            newPage = (orientation == 1) ? PageType.Zoom : PageType.Empty;

            // The block state goes to the chosen page only when it differs from the last one sent,
            // and its copy becomes the next comparison value.
            if (blockState != null && !blockState.equals(lastPhoneState)) {
                if (newPage.getPresentation() != null) {
                    newPage.getPresentation().onBlockStateChanged(blockState);
                }
                lastPhoneState = blockState.copy();
            }
        }

        // The enum name is the name the page was created with, so selection matches it;
        // MirrorManager also checks the Zoom and Empty names.
        selectPage(newPage.name());
        currentLayer = newPage.getPresentation();

        // overlay exists only after onPresentationReady; the lock overlay is visible when the lock
        // state is 2.
        if (overlay != null) {
            updateOverlay(getLockState() == 2, overlay);
        }
    }

    @Override
    public void onPresentationReady(Display targetDisplay, Context presentationContext, PresentationHost presentation) {
        // The tracker's Handler is bound to the calling thread's Looper, so this must run on a
        // thread that has one.
        this.sceneProvider = new CallScenarioTracker(presentationContext, serviceHost);
        this.sceneProvider.setListener(this);
        this.sceneProvider.start(new Handler(Looper.myLooper()));

        DisplayPresentation zoomPage = new ZoomPresentation(getContext(), targetDisplay, PageType.Zoom.name(), R.layout.presentation_page_zoom);
        PageType.Zoom.setPresentation(zoomPage);
        addPresentation(zoomPage);

        DisplayPresentation emptyPage = new SafeDrivingPresentation(getContext(), targetDisplay, PageType.Empty.name(), R.layout.presentation_page_empty, isPinned());
        PageType.Empty.setPresentation(emptyPage);
        addPresentation(emptyPage);

        callPage = new CallPresentation(getContext(), targetDisplay, PageType.Call.name(), R.layout.presentation_page_call);
        PageType.Call.setPresentation(callPage);
        addPresentation(callPage);

        Point size = new Point();
        targetDisplay.getSize(size);


        // Displays at least 1024 pixels wide use the 1024x592 notification layout, narrower ones
        // the 800x480 layout.
        if (size.x >= 1024) {
            notificationPage = new NotificationPresentation(getContext(), targetDisplay, PageType.Notification.name(), R.layout.presentation_page_notification_1024x592);
            PageType.Notification.setPresentation(notificationPage);
        } else {
            notificationPage = new NotificationPresentation(getContext(), targetDisplay, PageType.Notification.name(), R.layout.presentation_page_notification_800x480);
            PageType.Notification.setPresentation(notificationPage);
        }
        addPresentation(notificationPage);

        // overlay

        this.imageOverlay = new TextImageRenderer(700, 280, Color.BLACK);
        // A 700x280 black bitmap gets the lock drawable in the box from x 250 to 450 and y 53 to
        // 195, and the lock text below it from y 195 to 227 at size 26; the compositor then shows
        // that bitmap.
        imageOverlay.setImage(presentationContext, R.drawable.b_osd_ico_lock, new Rect(250, 53, 450, 195));
        imageOverlay.setText(presentationContext, R.string.notification_lock, new Rect(0, 195, 700, 227), Color.WHITE, 26);

        this.overlay = new OverlayCompositor();
        this.overlay.setBitmap(imageOverlay.getBitmap());
    }

    @Override
    public void onScreenStateChanged(BlockState enabled) {
    }

    @Override
    public void onTopPackageChanged(String topPackage) {

    }

    @Override
    public void onOrientationChanged(int orientation) {

    }

    @Override
    public void onSafeDrivingChanged(boolean enabled) {

    }

    @Override
    public void onLockStateChanged(int state) {

    }

    @Override
    public void onCallActiveChanged(boolean enabled) {

    }

    @Override
    public void onModeChanged(int mode) {

    }

    @Override
    public void release() {
        if (this.sceneProvider != null) {
            // The listener is cleared before the tracker is stopped and dropped, so a later
            // onPresentationReady creates a fresh one.
            sceneProvider.clearListener(this);
            this.sceneProvider.stop();
            this.sceneProvider = null;
        }
    }

    /**
     * Enum constants are single shared instances, so each constant's presentation is shared by
     * every RsmScenario and is replaced by the latest onPresentationReady.
     */
    public enum PageType {
        Empty,
        Zoom,
        Notification,
        Call;

        private DisplayPresentation presentation = null;

        public void setPresentation(DisplayPresentation presentation) {
            this.presentation = presentation;
        }

        public DisplayPresentation getPresentation() {
            return this.presentation;
        }
    }
}
