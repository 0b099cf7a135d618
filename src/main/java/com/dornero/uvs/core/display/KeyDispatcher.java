package com.dornero.uvs.core.display;

/**
 * Holds the interceptor that sees each key from the head unit before it is injected.
 */
public final class KeyDispatcher {

    public interface KeyInterceptor {
        /**
         * Returns true when the key was consumed and must not be injected.
         */
        boolean onKey(int code, boolean pressed);
    }

    private KeyDispatcher() {
    }
}
