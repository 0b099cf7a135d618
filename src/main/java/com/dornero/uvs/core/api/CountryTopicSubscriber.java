/*
 * Subscribes the device to Firebase Cloud Messaging topics, including one built from the SIM
 * card's country code; for example, SIM country "KR" gives topic "c.kr".
 */
package com.dornero.uvs.core.api;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessaging;

public class CountryTopicSubscriber {
    private Context context;

    public CountryTopicSubscriber(Context context) {
        this.context = context;
    }

    public void subscribeCountryTopic() {
        // With no SIM the country is empty, so the topic becomes just "c.".
        String country = getSimCountry();
        subscribeTopic("c." + country);
    }

    public void subscribeTopic(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }

        // Topics are lowercased, so "c.KR" and "c.kr" name the same subscription.
        key = key.toLowerCase();

        FirebaseMessaging.getInstance().subscribeToTopic(key);
    }

    private String getSimCountry() {
        String country = "";

        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // get SIM card country
        if (telephony.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {
            country = telephony.getSimCountryIso();
        }

        if (!TextUtils.isEmpty(country)) {
            return country.toLowerCase();
        } else {
            return country;
        }
    }
}
