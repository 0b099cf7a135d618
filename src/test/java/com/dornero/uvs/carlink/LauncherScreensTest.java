package com.dornero.uvs.carlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dornero.uvs.carlink.hotkey.HotkeyService;
import com.dornero.uvs.carlink.launcher.AppInfo;
import com.dornero.uvs.carlink.launcher.MenuItem;
import com.dornero.uvs.carlink.preference.CarlinkPreferences;
import com.dornero.uvs.carlink.ui.main.ItemGridView;
import com.dornero.uvs.carlink.view.ViewPagerEx;
import com.dornero.uvs.core.wifi.HotspotInfo;
import com.dornero.uvs.core.wifi.HotspotStateManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The car launcher's screens as the program shows them after the setup: the favourites grid, the
 * apps screen, the add-favourite dialog and a favourite folder.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherScreensTest {
    private Application app;
    private Activity main;

    /** A launchable app on the phone. */
    static void install(String packageName, String label) {
        TestMainApplication.install(RuntimeEnvironment.getApplication().getPackageManager(), packageName, label,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Before
    public void startLauncher() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MainActivityTest.completeSetup();
        install("com.example.nav", "Nav");
        install("com.example.tunes", "Tunes");
        main = Screen.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Screen.startServices(app);
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the start opened besides the launcher (the projection request)
        }
    }

    /** The views of a type under a root, in drawing order. */
    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return out;
    }

    static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        for (TextView text : find(root, TextView.class)) {
            if (text.getId() == id) {
                out.add(text.getText().toString());
            }
        }
        return out;
    }

    /** Taps a cell of a grid (an AdapterView) and lets the screen settle. */
    static void tap(AdapterView<?> grid, int position) {
        grid.performItemClick(grid.getChildAt(position), position, 0);
        Screen.settle();
    }

    private AdapterView<?> favouritesPage(int page) {
        return find(main.getWindow().getDecorView(), ItemGridView.class).get(page);
    }

    private View topDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    private String launched() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getPackageName();
    }

    private MenuItem slot(int index) {
        return CarlinkManager.getInstance().getAppLoader().getFavorites().get(index);
    }

    @Test
    public void theAppsSlotOpensTheAppsScreenWhereATapLaunchesTheApp() {
        List<String> labels = texts(favouritesPage(0), R.id.text_favorite_label);
        assertEquals("Apps", labels.get(6));

        tap(favouritesPage(0), 6);
        View apps = topDialog();
        assertEquals(List.of("Nav", "Tunes"), texts(apps, R.id.textview_apps_label));

        AdapterView<?> grid = find(apps, GridView.class).get(0);
        grid.getChildAt(1).findViewById(R.id.image_apps_icon).performClick();
        assertEquals("com.example.tunes", launched());
        assertEquals(View.GONE, apps.findViewById(R.id.btn_search).getVisibility());
    }

    @Test
    public void theFullScreenAppsHomeSearchesTheAppsByLabel() {
        // What MainActivity shows when the setting "start in full screen" is on.
        ((MainActivity) main).showAppsHomeFragment();
        Screen.settle();
        topDialog().findViewById(R.id.btn_search).performClick();
        Screen.settle();
        View search = topDialog();
        TextView query = search.findViewById(R.id.edittext);
        query.setText("UN");
        Screen.settle();
        assertEquals(List.of("Tunes"), texts(search, R.id.textview_search));
        query.setText("zz");
        Screen.settle();
        assertEquals(List.of(), texts(search, R.id.textview_search));
        assertEquals(View.VISIBLE, search.findViewById(R.id.tv_no_result).getVisibility());
    }

    @Test
    public void anEmptySlotAddsTheChosenAppWhichIsStoredAndThenLaunchedFromTheSlot() {
        assertTrue(slot(0).isEmpty());

        tap(favouritesPage(0), 0);
        View picker = topDialog();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.tab_allapps).getVisibility());
        AdapterView<?> grid = find(picker.findViewById(R.id.tab_allapps), GridView.class).get(0);
        grid.getChildAt(0).findViewById(R.id.imgview_allapps_plus).performClick();
        Screen.settle();

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("com.example.nav", slot(0).getApp(0).getPackageName());
        // The slot is read back from the favourites' provider as it is on the next start.
        CarlinkManager.getInstance().getAppLoader().onReset();
        Screen.settle();
        assertEquals(1, slot(0).getAppCount());
        assertEquals("com.example.nav", slot(0).getApp(0).getPackageName());

        tap(favouritesPage(0), 0);
        assertEquals("com.example.nav", launched());
    }

    @Test
    public void aSlotWithTwoAppsOpensAsAFolderWhoseEditModeRemovesAnApp() {
        FavoriteInfoManager favourites = CarlinkManager.getInstance().getAppLoader();
        for (AppInfo app : CarlinkManager.getInstance().getAvailableApps()) {
            favourites.setItemAt(1, app);
        }
        Screen.settle();
        assertTrue(slot(1).isMultiple());

        tap(favouritesPage(0), 1);
        View folder = topDialog();
        AdapterView<?> grid = (AdapterView<?>) folder.findViewById(R.id.gridFolderContents);
        assertEquals(List.of("Nav", "Tunes"), texts(grid, R.id.text_folder_item).subList(0, 2));

        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        grid.getChildAt(0).findViewById(1001).performClick();
        Screen.settle();

        assertEquals(1, slot(1).getAppCount());
        assertEquals("com.example.tunes", slot(1).getApp(0).getPackageName());
        assertEquals("Tunes", texts(grid, R.id.text_folder_item).get(0));
    }

    @Test
    public void thePhoneSlotOpensTheDialerAndDuringACallTheInCallScreen() {
        tap(favouritesPage(0), 4);
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        tap(favouritesPage(0), 4);
        // The system's in-call screen (TelecomManager) is shown instead of the dialer.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theSettingsInformationPageShowsTheAppsVersion() {
        main.findViewById(R.id.main_btn_settings).performClick();
        Screen.settle();
        View settings = topDialog();
        find(settings, Button.class).stream().filter(b -> b.getText().toString().equals("Information")).findFirst().get().performClick();
        Screen.settle();

        assertTrue(find(settings, TextView.class).stream().anyMatch(t -> t.getText().toString().equals("Version 1.0")));
    }

    @Test
    public void settingsWritesTheSwitchedOptionAndItsResetAnnouncesTheRestoredOptions() {
        CarlinkPreferences preferences = CarlinkPreferences.getInstance();
        preferences.setPrivacySet(false);
        List<String> announced = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.add(intent.getAction());
            }
        }, new IntentFilter("RESTORE_SINK_OPTION_VALUE"));

        main.findViewById(R.id.main_btn_settings).performClick();
        Screen.settle();
        View settings = topDialog();
        assertEquals(List.of("Privacy", "Orientation lock", "Auto brightness", "Low battery action"),
                texts(settings, R.id.settings_contents_item_switch_title));

        find(settings, SwitchCompat.class).get(0).performClick();
        assertTrue(preferences.isPrivacySet());

        preferences.setQuickMenuLocation(3);
        find(settings, Button.class).stream().filter(b -> b.getText().toString().equals("Advanced")).findFirst().get().performClick();
        Screen.settle();
        View reset = find(settings, TextView.class).stream()
                .filter(t -> t.getText().toString().equals("Reset settings")).findFirst().get();
        reset.performClick();
        Screen.settle();
        topDialog().findViewById(R.id.dialog_reset_yes).performClick();
        Screen.settle();

        assertEquals(List.of("RESTORE_SINK_OPTION_VALUE"), announced);
        assertFalse(preferences.isPrivacySet());
        assertEquals(0, preferences.getQuickMenuLocation());
    }

    @Test
    public void theHotkeyPanelLaunchesTheMapAppUsedLastAndCloses() {
        FavoriteInfoManager favourites = CarlinkManager.getInstance().getAppLoader();
        for (AppInfo app : CarlinkManager.getInstance().getAvailableApps()) {
            favourites.setItemAt(0, app);
        }
        Screen.settle();
        tap(favouritesPage(0), 0);
        tap((AdapterView<?>) topDialog().findViewById(R.id.gridFolderContents), 1);
        assertEquals("com.example.tunes", launched());

        HotkeyService hotkeys = Robolectric.buildService(HotkeyService.class).create().startCommand(0, 1).get();
        ShadowWindowManagerImpl windows = Shadow.extract(hotkeys.getSystemService(Context.WINDOW_SERVICE));
        View panel = windows.getViews().get(windows.getViews().size() - 1);
        panel.findViewById(R.id.hotkey_map).performClick();

        assertEquals("com.example.tunes", launched());
        assertFalse(windows.getViews().contains(panel));
    }

    @Test
    public void aRecommendedAppThatIsNotInstalledOpensTheStoreOnceTheUserAgrees() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimCountryIso("us");
        CarlinkManager.getInstance().getAppLoader().onReset();
        Screen.settle();

        tap(favouritesPage(0), 0);
        View picker = topDialog();
        View recommended = picker.findViewById(R.id.tab_recommend);
        assertEquals(View.VISIBLE, recommended.getVisibility());
        assertEquals(List.of("Maps", "Waze"), texts(recommended, R.id.title_recommend));

        find(recommended, GridView.class).get(0).getChildAt(0).findViewById(R.id.recommendapp_imgview_status).performClick();
        Screen.settle();
        View question = topDialog();
        // The app's name in the question is coloured.
        Spanned text = (Spanned) ((TextView) question.findViewById(R.id.dialog_recommend_text)).getText();
        ForegroundColorSpan name = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
        assertEquals("Maps", text.subSequence(text.getSpanStart(name), text.getSpanEnd(name)).toString());
        question.findViewById(R.id.dialog_recommend_yes).performClick();

        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.google.android.apps.maps", store.getDataString());
        assertTrue(slot(0).isEmpty());
    }

    @Test
    public void theHotspotInfoPageShowsTheHotspotsNameAndPassword() {
        HotspotInfo hotspot = new HotspotInfo();
        hotspot.setEnabled(true);
        hotspot.setSsid("CarLink-1234");
        hotspot.setPassword("secret99");
        HotspotStateManager.getInstance().setState(hotspot);

        ((MainActivity) main).openPage(257, null, 0);
        Screen.settle();

        View page = topDialog();
        assertEquals("CarLink-1234", ((TextView) page.findViewById(R.id.dialog_hotspot_info_ssid_val)).getText().toString());
        assertEquals("secret99", ((TextView) page.findViewById(R.id.dialog_hotspot_info_pw_val)).getText().toString());
    }

    @Test
    public void theArrowsTurnTheFavouritesPages() {
        ViewPagerEx pager = main.findViewById(R.id.viewpager_favorites);
        main.findViewById(R.id.main_btn_right).performClick();
        Screen.settle();
        assertEquals(1, pager.getCurrentItem());
        main.findViewById(R.id.main_btn_left).performClick();
        Screen.settle();
        assertEquals(0, pager.getCurrentItem());
    }
}
