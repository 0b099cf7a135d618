package com.dornero.uvs.core.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.preference.CarlinkPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The debug tools: DebugService started with the extra Mode=TEST floats the test panel, whose
 * touch test opens TouchTestActivity and whose exit ends the service.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugServiceTest {

    @Test
    public void theTestPanelShowsThePhoneAndOpensTheTouchTest() {
        CarlinkPreferences.getInstance().setBtMac("AC:37:43:9F:10:2B");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), DebugService.class).putExtra("Mode", "TEST");
        ServiceController<DebugService> controller = Robolectric.buildService(DebugService.class, start).create().startCommand(0, 1);
        DebugService service = controller.get();
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        View panel = windows.getViews().get(windows.getViews().size() - 1);

        String info = ((TextView) panel.findViewById(R.id.tv_phone_info)).getText().toString();
        assertTrue(info, info.startsWith("[Phone Info]") && info.endsWith("bt mac=AC:37:43:9F:10:2B"));

        panel.findViewById(R.id.btn_touch_test).performClick();
        Intent touch = shadowOf(service).getNextStartedActivity();
        assertEquals(TouchTestActivity.class.getName(), touch.getComponent().getClassName());
        TouchTestActivity test = Robolectric.buildActivity(TouchTestActivity.class, touch).setup().get();
        FrameLayout frame = test.findViewById(R.id.touch_layout);
        assertTrue(frame.getChildAt(frame.getChildCount() - 1) instanceof TouchTestActivity.TouchView);

        panel.findViewById(R.id.btn_test_exit).performClick();
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertFalse(windows.getViews().contains(panel));
    }
}
