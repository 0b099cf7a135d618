package com.dornero.uvs.core.mediashare.vd.avc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

/**
 * The AVC encoder's helpers: the manifest's codec provider answers its settings to a query, and
 * the idle service keeps a one-pixel window blinking.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoEncoderAvcTest {

    @Test
    public void theCodecProviderAnswersItsSettingsAndTheIdleWindowBlinks() {
        Context context = RuntimeEnvironment.getApplication();
        try (Cursor settings = context.getContentResolver().query(
                Uri.parse("content://com.dornero.uvs.carlink.codec/codec_avc"), null, null, null, null)) {
            assertTrue(settings.moveToFirst());
            assertEquals("1800000", settings.getString(settings.getColumnIndexOrThrow("avc_bitrate")));
            assertEquals("1", settings.getString(settings.getColumnIndexOrThrow("avc_gop")));
            assertEquals("10", settings.getString(settings.getColumnIndexOrThrow("avc_fps")));
        }

        VideoEncoderAvcIdleService service = Robolectric.buildService(VideoEncoderAvcIdleService.class).create().get();
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        View pixel = windows.getViews().get(windows.getViews().size() - 1);
        assertEquals(1, pixel.getLayoutParams().width);
        assertEquals(1, pixel.getLayoutParams().height);
        // Each tick of 300 ms flips the alpha: 1, then 0, then 1 again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0f, ((WindowManager.LayoutParams) pixel.getLayoutParams()).alpha, 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1f, ((WindowManager.LayoutParams) pixel.getLayoutParams()).alpha, 0f);
    }
}
