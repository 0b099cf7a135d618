/*
 * Drives screen mirroring from a MediaProjection into a MirrorRenderer built from three layers: a
 * primary projection renderer, a secondary presentation mirror that holds named pages, and an
 * overlay renderer. start acquires the projection and builds the renderer, stop tears both down,
 * and restart goes through those two. setDisplayInfo must have stored a ScreenInfo before start,
 * because startPresentation throws without one. Presentation events from the secondary view are
 * forwarded to the outer callback with this manager as host. Page selection and display-info
 * updates are applied only while the started flag is set.
 */
package com.dornero.uvs.core.mirror;

import android.content.Context;
import android.graphics.Rect;
import android.media.projection.MediaProjection;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;

import com.dornero.uvs.core.SourceScreenManager;
import com.dornero.uvs.core.SystemFactory;
import com.dornero.uvs.core.am.MirrorRenderer;
import com.dornero.uvs.core.am.MirrorWindow;
import com.dornero.uvs.core.overlay.presentation.PresentationHost;
import com.dornero.uvs.core.am.presentation.display.DisplayPresentation;
import com.dornero.uvs.core.am.presentation.display.DisplayState;
import com.dornero.uvs.core.am.render.OverlayCompositor;
import com.dornero.uvs.core.am.render.OverlayRenderer;
import com.dornero.uvs.core.am.render.PresentationMirror;
import com.dornero.uvs.core.am.render.PrimaryRenderer;
import com.dornero.uvs.core.am.render.ProjectionRenderer;
import com.dornero.uvs.core.mediashare.CaptureParams;
import com.dornero.uvs.core.mediashare.videoencoder.FrameProcessor;
import com.dornero.uvs.core.display2.ScreenInfo;
import com.dornero.uvs.core.utils.DeviceUtil;
import com.dornero.uvs.core.utils.packages.UvsPackageUtil;

import java.util.ArrayList;
import java.util.List;

public class MirrorManager implements MirrorRenderer.TouchDownListener, PresentationMirror.PresentationCallback, PresentationHost, DisplayPresentation.StateListener, FrameProcessor {
    private final Context context;
    private PresentationMirror.PresentationCallback callback;
    private MirrorRenderer presentation;

    /**
     * Shared list handed to the PresentationMirror built in createSecondaryView; this class only
     * creates it and passes it on.
     */
    private List<Integer> sessionIds;

    private MediaProjection projection = null;
    private PrimaryRenderer primaryView;
    private OverlayRenderer overlayView;

    private PresentationMirror secondaryView;

    private ScreenInfo displayInfo = null;
    /**
     * Notified by ProjectionCallback when the projection stops; stop() clears it, which is why
     * restart saves and restores it.
     */
    private FrameProcessor.FrameProcessorListener stopListener;
    /**
     * Copy of the capture parameters from the last start; its width and height size every layer's
     * viewport, and restart reuses it.
     */
    private CaptureParams screenInfo;

    /**
     * Set only after a projection is acquired and startPresentation returns; pause, resume,
     * selectPage, setDisplayInfo and setSecondaryMode do nothing while it is false.
     */
    private boolean started = false;

    public MirrorManager(Context context) {
        this.sessionIds = new ArrayList<>();
        this.context = context;
    }

    public void setCallback(PresentationMirror.PresentationCallback callback) {
        this.callback = callback;
    }

    @Override
    public synchronized void start(CaptureParams screenInfo) {
        // Full-screen mode is switched on before anything else and switched off again at the end
        // of stop.
        SourceScreenManager.getInstance().setFullScreen(true);

        this.screenInfo = screenInfo.copy();

        // The callback holds this manager as the FrameProcessor it reports when the projection
        // stops.
        projection = SystemFactory.getInstance().acquireProjection(new ProjectionCallback(this));

        if (projection != null) {
            startPresentation();
            started = true;
        } else {
            restart();
        }
    }

    @Override
    public synchronized void stop() {
        started = false;
        // The renderer is stopped before the projection is released, the reverse of the order in
        // which start builds them.
        if (presentation != null) {
            this.presentation.stop();
            this.presentation = null;
        }
        if (projection != null) {
            SystemFactory.getInstance().releaseProjection();
            projection = null;
        }

        SourceScreenManager.getInstance().setFullScreen(false);

        this.stopListener = null;
    }

