package com.dornero.uvs.carlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * A confirmation message shown over whatever runs (the hotkey tutorial), closed on exit_confirm.
 */
@RunWith(RobolectricTestRunner.class)
public class UVSConfirmActivityTest {

    @Test
    public void theMessageIsShownUntilTheLauncherExits() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UVSConfirmActivity.class)
                .putExtra("textId", R.string.hotkey_tutorial);
        Activity confirm = Robolectric.buildActivity(UVSConfirmActivity.class, intent).setup().get();
        shadowOf(confirm.getMainLooper()).idle();

        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tvConfirm);
        assertEquals(confirm.getString(R.string.hotkey_tutorial), message.getText().toString());

        LocalBroadcastManager.getInstance(confirm).sendBroadcast(new Intent("exit_confirm"));
        shadowOf(confirm.getMainLooper()).idle();
        assertTrue(confirm.isFinishing());
    }

    @Test
    public void confirmingTheNewerOfTwoMessagesShowsTheOtherAgain() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UVSConfirmActivity.class)
                .putExtra("textId", R.string.hotkey_tutorial);
        ActivityController<UVSConfirmActivity> controller = Robolectric.buildActivity(UVSConfirmActivity.class, intent).setup();
        Activity confirm = controller.get();
        shadowOf(confirm.getMainLooper()).idle();
        controller.newIntent(new Intent(intent).putExtra("textId", R.string.noti_title_string));
        shadowOf(confirm.getMainLooper()).idle();

        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tvConfirm);
        assertEquals(confirm.getString(R.string.hotkey_tutorial), message.getText().toString());
        assertFalse(confirm.isFinishing());
    }
}
