package com.dornero.uvs.core;

import com.dornero.uvs.core.analyzer.LayoutAnalyzer;
import com.dornero.uvs.core.message.BufferedMessage;
import com.dornero.uvs.core.protocol.messages.ElementHandler;

/**
 * Passes every call to the delegate until release(). After that, calls do nothing and the boolean
 * methods return false.
 */
public class ForwardingCallback implements CallEventListener {

    CallEventListener delegate;

    public ForwardingCallback(CallEventListener delegate) {

        this.delegate = delegate;
    }

    public void release() {

        delegate = null;
    }

    @Override
    public boolean hasConnection() {

        // The field is read once into a local so that a release() between the null check and the
        // call cannot lead to a NullPointerException.
        CallEventListener delegate = this.delegate;
        if (delegate != null) {

            return delegate.hasConnection();
        }

        return false;
    }

    @Override
    public boolean updateQuickMenu(boolean show, int mode, int location) {

        CallEventListener delegate = this.delegate;
        if (delegate != null) {

            return delegate.updateQuickMenu(show, mode, location);
        }

        return false;
    }

    /**
     * Only hasConnection and updateQuickMenu return the delegate's result. This method and the other
     * boolean ones below always return false, even when a delegate handled the call.
     */
    @Override
    public boolean setPrivacyMode(boolean on) {

        CallEventListener delegate = this.delegate;
        if (delegate != null) {

            delegate.setPrivacyMode(on);
        }

        return false;
    }

    @Override
    public boolean setOrientationLock(int orientation) {

        CallEventListener delegate = this.delegate;
        if (delegate != null) {

            delegate.setOrientationLock(orientation);
        }

        return false;
    }

    @Override
    public boolean setBrightnessControl(boolean enabled) {

        CallEventListener delegate = this.delegate;
        if (delegate != null) {

            delegate.setBrightnessControl(enabled);
        }

        return false;
    }

    @Override
    public void sendMessage(BufferedMessage message, boolean remote) {

        CallEventListener delegate = this.delegate;
        if (delegate != null) {

            delegate.sendMessage(message, remote);
        }
    }

    @Override
    public void onResultListenerAdded(LayoutAnalyzer.ResultListener listener) {

        CallEventListener delegate = this.delegate;
        if (delegate != null) {

            delegate.onResultListenerAdded(listener);
        }
    }

    @Override
    public void onResultListenerRemoved(LayoutAnalyzer.ResultListener listener) {

        CallEventListener delegate = this.delegate;
        if (delegate != null) {

            delegate.onResultListenerRemoved(listener);
        }
    }

    @Override
    public void onElementAdded(ElementHandler elementHandler) {

        CallEventListener delegate = this.delegate;
        if (delegate != null) {

            delegate.onElementAdded(elementHandler);
        }
    }

    @Override
    public void onElementRemoved(ElementHandler elementHandler) {

        CallEventListener delegate = this.delegate;
        if (delegate != null) {

            delegate.onElementRemoved(elementHandler);
        }
    }
}
