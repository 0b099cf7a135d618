package com.dornero.uvs.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;

import com.dornero.uvs.core.control.rotation.AppOrientationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Per-app rotation as the engine starts it: the orientation manager reads the bundled white list
 * (OrientationAppList/white_list.txt) and scans the installed apps.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoRotationTest {

    @Test
    public void aWhiteListedAppRotatesWithTheSensorAndAnUnlistedPortraitAppStaysPortrait() throws Exception {
        ActivityInfo portrait = new ActivityInfo();
        portrait.packageName = "com.example.portrait";
        portrait.name = "com.example.portrait.Main";
        portrait.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        PackageInfo app = new PackageInfo();
        app.packageName = portrait.packageName;
        app.activities = new ActivityInfo[] {portrait};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);

        // The engine's own start: createEngine builds its rotation manager this way.
        UVSEngineV1 engine = Robolectric.buildService(UVSEngineV1.class).get();
        AutoRotationManager rotation = new AutoRotationManager(engine, engine, engine);
        rotation.start();
        AppOrientationManager orientations = ReflectionHelpers.getField(ReflectionHelpers.getField(rotation, "orientationController"), "appList");
        // Until the scan of the installed apps ends, an unlisted app gives its manifest's value.
        for (int i = 0; i < 100 && orientations.getOrientation(portrait.packageName, portrait.name) != 3; i++) {
            Thread.sleep(50);
        }

        assertEquals(3, orientations.getOrientation(portrait.packageName, portrait.name));
        assertEquals(2, orientations.getOrientation("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));
        rotation.release();
    }
}
