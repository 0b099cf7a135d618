package com.dornero.uvs.core.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dornero.uvs.core.proxy.IEngineProxy;
import com.dornero.uvs.core.proxy.IEngineProxyCallback;
import com.dornero.uvs.core.utils.packages.UvsPackageUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * The remote engine job: on a phone the UVS service supports, RemoteEngineManager binds the UVS
 * proxy (here an in-process binder standing in for the service package, which is not rebuilt),
 * polls it until it runs and then asks it for an engine with this app's package key.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteEngineTest {

    @Test
    public void onASupportedPhoneTheEngineBindsTheProxyWaitsUntilItRunsAndForwardsInput() {
        ShadowBuild.setManufacturer("samsung");
        Application app = RuntimeEnvironment.getApplication();
        final List<String> calls = new ArrayList<>();
        IEngineProxy.Stub proxy = new IEngineProxy.Stub() {
            private int polls;

            @Override
            public void setDisplayId(int id) {
                calls.add("setDisplayId " + id);
            }

            @Override
            public void registerCallback(IEngineProxyCallback callback) {
                calls.add("registerCallback");
            }

            @Override
            public boolean isRunning() {
                return ++polls > 1;
            }

            @Override
            public void injectMotionEvent(MotionEvent event) {
            }

            @Override
            public void injectKeyEvent(KeyEvent event) {
                calls.add("key " + event.getKeyCode());
            }

            @Override
            public int query(String packageKey, String nativeKey) {
                calls.add("query " + packageKey);
                return 7;
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(UvsPackageUtil.getProxyPackage(), "Proxy"), proxy);
        final List<String> events = new ArrayList<>();
        RemoteEngineManager.EngineListener listener = new RemoteEngineManager.EngineListener() {
            @Override
            public void onSize(int w, int h) {
            }

            @Override
            public void onVisibility(boolean visible) {
            }

            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onReady() {
                events.add("ready");
            }
        };

        RemoteEngineManager manager = new RemoteEngineManager(listener);
        manager.start(app, listener);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertTrue(manager.isRemote());
        assertEquals("ready", events.get(0));
        assertEquals("registerCallback", calls.get(0));
        assertEquals("query Uvs", calls.get(1));

        manager.getInputListener().onKey(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        manager.stop();

        assertEquals("key " + KeyEvent.KEYCODE_BACK, calls.get(2));
        assertEquals("setDisplayId 7", calls.get(3));
        assertFalse(manager.isRemote());
    }

}