    @Override
    public synchronized void restart() {
        if (!isStarted()) {
            return;
        }

        // stop() nulls stopListener, so the listener is held here and reinstalled before start
        // runs again with the saved capture parameters.
        FrameProcessorListener listener = stopListener;
        stop();
        setListener(listener);

        this.start(this.screenInfo);
    }

    @Override
    public synchronized void pause() {
        if (!isStarted()) {
            return;
        }

        // started only becomes true after startPresentation has assigned presentation, and stop
        // clears both, so presentation is non-null here.
        presentation.pause();
    }

    @Override
    public synchronized void resume() {
        if (!isStarted()) {
            return;
        }
        presentation.resume();
    }

    @Override
    public void setDelegate(FrameProcessor listener) {
    }

    @Override
    public void setListener(FrameProcessor.FrameProcessorListener listener) {
        this.stopListener = listener;
    }

    @Override
    public void setCenteredCrop(boolean visible) {

    }

    @Override
    public void update(CaptureParams screenInfo) {

    }

    @Override
    public void setMirrored(boolean mute) {

    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public void onStateChanged(int changeId, DisplayState state) {
        // primaryView is assigned in the renderer's onStarted callback; state changes come from
        // the pages registered in onPresentationAdded.
        primaryView.setDisplayState(state);
    }

    @Override
    public void onPresentationReady(Display targetDisplay, Context presentationContext, PresentationHost presentation) {
        if (this.callback != null) {
            // The given presentation argument is replaced by this manager, so the outer callback
            // always sees MirrorManager as its PresentationHost; a ready event is also reported as
            // a change.
            this.callback.onPresentationReady(targetDisplay, presentationContext, this);
            this.callback.onPresentationChanged(this);
        }
    }

    @Override
    public void onPresentationChanged(PresentationHost presentation) {
        if (this.callback != null) {
            this.callback.onPresentationChanged(this);
        }
    }

    @Override
    public void onPresentationAdded(DisplayPresentation presentation) {
        // Registering this as the state listener routes each page's DisplayState into the primary
        // renderer through onStateChanged.
        presentation.setStateListener(this);
        secondaryView.addPage(presentation);
    }

    @Override
    public void selectPage(String name) {
        if (!isStarted()) {
            return;
        }
        if (primaryView == null) {
            return;
        }
        if (secondaryView == null) {
            return;
        }

        // On devices matched by this check, only one of the two views is shown: the primary
        // renderer for the Zoom and Empty pages, and the secondary view for any other page name.
        if (DeviceUtil.GalaxyA315Check.isA315()) {
            if (TextUtils.equals(name, "Zoom") || TextUtils.equals(name, "Empty")) {
                primaryView.setVisible(true);
                secondaryView.setVisible(false);
            } else {
                primaryView.setVisible(false);
                secondaryView.setVisible(true);
            }
        }

        // The page is posted by name, so callers must use the same names the pages were registered
        // under.
        secondaryView.postContent(name);
    }

    @Override
    public void updateOverlay(final boolean isVisible, final OverlayCompositor overlay) {

        if (presentation != null) {

            // The overlay gets its target view and visibility now, while apply is queued through
            // the renderer's post; nothing happens before startPresentation has created the
            // renderer.
            overlay.setOverlayView(overlayView);
            overlay.setVisible(isVisible);

            presentation.post(new Runnable() {
                @Override
                public void run() {
                    overlay.apply();
                }
            });
        }
    }

    public synchronized void setDisplayInfo(ScreenInfo info) {
        // Stored before the started check so that a later start finds it; startPresentation throws
        // if this is still null.
        this.displayInfo = info;
        if (!isStarted()) {
            return;
        }
        presentation.setScreenInfo(info);
    }

    private PrimaryRenderer createPrimaryView(CaptureParams screen, ScreenInfo display) {
        PrimaryRenderer view = new PrimaryRenderer(this.context, this.projection);

        // The viewport spans the full capture size from the stored parameters; z-order 0 places
        // this layer beneath the secondary view (1) and the overlay (10).
        view.setViewport(new Rect(0, 0, screenInfo.getWidth(), screenInfo.getHeight()));
        view.setZOrder(0);

        view.setFrameListener(new ProjectionRenderer.FrameListener() {
            @Override
            public void onFrameReady(String name, MirrorWindow overlay) {
                // Frames from the primary renderer are shown in the secondary view under the page
                // name they carry, once that view exists.
                if (secondaryView != null) {
                    secondaryView.showContent(name, overlay);
                }
            }
        });


        // Only the crop's width and height reach createDisplay; its centring offsets are not used
        // here.
        Rect cropRect = computeCropRect(screenInfo.getWidth(), screenInfo.getHeight(), display);

        // about crop, Source display
        view.createDisplay(cropRect.width(), cropRect.height(), display);

        return view;
    }

    // IVI의 View 생성 (virtual display, presentation display)
    private PresentationMirror createSecondaryView(ScreenInfo display) {
        // The secondary view shares the projection and sessionIds and reports presentation events
        // back to this manager.
        PresentationMirror view = new PresentationMirror(context, projection, this, this.sessionIds);

        view.setViewport(new Rect(0, 0, screenInfo.getWidth(), screenInfo.getHeight()));
        view.setZOrder(1);

        view.startPresentation(screenInfo.getWidth(), screenInfo.getHeight(), display);

        return view;
    }

    private OverlayRenderer createOverlayView() {
        OverlayRenderer overlay = new OverlayRenderer(context);
        overlay.setViewport(new Rect(0, 0, screenInfo.getWidth(), screenInfo.getHeight()));
        // The highest z-order, so the overlay draws above both mirror layers; it starts active.
        overlay.setZOrder(10);
        overlay.setActive(true);
        return overlay;
    }

    private void startPresentation() {
        // Precondition: setDisplayInfo must have been called before start.
        if (displayInfo == null) {
            throw new IllegalStateException("ScreenInfo is NULL");
        }

        presentation = new MirrorRenderer(this.context, this);

        presentation.start(screenInfo, displayInfo, new MirrorRenderer.StartListener() {
            @Override
            public void onStarted(MirrorRenderer mirror, CaptureParams input, ScreenInfo display) {
                // The layers are built inside the start callback, which supplies the capture
                // parameters and display info, and are added in z-order from primary to overlay.
                primaryView = createPrimaryView(input, display);
                mirror.addLayer(primaryView);

                secondaryView = createSecondaryView(display);
                mirror.addLayer(secondaryView);

                overlayView = createOverlayView();
                mirror.addLayer(overlayView);
            }


        });
        presentation.freeze();
    }

    private boolean isStarted() {
        if (!started) {
            return false;
        }
        return true;
    }

    public void setSecondaryMode(int mode) {
        if (!isStarted()) {
            return;
        }
        if (this.secondaryView != null) {
            this.secondaryView.postRotation(mode);
        }
    }

    @Override
    public void onTouchDown() {
        UvsPackageUtil.getInstance().isUvsSupported();
    }

    // Source display ratio with Application/Renderer
    private Rect computeCropRect(int outputWidth, int outputHeight, ScreenInfo screenInfo) {
        // Compares outputWidth×displayWidth with outputHeight×displayHeight to decide which side
        // keeps the full output length, derives the other side from the same products, then
        // centres the rectangle. Example: an output of 1280×720 with a display size of width 480
        // and height 800 gives 614400 against 576000, so the else branch yields width
        // 576000/480=1200 and height 720, offsets 40 and 0, and Rect(40, 0, 1240, 720). A zero
        // display dimension throws ArithmeticException in the division.
        int displayHeight = screenInfo.getSize().getHeight();
        int displayWidth = screenInfo.getSize().getWidth();
        int outSize = outputWidth * displayWidth;
        int pictureSize = outputHeight * displayHeight;
        int sourceWidth;
        int sourceHeight;

        if (outSize < pictureSize) {
            sourceWidth = outputWidth;
            sourceHeight = outSize / displayHeight;
        } else {
            sourceWidth = pictureSize / displayWidth;
            sourceHeight = outputHeight;
        }

        int offsetY = (outputHeight - sourceHeight) / 2;
        int offsetX = (outputWidth - sourceWidth) / 2;
        Rect crop = new Rect(offsetX, offsetY, sourceWidth + offsetX, sourceHeight + offsetY);

        return crop;
    }

    private class ProjectionCallback extends MediaProjection.Callback {
        /**
         * The FrameProcessor passed to onProjectionStopped; start passes this manager.
         */
        private FrameProcessor listener;

        public ProjectionCallback(FrameProcessor listener) {
            this.listener = listener;
        }

        @Override
        public void onStop() {
            super.onStop();

            // stopListener is read at the moment the projection stops, so it must have been set
            // through setListener; after stop() it is null and nothing is reported.
            if (stopListener != null) {
                stopListener.onProjectionStopped(this.listener);
            }
        }
    }
}
