package com.dornero.uvs.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dornero.uvs.core.api.model.WhitelistPackage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The whitelist job: versions and packages read from the database (stubs: a local JSON file). */
@RunWith(RobolectricTestRunner.class)
public class WhitelistFromDatabaseTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        ApiManager.clearInstance();
        System.clearProperty("firebase.database.file");
    }

    private List<WhitelistPackage> requestWhitelist(String databaseJson) throws Exception {
        File database = folder.newFile("database.json");
        Files.write(database.toPath(), databaseJson.getBytes(StandardCharsets.UTF_8));
        System.setProperty("firebase.database.file", database.getPath());
        final List<WhitelistPackage> result = new ArrayList<>();
        ApiManager manager = ApiManager.getInstance(RuntimeEnvironment.getApplication());
        manager.checkVersions();
        manager.requestWhitelist("kr.vendor.maker.sonata", new ApiManager.WhitelistCallback() {
            @Override
            public void onWhitelistReady(ArrayList<WhitelistPackage> whitelist) {
                result.addAll(whitelist);
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return result;
    }

    @Test
    public void commonAndModelPackagesAreFetchedMappedAndReported() throws Exception {
        List<WhitelistPackage> whitelist = requestWhitelist("{"
                + "\"version\": {\"whitelist\": {\"common\": {\"DEFAULT\": 3}, \"model\": {\"SONATA\": 2}}},"
                + "\"whitelist\": {"
                + "  \"common\": {\"default\": {\"p1\": {\"name\": \"com.example.maps\", \"defValue\": {\"show\": true}}}},"
                + "  \"model\": {\"sonata\": {\"p2\": {\"name\": \"com.example.music\", \"code\": {\"kr\": false}, \"extra\": 1}}}}}");

        assertEquals(2, whitelist.size());
        assertEquals("com.example.maps", whitelist.get(0).getName());
        assertTrue(whitelist.get(0).getDefValue().get("show"));
        assertEquals("com.example.music", whitelist.get(1).getName());
        assertEquals(Boolean.FALSE, whitelist.get(1).getCode().get("kr"));
        assertNull(whitelist.get(1).getActivity());
    }
}
