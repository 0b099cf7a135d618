/*
 * Hosts one presentation on a display: attachTo inflates its layout, and if a container id was
 * set, tracks that child's on-screen bounds to keep a shared DisplayState's canvas rectangle
 * current. StateListener gets copies of that state when it is shown, cropped or resized, and
 * PresentationListener gets navigation requests from subclasses. Mirror windows are stored as
 * copies keyed by descriptor key, and the one under currentKey is current. attachTo must run
 * before show, hide, isShowing or dispatchHitTest, because they use the inflated container.
 */
package com.dornero.uvs.core.am.presentation.display;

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

import com.dornero.uvs.core.am.MirrorWindow;
import com.dornero.uvs.core.am.util.ViewLayoutListener;
import com.dornero.uvs.core.overlay.presentation.views.HitTestable;
import com.dornero.uvs.core.safedriving.BlockState;

import java.util.HashMap;
import java.util.Map;

public abstract class DisplayPresentation implements Handler.Callback {

    private final Context mContext;
    private final Display mDisplay;
    private final String mId;
    private final int mLayoutResId;

    protected int currentKey = 0;

    protected HashMap<Integer, MirrorWindow> states = new HashMap<>();

    private ViewGroup mContainer;

    private DisplayState mState;
    private StateListener mStateListener;
    private PresentationListener mListener;
    private LayoutInflater mInflater;
    private ViewLayoutListener mViewLayoutListener;
    private int mContainerId = 0;
    private Rect mVisibleRect;

    private CallbackHandler mHandler;
    private static final int MSG_UNMUTE = 0;

    protected ImageButton button;

