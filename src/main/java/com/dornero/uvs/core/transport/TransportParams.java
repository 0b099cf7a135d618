/*
 * Holds transport timing and retransmission-encoding settings with built-in defaults. It converts
 * them to and from a nested JSON object with reset, retransmission and dummy sections. fromJson
 * starts from the defaults and overwrites only the sections present in the input.
 */
package com.dornero.uvs.core.transport;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class TransportParams {
    // 리셋 타이머
    private int resetTimeout = 2000;

    // 더미 패킷 생성주기
    private int dummyInterval = 100;

    // 재전송 주기
    private int retransInterval = 100;

    // 패킷 내용의 암호화 주기, 즉 몇번 전송중에 재전송하면  패킷을 다른 포멧으로 
    // 전송하기 위해 암호화를 실행하는가
    private int encodeCount = 5;

    // XOR암호화를 위한 난수 발생기 초기값
    private int seed = -1;

    public TransportParams() {
    }

    public int getResetTimeout() {
        return resetTimeout;
    }

    public int getRetransInterval() {
        return retransInterval;
    }

    public int getDummyInterval() {
        return dummyInterval;
    }

    public int getEncodeCount() {
        return encodeCount;
    }

    public int getSeed() {
        return seed;
    }

    @Override
    public String toString() {
        // The seed is printed in hex, so the default -1 shows as ffffffff.
        return "t.param={ reset=[ timeout=" + resetTimeout + "]"
                + ", dummy=[ interval=" + dummyInterval + "]"
                + ", retrans=[ interval=" + retransInterval 
                + ", encode_count=" + encodeCount 
                + ", seed=" + Integer.toHexString(seed) + "]"
                + "}";
    }

    /**
     * Produces {reset:{timeout}, retransmission:{interval, count2encode, seed}, dummy:{interval}},
     * and fromJson reads the same keys, so the two must change together.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject root = new JSONObject();

        JSONObject reset = new JSONObject();
        reset.put("timeout", resetTimeout);
        
        JSONObject retransmission = new JSONObject();
        retransmission.put("interval", retransInterval);
        retransmission.put("count2encode", encodeCount);
        retransmission.put("seed", seed);
            
        JSONObject dummy = new JSONObject();
        dummy.put("interval", dummyInterval);
        
        root.put("reset", reset);
        root.put("retransmission", retransmission);
        root.put("dummy", dummy);

        return root;
    }

    /**
     * Unknown top-level keys are ignored and missing sections keep their defaults, but a section
     * that is present must contain all of its keys. For example, {dummy:{interval:50}} gives
     * dummyInterval 50 and defaults for everything else.
     */
    public static TransportParams fromJson(JSONObject info) throws JSONException {
        TransportParams param = new TransportParams();

        Iterator<String> it = info.keys();
        while (it.hasNext()) {
            String key = it.next();
            if ("reset".equals(key)) {
                try {
                    JSONObject reset = info.getJSONObject("reset");
                    param.resetTimeout = reset.getInt("timeout");
                } catch (JSONException e) {
                    // Any failure inside a section is rethrown with a message naming that section,
                    // and the original exception's detail is not kept.
                    throw new JSONException("invalid reset info");
                }
            } else if ("retransmission".equals(key)) {
                try {
                    JSONObject retransmission = info.getJSONObject("retransmission");
                    param.retransInterval = retransmission.getInt("interval");
                    // Fields are assigned one at a time, so if seed is missing, interval and count
                    // have already changed on param, but the exception means that object is never
                    // returned.
                    param.encodeCount = retransmission.getInt("count2encode");
                    param.seed = retransmission.getInt("seed");
                } catch (JSONException e) {
                    throw new JSONException("invalid retrans info");
                }
            } else if ("dummy".equals(key)) {
                try {
                    JSONObject dummy = info.getJSONObject("dummy");
                    param.dummyInterval = dummy.getInt("interval");
                } catch (JSONException e) {
                    throw new JSONException("invalid dummy info");
                }
            } 
        }
        return param;
    }
}
