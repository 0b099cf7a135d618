package com.dornero.uvs.core.am.presentation.controller;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.dornero.uvs.core.am.LayerState;
import com.dornero.uvs.core.am.util.GlobalLayoutWatcher;
import com.dornero.uvs.core.am.presentation.views.HitTestable;
import com.dornero.uvs.core.safedriving.RestrictionState;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for one presentation. It inflates a layout, follows a container's on-screen bounds,
 * and reports crop and canvas changes to a listener as PdiState copies.
 */
public abstract class PresentationController implements Handler.Callback {

    private ViewGroup rootView;



    private final String id;
    private final int layoutRes;


    private PdiState state;
    private LayoutInflater inflater;
    private final Context context;
    private final Display display;
    private ContentListener contentListener;
    private PresentationListener stateListener;
    private Rect bounds;
    private GlobalLayoutWatcher boundsTracker;
    /**
     * 0 means no container is followed, and attachLayout then registers no layout watcher.
     */
    private int containerId = 0;

    private CallbackHandler handler;
    private static final int MSG_CALLBACK = 0;
    protected int currentIndex = 0;
    /**
     * Keyed by layer index. saveState stores copies, so later changes to the caller's object are
     * not seen here.
     */
    protected HashMap<Integer, LayerState> states = new HashMap<>();
    protected ImageButton actionButton;

    // do nothing
    protected View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    public PresentationController(Context context, Display display, String id, int layoutRes) {
        if (id == null) {
            throw new IllegalArgumentException("null id is not allowed");
        }
        this.state = new PdiState(id);
        this.context = context;
        this.display = display;
        this.id = id;
        this.layoutRes = layoutRes;
        // Handler messages are delivered on the constructing thread's looper. That thread must
        // have a looper, or myLooper() returns null.
        this.handler = new CallbackHandler(Looper.myLooper(), this);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean handleMessage(Message msg) {
        // MSG_CALLBACK carries a View. Its foreground is cleared on API 23+, otherwise its
        // background. Every message is reported as handled.
        switch (msg.what) {
            case MSG_CALLBACK:
                View view = (View) msg.obj;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    view.setForeground(null);
                } else {
                    view.setBackground(null);
                }
                break;
        }
        return true;
    }

    public String getId() {
        return id;
    }

    /**
     * Sets the ID of a graphical container view (e.g. RelativeLayout) which tracks global layout changes.
     *
     * @param id container ID
     */
    public void setContainerId(int id) {
        this.containerId = id;
    }

    public void setStateVisible(boolean visible) {
        this.state.setVisible(visible);
    }

    public void setContentListener(ContentListener listener) {
        this.contentListener = listener;
    }

    /**
     * Sets the listener which monitors the presentation state change.
     */
    public void setStateListener(PresentationListener listener) {
        this.stateListener = listener;
    }

    /**
     * Inflates the provided layout, using the supplied parent view group for
     * its layout parameters.
     *
     * @param parent parent ViewGroup of the presentation view
     */
    public void attachLayout(ViewGroup parent) {
        this.inflater = LayoutInflater.from(context);
        // Passing false means parent only supplies layout params. The caller must add rootView to
        // a parent itself.
        this.rootView = (ViewGroup) inflater.inflate(layoutRes, parent, false);
        // Runs before the container lookup, so a subclass can prepare the views first.
        onViewInflated(this.rootView);
        if (containerId != 0) {
            // containerId must name a ViewGroup inside the inflated layout.
            ViewGroup container = (ViewGroup) rootView.findViewById(containerId);
            boundsTracker = new GlobalLayoutWatcher(container,
                    new GlobalLayoutWatcher.LayoutCallback() {
                        @Override
                        public void onLayoutChanged(ViewGroup target, Rect bounds) {
                            // This fires on every layout pass. updateBounds drops rects equal to
                            // the current bounds.
                            updateBounds(bounds);
                        }
                    });
            boundsTracker.register();
        }
    }

    /**
     * Stops tracking layout changes and drops the listeners and the handler.
     */
    public void release() {
        // Can be called more than once. The watcher is unregistered only the first time.
        if (boundsTracker != null) {
            boundsTracker.unregister();
            boundsTracker = null;
        }
        contentListener = null;
        stateListener = null;
        handler = null;
    }

    /**
     * Sets the presentation to visible state.
     */
    public void show() {
        // Visibility is set first because notifyContentChanged sends nothing unless the root view
        // is visible. attachLayout must have run before, or rootView is null.
        rootView.setVisibility(View.VISIBLE);
        notifyContentChanged(0);
        checkActionButton();
        onLayerChanged(0);
        onShowChanged(true);
    }

    /**
     * Sets the presentation to hidden state.
     */
    public void hide() {
        // onShowing runs while the view is still visible. INVISIBLE keeps the layout space, so
        // bounds keep being tracked while hidden.
        onShowing();
        rootView.setVisibility(View.INVISIBLE);
        onShowChanged(false);
    }

    /**
     * Checks whether this presentation is being shown.
     *
     * @return true if shown; false otherwise
     */
    public boolean isShowing() {
        return rootView.getVisibility() == View.VISIBLE;
    }

    /**
     * Save the state of current layer.
     */
    public final void saveState(LayerState state) {

        // The old state is read before the put, so onStateReplaced sees the entry at currentIndex,
        // or null if there is none. The new state is stored under its own layer index, which may
        // differ from currentIndex.
        LayerState oldState = getCurrentState();
        onStateReplaced(oldState, state);
        states.put(state.getLayer().getIndex(), state.copy());
        // Reason 1 signals a saved state. show passes 0.
        onLayerChanged(1);
    }


