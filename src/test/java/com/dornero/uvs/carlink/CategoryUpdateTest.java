package com.dornero.uvs.carlink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.dornero.uvs.carlink.launcher.AppInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app categories of the phone's country come from the remote database once the engine has
 * read its versions, or from the app's bundled file while the database can't be read: the
 * launcher's category lists put the listed apps first.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryUpdateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        System.clearProperty("firebase.database.file");
    }

    @Test
    public void theCountrysRemoteCategoriesLeadTheLaunchersCategoryLists() throws Exception {
        File database = folder.newFile("database.json");
        Files.write(database.toPath(), ("{\"version\": {\"category\": {\"KR\": 4}},"
                + " \"category\": {\"kr\": {\"com-example-tunes\": 1, \"com-example-nav\": 0}}}").getBytes(StandardCharsets.UTF_8));
        System.setProperty("firebase.database.file", database.getPath());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("kr");
        MainActivityTest.completeSetup();
        LauncherScreensTest.install("com.example.nav", "Nav");
        LauncherScreensTest.install("com.example.tunes", "Tunes");

        Screen.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Screen.startServices(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Screen.settle();

        List<AppInfo> maps = CarlinkManager.getInstance().getAppsByCategory(0);
        List<AppInfo> music = CarlinkManager.getInstance().getAppsByCategory(1);
        assertEquals("com.example.nav", maps.get(0).getPackageName());
        assertEquals("com.example.tunes", music.get(0).getPackageName());
    }

    @Test
    public void withTheDatabaseUnreadableAndNothingCachedTheBundledCategoriesLeadTheLists() throws Exception {
        System.setProperty("firebase.database.file", new File(folder.getRoot(), "missing.json").getPath());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        MainActivityTest.completeSetup();
        LauncherScreensTest.install("com.example.nav", "Nav");
        LauncherScreensTest.install("com.spotify.music", "Spotify");
        LauncherScreensTest.install("com.waze", "Waze");

        Screen.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Screen.startServices(app);

        assertEquals("com.waze", CarlinkManager.getInstance().getAppsByCategory(0).get(0).getPackageName());
        assertEquals("com.spotify.music", CarlinkManager.getInstance().getAppsByCategory(1).get(0).getPackageName());
    }
}
