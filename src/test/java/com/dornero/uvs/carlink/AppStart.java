package com.dornero.uvs.carlink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: {@code mvn -B -q test -Dtest=AppStart}. Robolectric creates the
 * application named in the manifest, the launcher intent (MAIN/LAUNCHER) starts its activity, each
 * activity that one hands on to is started in turn, and what every screen shows is printed.
 * Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int i = 0; intent != null && i < 5; i++) {
            Activity activity = Screen.start(intent);
            System.out.print(Screen.describe(activity));
            intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null && (intent.getComponent() == null
                    || !app.getPackageName().equals(intent.getComponent().getPackageName()))) {
                System.out.println("hands on to " + intent);
                intent = null;
            }
        }
    }
}