    public LayerState getCurrentState() {
        return states.get(currentIndex);
    }

    /**
     * 当State 被保存时的回调
     */
    public void onStateReplaced(LayerState oldState, LayerState newState) {

    }

    /**
     * 当前Layer变化及其状态改变时的回调
     * reason: 0:  进入，1: Save State 的时候
     *
     * @param reason
     */
    public void onLayerChanged(int reason) {

    }


    /**
     * 当用户交互状态改变时
     */
    public void onRestrictionChanged(RestrictionState state) {

    }

    /**
     * fromCode returns null for any code not listed, e.g. 17.
     */
    public enum KeyCode {

        PTT(16),
        UP(19),
        DOWN(20),
        LEFT(21),
        RIGHT(22),
        HOME(23),
        ENTER(24);
        private static Map<Integer, KeyCode> byCode = new HashMap<>();
        static {
            for (KeyCode keyCode : KeyCode.values()) {
                byCode.put(keyCode.keyCode, keyCode);
            }
        }

        private final int keyCode;

        KeyCode(int keyCode) {

            this.keyCode = keyCode;
        }

        public static KeyCode fromCode(int keyCode) {
            return byCode.get(keyCode);
        }
    }

    public abstract void onShown();

    /**
     * Invoked before the presentation view is hidden.
     */
    protected abstract void onShowing();

    /**
     * Invoked right after the corresponding view is inflated, and before being
     * displayed on screen.
     *
     * @param view inflated view
     */
    protected abstract void onViewInflated(View view);

    /**
     * Manipulates this presentation content according to the given key code.
     *
     * @param key key code
     */
    public abstract void onKey(KeyCode key);

    /**
     * Invoked after this presentation is shown (true) or hidden (false).
     */
    protected abstract void onShowChanged(boolean show);

    /**
     * Checks whether this presentation may be shown.
     *
     * @return true if allowed; false otherwise.
     */
    public abstract boolean canShow();

    public boolean hitTest(int 감지한_x_좌표, int 감지한_y_좌표) {
        // The root view must implement HitTestable, e.g. one of the wrapper layouts, or this cast
        // throws ClassCastException.
        HitTestable testable = (HitTestable) rootView;
        return testable.hitTest(감지한_x_좌표, 감지한_y_좌표);
    }

    /**
     * Checks whether this controller controls the part which overlaps with the
     * point at (x,y).
     *
     * @param x_좌표 the x
     * @param y_좌표 the y
     * @return true if so; false otherwise.
     */
    public boolean containsPoint(int x_좌표, int y_좌표) {
        // Returns false until the first layout pass has reported bounds.
        return bounds != null ? bounds.contains(x_좌표, y_좌표) : false;
    }

    /**
     * Retrieves the context.
     *
     * @return context composing this object
     */
    public Context getContext() {
        return context;
    }

    /**
     * Retrieves this root view.
     *
     * @return root view
     */
    public View getRootView() {
        return rootView;
    }

    /**
     * Triggers the listener with the specified change reason
     * (0: shown, 1: crop changed, 2: canvas changed).
     *
     * @param reason change reason
     */
    private void notifyContentChanged(int reason) {
        // Changes made while hidden are not queued. The next show reports the current state with
        // reason 0.
        if (!isShowing()) {
            //
            // No point to notify the state if the pdi is not on display
            //
            return;
        }

        // Nothing is sent until a bounds update has set a canvas. The listener gets a copy, not
        // the live state.
        if (contentListener != null && state.hasCanvas()) {
            contentListener.onContentChanged(reason, state.copy());
        }
    }

    /**
     * Updates the current crop mode and rect of underlying PDI, and notifies
     * the listener.
     */
    protected void setCrop(int crop, Rect rect) {
        state.setCrop(crop, rect);
        notifyContentChanged(1);
    }

    /**
     * Updates the space assigned to this presentation view, and notifies the
     * bound listener.
     *
     * @param rect new bounds
     */
    private void updateBounds(Rect rect) {
        // rect.equals(null) is false, so the first report is always applied. The bounds keep the
        // rect passed in, while setCanvas stores its own copy.
        if (!rect.equals(this.bounds)) {
            this.bounds = rect;
            state.setCanvas(bounds);
            notifyContentChanged(2);
        }
    }

    /**
     * Retrieves common state of this pdi.
     *
     * @return pdi state
     */
    protected PdiState getState() {
        return state;
    }

    protected void notifyShowing() {
        if (stateListener != null) {
            stateListener.onShowing();
            stateListener.onShown();
        }
    }

    protected void notifyHiding() {
        if (stateListener != null) {
            stateListener.onHidden();
            stateListener.onShown();
        }
    }

    protected void onStateChanged(boolean show, LayerState layerState) {
        if (stateListener != null) {
            stateListener.onStateChanged(show, layerState);
        }
    }


    private void checkActionButton() {
        if (actionButton == null) {

        }

    }


    /**
     * Listener notified following the presentation state change.
     */
    public interface PresentationListener {

        void onHidden();

        void onShown();

        void onShowing();

        void onStateChanged(boolean show, LayerState state);
    }

    /**
     * Listener notified as the content associated is changed in terms of its
     * area and crop.
     */
    public interface ContentListener {

        void onContentChanged(int reason, PdiState state);

    }

    public static class CallbackHandler extends Handler {

        public CallbackHandler(Looper looper, Callback cb) {
            super(looper, cb);
        }

    }

}
