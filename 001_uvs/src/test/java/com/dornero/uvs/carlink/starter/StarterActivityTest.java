package com.dornero.uvs.carlink.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.dornero.uvs.carlink.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The start-up wizard: one step at a time, the first being the tutorial, each step's button
 * leading the user on.
 */
@RunWith(RobolectricTestRunner.class)
public class StarterActivityTest {

    @Test
    public void afterTheTutorialTheAccessibilityStepSendsTheUserToItsSettings() {
        ActivityController<StarterActivity> controller = Robolectric.buildActivity(StarterActivity.class).setup();
        assertTrue(controller.get().findViewById(R.id.starter_tutorial_text).isShown());
        controller.get().findViewById(R.id.starter_tutorial_btn).performClick();
        shadowOf(controller.get().getMainLooper()).idle();

        Activity recreated = controller.get();
        View ok = recreated.findViewById(R.id.accessibility_ok_btn);
        assertTrue(ok.isShown());
        ok.performClick();

        Intent next = shadowOf(recreated).getNextStartedActivity();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, next.getAction());
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_main_textview);
        assertEquals(recreated.getString(R.string.starter_accessibility_toast), toast.getText().toString());
    }
}
