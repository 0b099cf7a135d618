package com.dornero.uvs.core.safedriving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Looper;
import android.util.Size;

import com.dornero.uvs.core.DriveScenarioManager;
import com.dornero.uvs.core.accessibility.DisplayLayout;
import com.dornero.uvs.core.analyzer.LayoutAnalyzer;
import com.dornero.uvs.core.analyzer.LayoutState;
import com.dornero.uvs.core.api.ApiManager;
import com.dornero.uvs.core.callscreen.CallStateMonitor;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The safe-driving job: the screen layout that the analyzer reports is checked against the bundled
 * whitelist (assets/SafeDriving/common-default.json) and the block reaches the scenario listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class SafeDrivingBlockTest {
    private static final String SDC = "kr.vendor.maker.sonata";
    private static final String MAPS = "com.google.android.apps.maps";
    private static final String VIDEO = "com.example.video";

    private Context context;
    private LayoutAnalyzer analyzer;
    private final List<BlockState> blocks = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        CallStateMonitor.init(context);
        analyzer = new LayoutAnalyzer();
    }

    @After
    public void tearDown() {
        ApiManager.clearInstance();
    }

    private static LayoutState screen(String... apps) {
        LayoutState state = LayoutState.obtain();
        state.setNode(new DisplayLayout(new Size(1080, 1920), Configuration.ORIENTATION_PORTRAIT));
        for (int i = 0; i < apps.length; i++) {
            int top = 1920 * i / apps.length;
            state.getLayout().setApplication(i, apps[i], apps[i],
                    new Rect(0, top, 1080, top + 1920 / apps.length), 0, i + 1);
        }
        return state;
    }

    private BlockState check(LayoutState state) {
        SafeDrivingController controller = new SafeDrivingController(context, new SafeDrivingController.BlockStateListener() {
            @Override
            public void onBlockState(BlockState s) {
                blocks.add(s);
            }
        }, analyzer, SDC);
        controller.register();
        blocks.clear();
        analyzer.dispatchResult(null, state, null);
        controller.dispose();
        return blocks.isEmpty() ? null : blocks.get(blocks.size() - 1);
    }

    /** The engine's drive scenario manager, activated, with its results gathered in results. */
    private DriveScenarioManager activeManager(final List<BlockState> results) {
        DriveScenarioManager manager = newModeManager(results);
        manager.activate(true);
        return manager;
    }

    /** The drive scenario manager in new mode, not yet activated. */
    private DriveScenarioManager newModeManager(final List<BlockState> results) {
        DriveScenarioManager manager = new DriveScenarioManager(context, ApiManager.getInstance(context));
        manager.addListener(new DriveScenarioManager.ScenarioListener() {
            @Override
            public void onScenarioResult(BlockState result) {
                results.add(result);
            }

            @Override
            public void onDriveChanged(boolean drive) {
            }
        });
        manager.setAppChecker(analyzer);
        manager.setSdcCode(SDC);
        manager.setOldMode(false);
        return manager;
    }

    @Test
    public void anAppOffTheWhitelistIsBlockedOnTheWholeScreenOnceTheCarDrives() {
        final List<BlockState> results = new ArrayList<>();
        DriveScenarioManager manager = activeManager(results);

        analyzer.dispatchResult(null, screen(VIDEO), null);
        shadowOf(Looper.getMainLooper()).idle();

        BlockState block = results.get(results.size() - 1);
        assertTrue(block.isFullScreenBlocked());
        assertEquals(0, block.getBlockLevel());

        manager.onDriveStatus(true);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(block.isActive());
        assertEquals(2, results.get(results.size() - 1).getBlockLevel());
        manager.deactivate();
    }

    @Test
    public void safeDrivingTurnedOffAndOnAgainStillBlocksAnAppOffTheWhitelist() {
        final List<BlockState> results = new ArrayList<>();
        DriveScenarioManager manager = activeManager(results);
        manager.activate(false);
        manager.activate(true);

        analyzer.dispatchResult(null, screen(VIDEO), null);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(results.isEmpty());
        assertTrue(results.get(results.size() - 1).isFullScreenBlocked());
        manager.deactivate();
    }

    @Test
    public void safeDrivingTurnedOffStaysOffWhenTheCarStartsDriving() {
        final List<BlockState> results = new ArrayList<>();
        DriveScenarioManager manager = activeManager(results);
        manager.activate(false);
        manager.onDriveStatus(true);

        analyzer.dispatchResult(null, screen(VIDEO), null);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(results.isEmpty());
        manager.deactivate();
    }

    @Test
    public void aDriveThatStartedBeforeSafeDrivingWasOnIsBlockedOnceItIsOn() {
        final List<BlockState> results = new ArrayList<>();
        DriveScenarioManager manager = newModeManager(results);
        manager.onDriveStatus(true);
        shadowOf(Looper.getMainLooper()).idle();
        manager.activate(true);

        analyzer.dispatchResult(null, screen(VIDEO), null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, results.get(results.size() - 1).getBlockLevel());
        manager.deactivate();
    }

    @Test
    public void whitelistPopupsAndSplitScreenDecideTheBlock() {
        assertFalse(check(screen(MAPS)).isBlocked());

        LayoutState popup = screen(MAPS);
        popup.getLayout().addCustomPopupSimple(true, new Rect(0, 0, 500, 500), VIDEO);
        assertTrue(check(popup).isFullScreenBlocked());

        BlockState split = check(screen(MAPS, VIDEO));
        assertFalse(split.isFullScreenBlocked());
        assertTrue(split.isPartialBlocked());
        assertEquals(new Rect(0, 960, 1080, 1920), split.getPartialRect());
    }

    @Test
    public void theKeyboardOutranksFullAndPartialBlocksWhileActive() {
        LayoutState typing = screen(VIDEO);
        typing.getLayout().setInput(true, new Rect(0, 1200, 1080, 1920));
        BlockState block = check(typing);

        assertTrue(block.isFullScreenBlocked());
        assertTrue(block.isKeyboardShowing());
        assertEquals(0, block.getBlockLevel());
        block.setActive(true);
        assertEquals(3, block.getBlockLevel());
    }
}
