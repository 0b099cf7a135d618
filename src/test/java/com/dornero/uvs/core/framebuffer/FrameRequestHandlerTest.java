package com.dornero.uvs.core.framebuffer;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The frame pacing thread that MediaProjectionFramebuffer starts and stops: its owner frees what
 * onStop uses as soon as stopHandler returns.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameRequestHandlerTest {

    @Test
    public void stopHandlerReturnsOnlyAfterOnStopHasRun() {
        final boolean[] stopped = {false};
        FrameRequestHandler handler = new FrameRequestHandler("test", new FrameRequestHandler.FrameRequestCallback() {
            @Override public void onRequest() {}
            @Override public void onTick() {}
            @Override public void onPayload(Object o) {}
            @Override public void onPause() {}
            @Override public void onResume() {}
            @Override public void onStop() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                stopped[0] = true;
            }
        });
        handler.startHandler();

        handler.stopHandler();

        assertTrue(stopped[0]);
    }
}
