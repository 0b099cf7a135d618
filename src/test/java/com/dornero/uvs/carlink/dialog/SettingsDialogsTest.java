package com.dornero.uvs.carlink.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.preference.CarlinkPreferences;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings pages' dialogs: a choice is stored in CarlinkPreferences and reported to whoever
 * opened them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogsTest {
    private CarlinkPreferences preferences;

    /** Stands for the settings page that opens a dialog with itself as the target. */
    public static class TargetFragment extends Fragment {
        final List<Integer> results = new ArrayList<>();

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            results.add(resultCode);
        }
    }

    @Before
    public void setUp() {
        preferences = CarlinkPreferences.getInstance();
    }

    @Test
    public void quickMenuLocationRowStoresTheLocationAndReportsOnceToTheSettingsPage() {
        preferences.setQuickMenuLocation(1);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TargetFragment page = new TargetFragment();
        host.getSupportFragmentManager().beginTransaction().add(page, "page").commitNow();
        QuickMenuLocationDialog dialog = QuickMenuLocationDialog.newInstance();
        dialog.setTargetFragment(page, 258);
        dialog.show(host.getSupportFragmentManager(), "DialogQuickMenuLocation");
        shadowOf(Looper.getMainLooper()).idle();

        // The stored location (1 = top) is shown checked.
        assertTrue(((RadioButton) dialog.getDialog().findViewById(R.id.dialog_quickmenu_location_top_check)).isChecked());

        // Two rows tapped quickly: the last one wins, the page hears of it once, and the dialog closes.
        dialog.getDialog().findViewById(R.id.quickmenu_layout3).performClick();
        dialog.getDialog().findViewById(R.id.quickmenu_layout4).performClick();
        RadioButton right = dialog.getDialog().findViewById(R.id.dialog_quickmenu_location_right_check);
        RadioButton top = dialog.getDialog().findViewById(R.id.dialog_quickmenu_location_top_check);
        assertTrue(right.isChecked());
        assertFalse(top.isChecked());
        assertEquals(2, preferences.getQuickMenuLocation());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, page.results.size());
        assertEquals(Activity.RESULT_OK, (int) page.results.get(0));
        assertNull(dialog.getDialog());
    }

    @Test
    public void hotkeyDialogFollowsAChangeMadeElsewhereWithoutWritingOrReporting() {
        preferences.setHotkeySet(0);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TargetFragment page = new TargetFragment();
        host.getSupportFragmentManager().beginTransaction().add(page, "page").commitNow();
        HotkeyDialogFragment dialog = HotkeyDialogFragment.newInstance();
        dialog.setTargetFragment(page, 259);
        dialog.show(host.getSupportFragmentManager(), "DialogHotkey");
        shadowOf(Looper.getMainLooper()).idle();

        preferences.setHotkeySet(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertTrue(((RadioButton) dialog.getDialog().findViewById(R.id.dialog_hotkey_off_check)).isChecked());
        assertFalse(((RadioButton) dialog.getDialog().findViewById(R.id.dialog_hotkey_last_app_check)).isChecked());
        assertEquals(2, preferences.getHotkeySet());
        assertTrue(page.results.isEmpty());
    }
}
