package com.dornero.uvs.core.jar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.content.ComponentName;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dornero.uvs.core.UVSNatives;
import com.dornero.uvs.core.mediashare.AudioInfo;
import com.dornero.uvs.core.mediashare.MediaShareInfo;
import com.dornero.uvs.core.mediashare.MediaShareManager;
import com.dornero.uvs.core.mediashare.RemoteMediaShare;
import com.dornero.uvs.core.proxy.IEngineProxy;
import com.dornero.uvs.core.proxy.IEngineProxyCallback;
import com.dornero.uvs.core.remote.RemoteEngineManager;
import com.dornero.uvs.core.utils.packages.UvsPackageUtil;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * The remote engine and the jar plug-in: on a phone the UVS service supports, RemoteEngineManager
 * binds the UVS proxy (the service, not rebuilt; here an in-process binder), polls it until it runs
 * and asks it for an engine with this app's package key; the service starts the plug-in, whose
 * exchanger broadcast gets the engine's entry channel, and the two connect; the engine's media share
 * start is answered with the plug-in's media server port. The rest of what the plug-in does needs
 * its native framebuffer library in the service's process, which this machine lacks: loading it is
 * left out.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryExTest {

    @Test
    public void theEngineBindsTheProxyAndThePluginFindsItsEntryChannelConnectsIsToldWhichLibraryToLoadAndAnswersAMediaShare() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        final Application app = RuntimeEnvironment.getApplication();
        final List<String> seen = new CopyOnWriteArrayList<>();
        final List<String> calls = new CopyOnWriteArrayList<>();
        final EntryEx plugin = new EntryEx() {
            @Override
            public void initNative(String nativeLibPath) {
                seen.add("load " + nativeLibPath);
            }
        };
        IEngineProxy.Stub service = new IEngineProxy.Stub() {
            private int polls;
            public void setDisplayId(int id) { calls.add("setDisplayId " + id); }
            public void registerCallback(IEngineProxyCallback callback) { calls.add("registerCallback"); }
            public boolean isRunning() { return ++polls > 1; }
            public void injectMotionEvent(MotionEvent event) { }
            public void injectKeyEvent(KeyEvent event) { calls.add("key " + event.getKeyCode()); }
            public int query(String packageKey, String nativeKey) {
                calls.add("query " + packageKey);
                plugin.init(app, app.getPackageName(), nativeKey);
                return 7;
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(UvsPackageUtil.getProxyPackage(), "Proxy"), service);
        RemoteEngineManager.EngineListener engine = new RemoteEngineManager.EngineListener() {
            public void onSize(int w, int h) { }
            public void onVisibility(boolean visible) { seen.add("visible " + visible); }
            public void onMessage(String message) { seen.add(message); }
            public void onReady() { seen.add("ready"); }
        };
        // The natives as the engine service loads them (the plug-in's audio capture is in uvs_audio).
        UVSNatives.loadLibraries(app);
        RemoteEngineManager manager = new RemoteEngineManager(engine);
        manager.start(app, engine);
        for (int i = 0; i < 40 && seen.size() < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(manager.isRemote());
        manager.getInputListener().onKey(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The engine's media share start (all of it in the plug-in) is answered with the port of
        // the plug-in's media server.
        MediaShareInfo share = new MediaShareInfo();
        share.setTransport("TCP");
        AudioInfo audio = new AudioInfo();
        audio.setTrack(1);
        audio.setCodec("ADPCM");
        audio.setChannels(2);
        audio.setBits(16);
        share.addChannel(audio);
        MediaShareManager.determineAudioCodec(share);
        RemoteMediaShare remote = new RemoteMediaShare();
        remote.start(share);
        remote.startServer();
        for (int i = 0; i < 40 && seen.size() < 4; i++) {
            Thread.sleep(50);
        }
        remote.stop();
        manager.stop();
        // (EntryEx.destroy would end this process when memory is short, as it does the service's.)
        plugin.getRemoteChannel().close();

        assertTrue(seen.toString(), seen.contains("ready"));
        assertTrue(seen.toString(), seen.contains("visible true"));
        assertTrue(seen.toString(), seen.contains("load " + UVSNatives.getRemoteAudioSoPath(app)));
        assertEquals(List.of("registerCallback", "query Uvs", "key " + KeyEvent.KEYCODE_BACK, "setDisplayId 7"), calls);
        assertFalse(manager.isRemote());
        JSONObject reply = new JSONObject(seen.stream().filter(m -> m.startsWith("{")).findFirst().orElse("{}")).getJSONObject("media_share");
        assertEquals("start", reply.getString("response"));
        assertTrue(MediaShareInfo.fromBase64(reply.getString("media_share_info")).getPort() > 0);
    }

    @Test
    public void aCaptureWhoseFramebufferReadFailsLeavesTheNextCaptureToRun() {
        final List<Integer> reads = new CopyOnWriteArrayList<>();
        EntryEx plugin = new EntryEx() {
            @Override
            public int native_getFramebufferToBitmap(Bitmap frame, int size, int orientation, int quality) {
                reads.add(size);
                return 0;
            }
        };
        plugin.startCapture(1, 0, 0, 64, 32, 90, 1, 0);
        plugin.startCapture(2, 0, 0, 64, 32, 90, 1, 0);
        plugin.startCapture(3, 0, 0, 64, 32, 90, 1, 0);
        assertEquals(3, reads.size());
    }
}