    /**
     * Does nothing on click.
     */
    protected View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };


    public enum RemoteKey {
        PTT(0x10), UP(0x13), DOWN(0x14), LEFT(0x15), RIGHT(0x16), HOME(0x17), ENTER(0x18);

        /**
         * Filled by the static block below from each constant's code, so lookup holds every
         * constant.
         */
        private static Map<Integer, RemoteKey> lookup = new HashMap<>();

        static {
            for (RemoteKey keyCode : RemoteKey.values()) {
                lookup.put(keyCode.keyCode, keyCode);
            }
        }

        private final int keyCode;

        RemoteKey(int keyCode) {
            this.keyCode = keyCode;
        }

        /**
         * Returns null for a code with no constant, such as 0x19; 0x13 gives UP.
         */
        public static RemoteKey fromKeyCode(int key) {
            return lookup.get(key);
        }
    }

    /**
     * The handler is built on the calling thread's looper, so its messages are handled on that
     * thread.
     */
    public DisplayPresentation(Context context, Display display, String id, int layoutResId) {
        if (id == null) {
            throw new IllegalArgumentException("null id is not allowed");
        }

        mState = new DisplayState(id);
        mContext = context;
        mDisplay = display;
        mId = id;
        mLayoutResId = layoutResId;

        mHandler = new CallbackHandler(Looper.myLooper(), this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // msg.obj must be a View; its foreground overlay is cleared on API 23 and up, where
        // View.setForeground exists, and its background is cleared on older versions.
        if (msg.what == MSG_UNMUTE) {
            View view = (View) msg.obj;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                view.setForeground(null);
            } else {
                view.setBackground(null);
            }
        }
        // Returning true tells Handler the message is handled, so it does no further processing.
        return true;
    }

    public String getDisplayId() {
        return mId;
    }

    public void setContainerId(int containerId) {
        this.mContainerId = containerId;
    }

    public void setFrozen(boolean frozen) {
        mState.setFrozen(frozen);
    }

    public void setStateListener(StateListener l) {
        mStateListener = l;
    }

    public void setListener(PresentationListener listener) {
        mListener = listener;
    }

    /**
     * The container is only used for layout parameters while inflating; the inflated root is not
     * added to it here.
     */
    public void attachTo(ViewGroup container) {
        mInflater = LayoutInflater.from(mContext);
        mContainer = (ViewGroup) mInflater.inflate(mLayoutResId, container, false);

        // Subclasses see the inflated root before any bounds tracking starts.
        onViewCreated(mContainer);

        // With no container id, onVisibleRectChanged never runs, so the state has no canvas and
        // notifyStateListener never calls the listener.
        if (mContainerId != 0) {
            ViewGroup target = (ViewGroup) mContainer.findViewById(mContainerId);
            mViewLayoutListener = new ViewLayoutListener(target, new ViewLayoutListener.BoundsCallback() {
                @Override
                public void onBoundsChanged(ViewGroup parent, Rect rect) {
                    onVisibleRectChanged(rect);
                }
            });
            mViewLayoutListener.register();
        }
    }

    protected abstract void onViewCreated(View view);

    /**
     * Later bounds changes are not reported, and both listeners get no more callbacks.
     */
    public void release() {
        if (mViewLayoutListener != null) {
            mViewLayoutListener.unregister();
            mViewLayoutListener = null;
        }

        mStateListener = null;
        mListener = null;
        mHandler = null;
    }

    public void show() {
        mContainer.setVisibility(View.VISIBLE);
        // Reason 0 marks a show; it is only sent once a canvas rect exists.
        notifyStateListener(0);
        checkButton();
        onKeyChanged(0);
        onVisibilityChanged(true);
    }

    public void hide() {
        onHide();
        mContainer.setVisibility(View.INVISIBLE);
        onVisibilityChanged(false);
    }

    public boolean isShowing() {
        return (mContainer.getVisibility() == View.VISIBLE);
    }

    protected abstract void onVisibilityChanged(boolean show);

    protected abstract void onHide();

    public abstract boolean isActive();

    public abstract void onDismiss();

    public void onKeyChanged(int key) {
    }

    public abstract void onInputEvent(RemoteKey key);

    public void onBlockStateChanged(BlockState blockState) {
    }

    /**
     * The swap callback runs while the old window is still current. A copy is stored under its
     * descriptor key, and a later window with the same key replaces it. It becomes current only if
     * that key equals currentKey.
     */
    public final void putPresentation(MirrorWindow window) {
        onPresentationSwapped(getCurrentPresentation(), window);
        states.put(window.getDescriptor().getKey(), window.copy());
        onKeyChanged(1);
    }

    public void onPresentationSwapped(MirrorWindow oldWindow, MirrorWindow newWindow) {
    }

    public MirrorWindow getCurrentPresentation() {
        return states.get(currentKey);
    }

    /**
     * The layout root must implement HitTestable, as both layout wrappers do, or the cast fails.
     */
    public boolean dispatchHitTest(int x, int y) {
        return ((HitTestable) mContainer).hitTest(x, y);
    }

    /**
     * False until the first bounds callback has set a visible rect.
     */
    public boolean isInsideVisibleRect(int x, int y) {
        if (mVisibleRect != null) {
            return mVisibleRect.contains(x, y);
        }
        return false;
    }

    public Context getContext() {
        return mContext;
    }

    public View getView() {
        return mContainer;
    }

    /**
     * Reason codes: 0 show, 1 crop change, 2 canvas change. The listener receives a copy, so its
     * changes do not affect this object's state.
     */
    private void notifyStateListener(int reason) {
        if (!isShowing()) {
            return;
        }
        if (mStateListener == null) {
            return;
        }
        if (!mState.hasCanvas()) {
            return;
        }
        mStateListener.onStateChanged(reason, mState.copy());
    }

    protected void setCropRect(int orientation, Rect cropRect) {
        mState.setCrop(orientation, cropRect);

        notifyStateListener(1);
    }

    private void onVisibleRectChanged(Rect rect) {
        // Rect.equals(null) is false, so the first reported rect is always accepted; repeating the
        // same bounds sends no notification.
        if (rect.equals(mVisibleRect)) {
            return;
        }
        mVisibleRect = rect;

        // DisplayState stores its own copy, so this reference and the state's canvas do not share
        // a Rect.
        mState.setCanvasRect(mVisibleRect);
        notifyStateListener(2);
    }

    protected DisplayState getState() {
        return mState;
    }

    /**
     * onFinish always follows the navigation call, so a listener can treat it as the end of the
     * request.
     */
    protected void notifyPrevious() {
        if (mListener != null) {
            mListener.onPrevious();
            mListener.onFinish();
        }
    }

    protected void notifyNext() {
        if (mListener != null) {
            mListener.onNext();
            mListener.onFinish();
        }
    }

    protected void notifyPresentationChanged(boolean twoWay, MirrorWindow later) {
        if (mListener != null) {
            mListener.onPresentationChanged(twoWay, later);
        }
    }


    private void checkButton() {
        if (button == null) return;
    }

    public interface PresentationListener {
        void onPrevious();

        void onNext();

        void onFinish();

        void onPresentationChanged(boolean live, MirrorWindow later);
    }

    public interface StateListener {
        void onStateChanged(int reason, DisplayState state);
    }

    /**
     * Exists only to pass a looper and callback through to Handler.
     */
    public static class CallbackHandler extends Handler {

        public CallbackHandler(Looper looper, Handler.Callback callback) {
            super(looper, callback);
        }
    }
}
