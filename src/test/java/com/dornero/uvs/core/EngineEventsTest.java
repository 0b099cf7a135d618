package com.dornero.uvs.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dornero.uvs.carlink.MainApplication;
import com.dornero.uvs.core.accessibility.TopActivityAccessibility;
import com.dornero.uvs.core.common.IUVSEngine;
import com.dornero.uvs.core.debug.DebugState;
import com.dornero.uvs.core.mediashare.AudioWrapper;
import com.dornero.uvs.core.utils.UVSEngineControl;

import headunit.HeadUnitStandIn;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/**
 * What happens on the phone while a head unit (stubs/headunit, protocol 2.0) is connected to the
 * engine service: the app's local broadcasts, the system's SMS and call events, and the unit's own
 * option messages reach the unit in the engine's messages.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineEventsTest {
    private MainApplication app;
    ServiceController<UVSEngineV1> service;
    private UVSEngineControl engine;
    private HeadUnitStandIn unit;
    /** How many messages the unit had when the test began. */
    private int start;

    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** Whether a message the test accepts arrives at the unit after the connection's own. */
    private boolean arrives(Predicate<HeadUnitStandIn.Received> what) throws InterruptedException {
        return waitFor(() -> unit.received().stream().skip(start).anyMatch(what));
    }

    /** An XML message holding this part (written without the blanks between tags). */
    private static Predicate<HeadUnitStandIn.Received> xml(String part) {
        return m -> m.type == HeadUnitStandIn.TYPE_XML && m.text().replaceAll(">\\s+<", "><").contains(part);
    }

    /** The unit turns its privacy option on, and the engine answers with the option. */
    private boolean thePrivacyOptionIsAnswered() throws Exception {
        unit.xml("<UVS><OptionControl><Option name=\"Privacy\"><Value>true</Value></Option></OptionControl></UVS>");
        return arrives(xml("<Option name=\"Privacy\"><Value>true</Value>"));
    }

    @Before
    public void connectTheHeadUnit() throws Exception {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // The phone can inject the unit's touch, so the engine keeps a unit without HID.
        ReflectionHelpers.callInstanceMethod(Robolectric.buildService(TopActivityAccessibility.class).create().get(), "onServiceConnected");
        Intent bind = new Intent(IUVSEngine.class.getName()).setClassName(app, UVSEngineV1.class.getName());
        service = Robolectric.buildService(UVSEngineV1.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service.get().onBind(bind));
        engine = app.getEngineHolder();
        unit = new HeadUnitStandIn(HeadUnitStandIn.defaultSinkInfo());
        assertTrue(engine.startEngine() && waitFor(engine::isConnected));
        assertTrue(engine.startSourceAsServer(0, false));
        unit.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), UIConstants.serverPort));
        assertTrue(arrives(xml("<State>1</State>")));
        start = unit.received().size();
    }

    @After
    public void disconnect() throws Exception {
        unit.close();
        engine.stopEngine();
        service.destroy();
    }

    @Test
    public void theManufacturerButtonOnTheLocalBusReachesTheUnitAsTheVendorButtonAction() throws Exception {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ManufacturerMainButton"));

        assertTrue(arrives(xml("<UIAction>VendorButton</UIAction>")));
    }

    @Test
    public void anSmsAndARingingCallReachTheUnitAsPhoneNotifications() throws Exception {
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        assertTrue(arrives(xml("<SMS>")));

        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "0123");
        assertTrue(arrives(xml("<CALL state=\"1\">")));
    }

    @Test
    public void theUnitsPrivacyOptionIsAnsweredAndACallThenGoesOutAsAPrivacyEvent() throws Exception {
        assertTrue(thePrivacyOptionIsAnswered());

        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "0123");
        // UEM PrivacyEvent (0x53): the call state first.
        assertTrue(arrives(m -> m.type == 0x53 && ByteBuffer.wrap(m.body).getInt() == TelephonyManager.CALL_STATE_RINGING));
    }

    @Test
    public void anOptionTheAppDoesNotKnowLeavesTheUnitsNextOptionApplied() throws Exception {
        unit.xml("<UVS><OptionControlEx version=\"1.0\" type=\"request\"><OptionUIEnable name=\"NightMode\" type=\"boolean\" value=\"true\"/>"
                + "<OptionUIEnable name=\"QuickMenu\" type=\"boolean\" value=\"false\"/></OptionControlEx></UVS>");
        assertTrue(arrives(xml("<OptionUIEnable name=\"QuickMenu\" type=\"boolean\" value=\"false\"")));
    }

    /** The system tells the accessibility service that this app's activity now fills the screen. */
    void show(String packageName) {
        TopActivityAccessibility service = TopActivityAccessibility.getInstance();
        DisplayMetrics screen = app.getResources().getDisplayMetrics();
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(packageName);
        root.setClassName(packageName + ".Main");
        AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
        shadowOf(window).setType(AccessibilityWindowInfo.TYPE_APPLICATION);
        shadowOf(window).setBoundsInScreen(new Rect(0, 0, screen.widthPixels, screen.heightPixels));
        shadowOf(window).setRoot(root);
        shadowOf(service).setWindows(List.of(window));
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(packageName + ".Main");
        service.onAccessibilityEvent(event);
    }

    @Test
    public void withSafeDrivingOnTheUnitIsToldToBlockAnAppOffTheWhitelistAndNotAWhitelistedOne() throws Exception {
        unit.xml("<UVS><SafeDrivingSetting><Setting>1</Setting></SafeDrivingSetting></UVS>");
        show("com.example.video");
        assertTrue(arrives(xml("activation=\"true\"><Result>1</Result>")));

        start = unit.received().size();
        show("com.google.android.apps.maps");
        assertTrue(arrives(xml("activation=\"true\"><Result>0</Result>")));
    }

    @Test
    public void theUnitsAudioControlBlocksAndUnblocksTheAudioAndItsLaterMessagesAreStillHandled() throws Exception {
        unit.xml("<UVS><MediaShareControl><AudioControl><Command>MEDIA_PAUSE</Command></AudioControl></MediaShareControl></UVS>");
        assertTrue(waitFor(() -> DebugState.getInstance().isConnected()));
        unit.xml("<UVS><MediaShareControl><AudioControl><Command>MEDIA_PLAY</Command></AudioControl></MediaShareControl></UVS>");
        assertTrue(waitFor(() -> !DebugState.getInstance().isConnected()));

        assertTrue(thePrivacyOptionIsAnswered());
    }

    @Test
    public void theUnitsAppNotificationWithoutAnAppExitLeavesItsLaterMessagesHandled() throws Exception {
        unit.xml("<UVS><AppState><AppNotification><NavigationAppState>1</NavigationAppState></AppNotification></AppState></UVS>");

        assertTrue(thePrivacyOptionIsAnswered());
    }

    @Test
    public void aSystemShutdownTearsTheEngineDownAndTheServiceStillStopsAfterIt() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        assertTrue(waitFor(() -> ReflectionHelpers.getField(service.get(), "engineReceiver") == null));
        // disconnect() then destroys the service, whose onDestroy must not tear the engine down again.
    }

    /** A head unit's MediaShare request: one media audio track (ADPCM) and one video format. */
    private static String mediaShare(boolean activation) {
        return "<UVS><MediaShare activation=\"" + activation + "\"><Transport name=\"TCP\"><Port>0</Port></Transport>"
                + "<TimeSync type=\"1\"><Port>0</Port></TimeSync><SupportedAudioList><AudioInfo><TrackID>1</TrackID>"
                + "<Codec name=\"ADPCM\"/><Channels>2</Channels><Bits>16</Bits><SampleRate>48000</SampleRate></AudioInfo>"
                + "</SupportedAudioList><SupportedVideoList><VideoInfo><Codec name=\"MJPEG\"/></VideoInfo>"
                + "</SupportedVideoList></MediaShare></UVS>";
    }

    private static boolean refused(int port) {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    @Test
    public void theUnitsMediaShareStartsTheShareWithItsMediaAndTimeSyncPortsAndItsStopEndsIt() throws Exception {
        // A phone without the UVS service (neither Samsung nor LG) whose audio is the remote submix.
        ShadowBuild.setManufacturer("PANTECH");
        ShadowBuild.setModel("IM-100S");
        unit.xml(mediaShare(true));
        Predicate<HeadUnitStandIn.Received> started = xml("type=\"response\" activation=\"true\"><Support>true</Support>");
        assertTrue(arrives(started));
        Matcher ports = Pattern.compile("<Port>(\\d+)</Port>").matcher(unit.received().stream().filter(started).findFirst().get().text());
        assertTrue(ports.find());
        int media = Integer.parseInt(ports.group(1));
        assertTrue(ports.find());
        // The time sync server echoes a probe's sequence number.
        try (DatagramSocket probe = new DatagramSocket()) {
            probe.setSoTimeout(3000);
            byte[] sequence = ByteBuffer.allocate(16).putLong(7).array();
            probe.send(new DatagramPacket(sequence, 16, InetAddress.getLoopbackAddress(), Integer.parseInt(ports.group(1))));
            DatagramPacket reply = new DatagramPacket(new byte[24], 24);
            probe.receive(reply);
            assertEquals(7, ByteBuffer.wrap(reply.getData()).getLong());
        }
        // The unit opens the media port. The system would end the app on an uncaught exception;
        // here they are kept, and none may come from the share's audio start. The video capture
        // after it needs the screen-capture consent, which no test gives, so the check ends there.
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try (Socket stream = new Socket(InetAddress.getLoopbackAddress(), media)) {
            waitFor(() -> !uncaught.isEmpty());
            assertTrue(uncaught.stream().noneMatch(e -> Arrays.stream(e.getStackTrace())
                    .anyMatch(frame -> frame.getClassName().equals(AudioWrapper.class.getName()))));
            start = unit.received().size();
            assertTrue(thePrivacyOptionIsAnswered());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(system);
        }

        unit.xml(mediaShare(false));
        assertTrue(waitFor(() -> refused(media)));
    }
}
