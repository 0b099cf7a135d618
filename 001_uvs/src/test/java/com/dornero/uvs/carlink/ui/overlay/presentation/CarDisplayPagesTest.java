package com.dornero.uvs.carlink.ui.overlay.presentation;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.core.am.MirrorWindow;
import com.dornero.uvs.core.am.presentation.display.DisplayPresentation;
import com.dornero.uvs.core.callscreen.CallScreenInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The pages the engine shows on the car's display (core.mirror.RsmScenario builds them with these
 * layouts): the call page and the safe-driving notification.
 */
@RunWith(RobolectricTestRunner.class)
public class CarDisplayPagesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Display display = ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE))
            .getDisplay(Display.DEFAULT_DISPLAY);

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void theCallPageFollowsTheCallAndItsButtonsAnswerAndEndIt() {
        CallPresentation page = new CallPresentation(context, display, "Call", R.layout.presentation_page_call);
        List<String> host = new ArrayList<>();
        page.setListener(new DisplayPresentation.PresentationListener() {
            @Override
            public void onPrevious() {
                host.add("answer");
            }

            @Override
            public void onNext() {
                host.add("end");
            }

            @Override
            public void onFinish() {
                host.add("finish");
            }

            @Override
            public void onPresentationChanged(boolean live, MirrorWindow later) {
            }
        });
        page.attachTo(new FrameLayout(context));
        View view = page.getView();
        CallScreenInfo call = CallScreenInfo.obtain();

        call.set(CallScreenInfo.CallScreenState.CALL_SCREEN_RINGING, "0101234", "Kim", 0);
        page.updateCallState(call);
        assertEquals("Incoming call", text(view, R.id.call_info_title));
        assertEquals(View.VISIBLE, view.findViewById(R.id.accept_call_btn).getVisibility());
        view.findViewById(R.id.accept_call_btn).performClick();

        call.set(CallScreenInfo.CallScreenState.CALL_SCREEN_BUSY, "0101234", "Kim", 3725000);
        page.updateCallState(call);
        assertEquals("01:02:05", text(view, R.id.call_info_title));
        assertEquals(View.GONE, view.findViewById(R.id.accept_call_btn).getVisibility());
        view.findViewById(R.id.end_call_btn).performClick();

        assertEquals(List.of("answer", "finish", "end", "finish"), host);
    }

    @Test
    public void theSafeDrivingNotificationShowsItsStyleWithTheNextKey() {
        NotificationPresentation page = new NotificationPresentation(context, display, "Notification",
                R.layout.presentation_page_notification_800x480);
        page.attachTo(new FrameLayout(context));
        page.applyStyle(NotificationPresentation.NotificationStyle.SafeDrivingDefault);
        assertEquals("", text(page.getView(), R.id.notification_msg_text));

        page.onKeyChanged(2);

        assertEquals("Safe driving", text(page.getView(), R.id.notification_msg_text));
        assertEquals("The phone screen is hidden while driving.", text(page.getView(), R.id.notification_msg_text_desc));
    }
}
