package com.dornero.uvs.carlink.ui.overlay.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.core.ForwardingCallback;
import com.dornero.uvs.core.am.MirrorWindow;
import com.dornero.uvs.core.am.presentation.display.DisplayPresentation;
import com.dornero.uvs.core.am.render.OverlayCompositor;
import com.dornero.uvs.core.callscreen.CallScreenInfo;
import com.dornero.uvs.core.callscreen.CallStateMonitor;
import com.dornero.uvs.core.mirror.RsmScenario;
import com.dornero.uvs.core.mirror.RsmScenario.PageType;
import com.dornero.uvs.core.overlay.presentation.DisplayPresenter;
import com.dornero.uvs.core.overlay.presentation.PresentationHost;
import com.dornero.uvs.core.safedriving.BlockState;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The pages the engine shows on the car's display: the engine's DisplayPresenter opens its
 * presentation when the mirroring's private "presentation" virtual display is added, the scenario
 * (core.mirror.RsmScenario) adds its pages then and selects one later through the looper, as the
 * mirror (PresentationMirror, MirrorManager) does.
 */
@RunWith(RobolectricTestRunner.class)
public class CarDisplayPagesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final RsmScenario scenario = new RsmScenario(new ForwardingCallback(null), 0);
    private DisplayPresenter presenter;
    private Display display;
    private VirtualDisplay virtual;

    @Before
    public void addThePresentationDisplay() {
        CallStateMonitor.init(context); // as the engine service does when it starts
        final Handler looper = new Handler(Looper.getMainLooper());
        final PresentationHost mirror = new PresentationHost() {
            @Override
            public void onPresentationAdded(DisplayPresentation page) {
                presenter.addPage(page);
            }

            @Override
            public void updateOverlay(boolean visible, OverlayCompositor overlay) {
            }

            @Override
            public void selectPage(final String name) {
                looper.post(() -> presenter.selectPage(name));
            }
        };
        presenter = new DisplayPresenter(context, new DisplayPresenter.DisplayPresenterListener() {
            @Override
            public void onPresentationShown(Display shown, Context presentationContext) {
                scenario.getPresentationCallback().onPresentationReady(shown, presentationContext, mirror);
            }

            @Override
            public void onPageChanged(DisplayPresentation page, boolean sharing) {
            }
        }, new ArrayList<>());
        virtual = ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE))
                .createVirtualDisplay("presentation", 800, 480, 160, null, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
        display = virtual.getDisplay();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** The page is the one shown, in the presentation's window on the car's display. */
    private void assertShown(PageType shown) {
        for (PageType page : PageType.values()) {
            assertEquals(page.name(), page == shown, page.getPresentation().isShowing());
        }
        View view = shown.getPresentation().getView();
        assertTrue(view.isShown());
        assertEquals(display.getDisplayId(), view.getDisplay().getDisplayId());
    }

    /** A tap at the middle of the view, on the car's display, as the mirror hands it on. */
    private boolean tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int x = at[0] + view.getWidth() / 2;
        int y = at[1] + view.getHeight() / 2;
        if (!presenter.handleTouch(0, x, y)) {
            return false;
        }
        long now = SystemClock.uptimeMillis();
        presenter.dispatchTouch(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        presenter.dispatchTouch(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        return true;
    }

    @Test
    public void theScenarioShowsEachPageOnTheCarDisplay() {
        assertShown(PageType.Empty);
        assertFalse("the mirrored phone under the empty page keeps its touches",
                tap(PageType.Empty.getPresentation().getView()));

        BlockState blocked = BlockState.obtain();
        blocked.setActive(true);
        blocked.setFullScreenBlock(true);
        scenario.setScreenState(blocked);
        idle();
        assertShown(PageType.Notification);
        View notification = PageType.Notification.getPresentation().getView();
        assertEquals("Safe driving", text(notification, R.id.notification_msg_text));
        assertEquals("The phone screen is hidden while driving.", text(notification, R.id.notification_msg_text_desc));

        scenario.setScreenState(null);
        scenario.setOrientation(1);
        idle();
        assertShown(PageType.Zoom);
    }

    @Test
    public void aRingingCallShowsTheCallPageWhoseButtonsTakeATouch() {
        BlockState driving = BlockState.obtain();
        driving.setActive(true);
        scenario.setScreenState(driving);
        CallScreenInfo call = CallScreenInfo.obtain();
        call.set(CallScreenInfo.CallScreenState.CALL_SCREEN_RINGING, "0101234", "Kim", 0);
        call.setFullCallScreen(true);
        scenario.onStateChanged(call);
        idle();
        assertShown(PageType.Call);
        View page = PageType.Call.getPresentation().getView();
        assertEquals("Incoming call", text(page, R.id.call_info_title));

        // The presentation answers with a headset-hook key and ends through the telecom service,
        // neither of which leaves a trace here: a recorder takes its place as the page's listener.
        final List<String> host = new ArrayList<>();
        PageType.Call.getPresentation().setListener(new DisplayPresentation.PresentationListener() {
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
        assertTrue(tap(page.findViewById(R.id.accept_call_btn)));

        call.set(CallScreenInfo.CallScreenState.CALL_SCREEN_BUSY, "0101234", "Kim", 3725000);
        scenario.onStateChanged(call);
        idle();
        assertEquals("01:02:05", text(page, R.id.call_info_title));
        assertEquals(View.GONE, page.findViewById(R.id.accept_call_btn).getVisibility());
        assertTrue(tap(page.findViewById(R.id.end_call_btn)));

        assertEquals(List.of("answer", "finish", "end", "finish"), host);
    }

    @Test
    public void aRemovedCarDisplayTakesThePagesAwayAndALaterSelectionIsIgnored() {
        virtual.release();
        idle();
        assertFalse(presenter.isShowing());
        presenter.selectPage(PageType.Zoom.name());
        assertFalse(presenter.isShowing());
    }

    @Test
    public void aToastOnTheCarDisplayShowsItsTextAndHidesAfterItsDelay() {
        presenter.updateStatus(R.string.notification_lock, 2000);
        idle();
        View pages = (View) PageType.Empty.getPresentation().getView().getParent();
        TextView toast = pages.findViewById(R.id.toast_main_textview);
        assertTrue(toast.isShown());
        assertEquals(context.getString(R.string.notification_lock), toast.getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse(toast.isShown());
    }
}
