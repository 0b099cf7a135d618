package com.dornero.uvs.core.callscreen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallStateMonitorTest {

    @Test
    public void aListenerAddedTwiceStillReceivesTheCallState() {
        CallStateMonitor.init(RuntimeEnvironment.getApplication());
        CallStateMonitor monitor = CallStateMonitor.getInstance();
        List<String> numbers = new ArrayList<>();
        CallStateMonitor.CallContextListener listener = call -> numbers.add(call.number);

        monitor.addListener(listener, null);
        monitor.addListener(listener, null);
        monitor.dispatchState(null, monitor.new CallContext(TelephonyManager.CALL_STATE_RINGING, "0123", 0));
        shadowOf(Looper.getMainLooper()).idle();
        monitor.removeListener(listener);

        assertTrue(numbers.contains("0123"));
    }
}
