package com.dornero.uvs.core.am;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.dornero.uvs.core.am.render.BaseRenderer;
import com.dornero.uvs.core.display2.ScreenInfo;
import com.dornero.uvs.core.mediashare.CaptureParams;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Composes its layers with OpenGL ES 2 into the capture surface of the given CaptureParams, on
 * its own thread, at the params' frame rate. Layers are created in StartListener.onStarted, on
 * that thread, and drawn in ascending z-order.
 */
public class MirrorRenderer {

    public interface TouchDownListener {
        void onTouchDown();
    }

    public interface StartListener {
        void onStarted(MirrorRenderer mirror, CaptureParams input, ScreenInfo display);
    }

    private static final String TAG = "am-mirror";

    private final Context context;
    private final TouchDownListener touchListener;
    private final ArrayList<BaseRenderer> layers = new ArrayList<BaseRenderer>();

    private HandlerThread thread;
    private Handler handler;
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private CaptureParams params;
    private boolean paused = false;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            drawFrame();
            int fps = (params.getFps() > 0) ? params.getFps() : 30;
            synchronized (MirrorRenderer.this) {
                if (!paused && handler != null) {
                    handler.postDelayed(this, 1000 / fps);
                }
            }
        }
    };

    public MirrorRenderer(Context context, TouchDownListener touchListener) {
        this.context = context;
        this.touchListener = touchListener;
    }

    public synchronized void start(final CaptureParams params, final ScreenInfo display, final StartListener listener) {
        this.params = params;
        thread = new HandlerThread("am-mirror");
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!setupEgl(params)) {
                    return;
                }
                listener.onStarted(MirrorRenderer.this, params, display);
                setScreenInfo(display);
                post(frame);
            }
        });
    }

    public synchronized void stop() {
        if (handler == null) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BaseRenderer layer : layers) {
                    layer.release();
                }
                layers.clear();
                releaseEgl();
            }
        });
        thread.quitSafely();
        handler = null;
        thread = null;
    }

    public synchronized void pause() {
        paused = true;
        if (handler != null) {
            handler.removeCallbacks(frame);
        }
    }

    public synchronized void resume() {
        paused = false;
        if (handler != null) {
            handler.removeCallbacks(frame);
            handler.post(frame);
        }
    }

    public synchronized void post(Runnable task) {
        if (handler != null) {
            handler.post(task);
        }
    }

    /**
     * Hands the phone's screen to every layer, on the render thread.
     */
    public void setScreenInfo(final ScreenInfo info) {
        post(new Runnable() {
            @Override
            public void run() {
                for (BaseRenderer layer : layers) {
                    layer.setScreenInfo(info);
                }
            }
        });
    }

    /**
     * Called on the render thread, from StartListener.onStarted.
     */
    public void addLayer(BaseRenderer layer) {
        layers.add(layer);
    }

    /**
     * Fixes the drawing order of the layers added so far (ascending z-order).
     */
    public void freeze() {
        post(new Runnable() {
            @Override
            public void run() {
                Collections.sort(layers);
            }
        });
    }

    private void drawFrame() {
        if (eglSurface == EGL14.EGL_NO_SURFACE) {
            return;
        }
        GLES20.glViewport(0, 0, params.getWidth(), params.getHeight());
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        for (BaseRenderer layer : layers) {
            if (!layer.isSuspended()) {
                layer.draw();
            }
        }
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    private boolean setupEgl(CaptureParams params) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (eglDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            Log.e(TAG, "no EGL display");
            return false;
        }
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            Log.e(TAG, "no EGL config");
            return false;
        }
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
        int[] surfaceAttributes = {EGL14.EGL_NONE};
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], params.getSurface(), surfaceAttributes, 0);
        if (eglContext == EGL14.EGL_NO_CONTEXT || eglSurface == EGL14.EGL_NO_SURFACE
                || !EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            Log.e(TAG, "cannot render into the capture surface");
            releaseEgl();
            return false;
        }
        return true;
    }

    private void releaseEgl() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (eglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
            }
            if (eglContext != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(eglDisplay, eglContext);
            }
            EGL14.eglTerminate(eglDisplay);
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
    }
}
