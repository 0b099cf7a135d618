package com.dornero.uvs.carlink.engine;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The disconnect reasons the engine hands to a head unit come from R.xml.locale, matched to the
 * unit's locale.
 */
@RunWith(RobolectricTestRunner.class)
public class LocaleReasonsTest {

    @Test
    public void theUnitsLocaleIsMatchedByLanguageAndCountryThenLanguageElseTheFirstEntry() {
        Context context = RuntimeEnvironment.getApplication();
        LocaleReasons.loadReasonStrings(context);
        LocaleReasons reasons = new LocaleReasons(context);
        reasons.loadLocales();

        assertEquals("KR", reasons.findLocale(Locale.KOREA).country);
        assertEquals("사용자가 연결을 종료했습니다.", reasons.findLocale(new Locale("ko", "CA")).getReason(1));
        assertEquals("en", reasons.findLocale(Locale.FRANCE).language);
        assertEquals("The phone battery is low.", reasons.findLocale(Locale.FRANCE).getReason(2));
    }
}
