/*
 * Tracks one connection session and reports its start and end as analytics event hits.
 * startSession marks the session active and sends a start hit, which also records the start time.
 * endSession sends an end hit carrying the duration, the reconnect count and the sink details from
 * setSinkInfo, then clears the active flag. License, reconnect count and sink details stay across
 * sessions until overwritten.
 */
package com.dornero.uvs.carlink.util;

import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.analytics.HitBuilders;
import com.dornero.uvs.core.sink.SinkInfo;

public class SessionTracker {
    private String osName;
    private String osVersion;
    private int protocol;
    private String productName;
    private String productModel;
    private String productManufacturer;
    private String authString;
    /**
     * Stays -1 until setLicense is called; reported as text in dimension 8.
     */
    private int license;
    private long startTime;
    /**
     * Only the constructor zeroes this, so it keeps counting across sessions on the same tracker.
     */
    private int reconCount;
    private boolean sessionActive;
    /**
     * Becomes true on the first setSinkInfo and is not cleared afterwards.
     */
    private boolean hasSinkInfo;

    public SessionTracker () {
        reconCount = 0;
        protocol = 0;
        license = -1;
        sessionActive = false;
        hasSinkInfo = false;
    }

    public void setLicense(int incomingLicense) {
        license = incomingLicense;
    }

    public void setSinkInfo(SinkInfo sinkInfo) {
        // sinkInfo and its getDetails result must not be null; the flag is set before they are
        // read.
        hasSinkInfo = true;

        osName = sinkInfo.getDetails().getOsType();
        osVersion = sinkInfo.getDetails().getOsVersion();
        protocol = sinkInfo.getProtocolCode();
        productName = sinkInfo.getDetails().getBrand();
        productModel = sinkInfo.getDetails().getModel();
        productManufacturer = sinkInfo.getDetails().getManufacturer();
        authString = sinkInfo.getAuthString();
    }

    public void incrementRecon() {
        reconCount++;
    }
    
    public String getOsName() {
        return osName;
    }
    
    public String getOsVersion() {
        return osVersion;
    }
    
    public int getProtocol() {
        return protocol;
    }
    
    public String getProductName() {
        return productName;
    }
    
    public String getProductModel() {
        return productModel;
    }
    
    public String getProductManufacturer() {
        return productManufacturer;
    }
    
    public String getAuthString() {
        return authString;
    }

    public int getLicense() {
        return license;
    }
    
    public int getReconCount() {
        return reconCount;
    }

    private void sendHit(int hitType, Map<String, String> additionalData) {
        final HitBuilders.EventBuilder hitBuilder = new HitBuilders.EventBuilder();

        // Dimensions 9 and 10 carry fixed build labels on every hit.
        hitBuilder.setCustomDimension(9, "release");
        hitBuilder.setCustomDimension(10, "production");

        // hitType 1 is a start hit and 2 an end hit; any other value sends just the fixed
        // dimensions and the additional data.
        if(hitType == 1) {
            startTime = System.currentTimeMillis();
            hitBuilder.setCategory("SC");
        } else if (hitType == 2) {
            // Whole seconds since the last start hit, truncated: 90,500 ms gives 90.
            final int sessionDuration = (int) ((System.currentTimeMillis() - startTime) / 1000);
            hitBuilder.setCategory("SD").setValue(sessionDuration);

            // nothing is sent unless a session is active with sink info to report
            if(!sessionActive || !hasSinkInfo) {
                // Returning here sends no hit at all, so an end hit reaches AnalyticsTracker only
                // while a session is active and its sink info has been set.
                return;
            }

            hitBuilder.setCustomDimension(1, getOsName());
            hitBuilder.setCustomDimension(2, getOsVersion());
            // Numeric values become strings by concatenation with an empty string.
            hitBuilder.setCustomDimension(3, "" + getProtocol());
            hitBuilder.setCustomDimension(4, getProductName());
            hitBuilder.setCustomDimension(5, getProductModel());
            hitBuilder.setCustomDimension(6, getProductManufacturer());
            hitBuilder.setCustomDimension(7, getAuthString());
            hitBuilder.setCustomDimension(8, "" + getLicense());

            hitBuilder.setCustomMetric(1, sessionDuration);
            hitBuilder.setCustomMetric(2, getReconCount());
        }

        // Only the action and label keys are read; other keys are ignored.
        if (additionalData != null) {
            if(additionalData.containsKey("action")) {
                hitBuilder.setAction(additionalData.get("action"));
            }
            if(additionalData.containsKey("label")) {
                hitBuilder.setLabel(additionalData.get("label"));
            }
        }

        Map<String, String> params = hitBuilder.build();
        AnalyticsTracker.getInstance().sendHit(params);
    }

    public void startSession() {
        sessionActive = true;
        sendHit(1, null);
    }

    public void endSession(String reason) {
        Map<String, String> additionalData = new HashMap<>();
        additionalData.put("action", reason);
        sendHit(2, additionalData);
        // Cleared only after sendHit, which needs the flag still set to send the end hit.
        sessionActive = false;
    }
    
    @Override
    public String toString() {
        // Produces e.g. OS(name,version) p:3 (brand,model,maker) authString:x license:-1 recon:0;
        // unset strings print as null.
        return String.format("OS(%s,%s)", osName, osVersion) +
                String.format(" p:%d", protocol) +
                String.format(" (%s,%s,%s)", productName, productModel, productManufacturer) +
                String.format(" authString:%s", authString) +
                String.format(" license:%d", license) +
                String.format(" recon:%d", reconCount);
    }
}
