/*
 * Keeps the latest drive state for one scenario (orientation, lock, safe driving, call, top
 * package, mode and block state) and passes it to subclass hooks once a presentation host is
 * ready. Only the inner presentation callback sets attached. After that, each setter calls its own
 * hook and then updateState(), which runs onRefresh with created set to true exactly once. Page,
 * presentation and overlay requests pass through checkReady() to the host stored on attach. Most
 * methods lock on the scenario instance, and so does the callback body, so the hooks run while
 * holding that lock.
 */
package com.dornero.uvs.core.mirror;

import android.content.Context;
import android.view.Display;

import com.dornero.uvs.core.overlay.presentation.PresentationHost;
import com.dornero.uvs.core.am.presentation.display.DisplayPresentation;
import com.dornero.uvs.core.am.render.OverlayCompositor;
import com.dornero.uvs.core.am.render.PresentationMirror;
import com.dornero.uvs.core.sink.SinkInfo;
import com.dornero.uvs.core.mediashare.videoencoder.FrameProcessor;
import com.dornero.uvs.core.safedriving.BlockState;

/**
 * Base for mirroring scenarios. Setters always store the value, but they call the subclass hook
 * and updateState() only once the presentation is attached. State set earlier is read through the
 * getters on the first refresh.
 */
public abstract class MirrorScenario {
    /**
     * Set to true in the presentation callback and never cleared in this class. It decides whether
     * setters call hooks and whether updateState() does anything.
     */
    private boolean attached = false;
    private String topPackage;
    private int orientation = 0;
    private int lockState = 0;
    private boolean safeDriving = false;
    private boolean callActive = false;
    private boolean enabled = false;
    private BlockState screenState;
    private int mode = 0;
    private boolean stopped = false;
    /**
     * The host received in onPresentationReady. addPresentation, selectPage and updateOverlay
     * forward to it once checkReady passes.
     */
    private PresentationHost control = null;
    private Context context;
    private FrameProcessor listener = null;
    private SinkInfo settings;
    private boolean visible = true;
    private boolean pinned = false;

    private int zOrder = 0;

    /**
     * Fills context and control before calling the subclass hook, so addPresentation() and
     * selectPage() work from inside onPresentationReady(). Then it refreshes.
     */
    private PresentationMirror.PresentationCallback presentationCallback = new PresentationMirror.PresentationCallback() {

        @Override
        public void onPresentationReady(Display targetDisplay, Context presentationContext, PresentationHost presentation) {
            // The lock is taken on the outer scenario rather than the anonymous callback, so this
            // block and the synchronized setters exclude each other.
            synchronized (MirrorScenario.this) {
                MirrorScenario.this.context = presentationContext;
                MirrorScenario.this.control = presentation;
                MirrorScenario.this.attached = true;

                // The hook runs after attached is already true. A setter called from inside it
                // therefore runs its hook and refresh at once, and because the lock is reentrant
                // the call does not block.
                MirrorScenario.this.onPresentationReady(targetDisplay, presentationContext, presentation);
                // If the hook already caused a refresh through a setter, this call passes
                // created=false. Otherwise it is the first refresh.
                updateState();
            }

        }

        @Override
        public void onPresentationChanged(PresentationHost presentation) {
            // This method takes no lock itself, but updateState is synchronized and does nothing
            // before attach.
            updateState();
        }
    };

    // the first refresh after attaching is reported as created
    private boolean firstRefresh = true;

