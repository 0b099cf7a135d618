/*
 * Subscribes the device to Firebase Cloud Messaging topics. Every topic name is lowercased before
 * subscribing, and the country topic is "c." followed by the SIM's ISO country code.
 */
package com.dornero.uvs.core.api;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessaging;

public class CountryTopicSubscriber {

    public static final int TOPIC_COUNTRY = 1;
    public static final int TOPIC_MODEL = 2;
    private Context context;

    public CountryTopicSubscriber(Context context) {
        this.context = context;
    }

    public void subscribeCountryTopic() {
        String topic = "c." + getSimCountry();
        subscribeTopic(topic);
    }

    public void subscribeTopic(String topic) {
        if (!TextUtils.isEmpty(topic)) {
            // Lowercasing makes "c.JP" and "c.jp" the same topic.
            topic = topic.toLowerCase();
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }

    private String getSimCountry() {
        String countryCode = "";
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The country code is read only when a SIM is present; otherwise it stays empty.
        if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {
            countryCode = telephonyManager.getSimCountryIso();
        }

        if (!TextUtils.isEmpty(countryCode)) {
            countryCode = countryCode.toLowerCase();
        }

        return countryCode;
    }

}
