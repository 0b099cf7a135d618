/*
 * A process-wide singleton that holds the current HotspotInfo and a list of StateListeners. init
 * must run before addListener, because addListener posts a message to a Handler on the main
 * looper. handleMessage then delivers the current state to that one new listener. setState,
 * disable and refresh notify every listener synchronously on the calling thread. stateLock is
 * taken when the accessors read or replace the state, and listenersLock is taken when the list is
 * read or changed.
 */
package com.dornero.uvs.core.wifi;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.LinkedList;
import java.util.List;

public class WifiStateDispatcher implements Handler.Callback {
    private static WifiStateDispatcher instance = new WifiStateDispatcher();

    public interface StateListener {
        void onStateChanged(boolean enabled, HotspotInfo state);
    }

    private HotspotInfo state = new HotspotInfo();
    private List<StateListener> listeners = new LinkedList<StateListener>();
    private Object listenersLock = new Object();
    private Object stateLock = new Object();

    public static WifiStateDispatcher getInstance() {
        return instance;
    }

    private WifiStateDispatcher() {
        //nothing
    }

    private Handler handler;

    public void init(Context context) {
        handler = new Handler(context.getMainLooper(), this);
    }

    /**
     * A listener already present, compared by identity, is ignored and gets no callback. A new
     * listener gets its first callback later on the main thread, not within this call.
     */
    public synchronized void addListener(StateListener listener) {
        synchronized (listenersLock) {
            for (StateListener item : listeners) {
                if (listener == item) {
                    return;
                }
            }
            listeners.add(listener);
            sendNotify(listener);
        }
    }


    public synchronized void removeListener(StateListener listener) {
        synchronized (listenersLock) {
            for (StateListener item : listeners) {
                if (listener == item) {
                    listeners.remove(item);
                    break;
                }
            }
        }
    }

    private void sendNotify(StateListener listener) {
        Message msg = handler.obtainMessage(1, listener);
        handler.sendMessage(msg);
    }

    private void notifyListener(StateListener listener) {
        listener.onStateChanged(state.isEnabled(), state);
    }

    private void dispatch(StateListener targetListener) {
        synchronized (listenersLock) {
            // Iterating over a copy lets a listener remove itself during its callback without
            // disturbing the loop. With a target, only that listener is called; if it was removed
            // before the message ran, no one is notified.
            for (StateListener item : new LinkedList<StateListener>(listeners)) {
                if (targetListener == null) {
                    notifyListener(item);
                } else {
                    if (targetListener == item) {
                        notifyListener(item);
                        break;
                    }
                }
            }
        }
    }

    public HotspotInfo getState() {
        synchronized (stateLock) {
            return state;
        }
    }

    public boolean isEnabled(){
        synchronized (stateLock) {
            return state.isEnabled();
        }
    }

    public void refresh(){
        dispatch(null);
    }

    public void setState(HotspotInfo state) {
        synchronized (stateLock) {
            this.state = state;
        }
        // Listeners are called after stateLock is released, so they read the new state.
        dispatch(null);
    }

    public void disable() {
        synchronized (stateLock) {
            // The shared HotspotInfo is changed in place, so any listener that kept a reference to
            // it also sees enabled as false.
            if (state != null){
                state.setEnabled(false);
            }
        }
        dispatch(null);
    }


    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 1) {
            StateListener listener = (StateListener) msg.obj;
            dispatch(listener);
        }
        return false;
    }
}