    /**
     * Only forwards to release(); the first-refresh flag is not reset here.
     */
    public synchronized void refresh() {
        release();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setZOrder(int z) {
        this.zOrder = z;
    }

    /**
     * Stores the FrameProcessor that getListener returns. No hook or refresh runs.
     */
    public synchronized void setListener(FrameProcessor listener) {
        this.listener = listener;
    }

    public synchronized FrameProcessor getListener() {
        return listener;
    }

    public synchronized void setSettings(SinkInfo settings) {
        this.settings = settings;
    }

    public synchronized Context getContext() {
        return this.context;
    }

    /**
     * The field is written before the hook runs, so onRefresh already reads the new value through
     * getOrientation().
     */
    public synchronized void setOrientation(int mode) {
        this.orientation = mode;

        if (this.attached) {
            onOrientationChanged(this.orientation);
            updateState();
        }
    }

    public synchronized void setSafeDriving(boolean enabled) {
        this.safeDriving = enabled;

        if (this.attached) {
            onSafeDrivingChanged(this.safeDriving);
            updateState();
        }
    }

    public synchronized void setCallActive(boolean enabled) {
        this.callActive = enabled;

        if (this.attached) {
            onCallActiveChanged(callActive);
            updateState();

        }
    }

    /**
     * Setters do not filter repeats. Setting the same package again still calls the hook and
     * refreshes when attached, and null is stored as given.
     */
    public synchronized void setTopPackage(String current) {
        this.topPackage = current;


        if (this.attached) {
            onTopPackageChanged(topPackage);
            updateState();
        }
    }

    public synchronized void setLockState(int state) {
        this.lockState = state;

        if (this.attached) {
            onLockStateChanged(lockState);
            updateState();
        }
    }

    public synchronized void setMode(int mode) {
        this.mode = mode;

        if (this.attached) {
            onModeChanged(mode);
            updateState();
        }
    }

    // Listener로 전달받은 Blockstate를 설정
    // OnScreenStateChanged에 전달
    public synchronized void setScreenState(BlockState screenState) {
        this.screenState = screenState;

        if (this.attached) {
            onScreenStateChanged(screenState);
            updateState();
        }
    }

    /**
     * Only sets the flag. It neither detaches nor stops refreshes.
     */
    public synchronized void markStopped() {
        this.stopped = true;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getLockState() {
        return lockState;
    }

    public BlockState getScreenState() {
        return screenState;
    }

    public boolean isSafeDriving() {
        return safeDriving;
    }

    public boolean isCallActive() {
        return callActive;
    }

    public String getTopPackage() {
        return topPackage;
    }

    public int getMode() {
        return mode;
    }

    public PresentationMirror.PresentationCallback getPresentationCallback() {
        return presentationCallback;
    }

    /**
     * No-op before attach. The first call after attaching passes created=true; every later call
     * passes false.
     */
    public synchronized void updateState() {
        // firstRefresh is cleared only after onRefresh returns. If onRefresh throws, the next call
        // passes created=true again.
        if (attached) {
            onRefresh(firstRefresh);
            firstRefresh = false;
        }
    }


    /**
     * Throws IllegalStateException through checkReady before attach. The presentation goes to the
     * host unchanged.
     */
    public void addPresentation(DisplayPresentation presentation) {
        checkReady();

        control.onPresentationAdded(presentation);
    }

    /**
     * The name goes straight to the host, which decides how to treat it.
     */
    public void selectPage(String name) {
        checkReady();

        control.selectPage(name);
    }

    /**
     * Has the same precondition. The visibility flag and compositor go to the host, which may
     * apply them later.
     */
    public void updateOverlay(boolean isVisible, OverlayCompositor overlay) {
        checkReady();

        control.updateOverlay(isVisible, overlay);
    }

    /**
     * Throws IllegalStateException until onPresentationReady has supplied a host and a context.
     */
    private void checkReady() {
        if (this.control == null) {
            throw new IllegalStateException("PresentationControl is null");
        }

        if (this.context == null) {
            throw new IllegalStateException("PresentationContext is null");
        }
    }

    /**
     * Called from refresh(). Any teardown a subclass needs belongs here.
     */
    public abstract void release();

    public abstract void onPresentationReady(Display targetDisplay, Context presentationContext, PresentationHost presentation);

    public abstract void onScreenStateChanged(BlockState screenState);

    public abstract void onTopPackageChanged(String topPackage);

    public abstract void onOrientationChanged(int orientation);

    public abstract void onSafeDrivingChanged(boolean enabled);

    public abstract void onLockStateChanged(int state);

    public abstract void onCallActiveChanged(boolean enabled);

    public abstract void onModeChanged(int mode);

    public abstract void onRefresh(boolean created);
}
