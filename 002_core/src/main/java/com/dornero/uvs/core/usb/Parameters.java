/*
 * Holds transport tuning values with defaults and converts them to and from nested JSON:
 * reset.timeout, retransmission.interval, count2encode and seed, and dummy.interval. fromJson
 * starts from the defaults and overwrites only the sections present, so reading back the output of
 * toJson gives the same values.
 */
package com.dornero.uvs.core.usb;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Parameters {
	private int resetTimeout = 2000;
	private int dummyInterval = 100;
	private int retransInterval = 100;
	private int encodeCount = 5;
	/**
	 * The default -1 prints as ffffffff in toString.
	 */
	private int seed = -1;

	public int getResetTimeout() {
		return resetTimeout;
	}

	public int getDummyInterval() {
		return dummyInterval;
	}

	public int getRetransInterval() {
		return retransInterval;
	}

	public int getEncodeCount() {
		return encodeCount;
	}

	public int getSeed() {
		return seed;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("t.param={");
		sb.append(" reset=[ timeout=").append(resetTimeout).append("]");
		sb.append(", dummy=[ interval=").append(dummyInterval).append("]");
		sb.append(", retrans=[");
		sb.append(" interval=").append(retransInterval);
		sb.append(", encode_count=").append(encodeCount);
		sb.append(", seed=").append(Integer.toHexString(seed));
		sb.append("]}");
		return sb.toString();
	}

	public JSONObject toJson() throws JSONException {
		JSONObject reset = new JSONObject();
		reset.put("timeout", resetTimeout);

		JSONObject retrans = new JSONObject();
		retrans.put("interval", retransInterval);
		retrans.put("count2encode", encodeCount);
		retrans.put("seed", seed);

		JSONObject dummy = new JSONObject();
		dummy.put("interval", dummyInterval);

		JSONObject param = new JSONObject();
		param.put("reset", reset);
		param.put("retransmission", retrans);
		param.put("dummy", dummy);

		return param;
	}

	/**
	 * Unknown top-level keys are skipped, and an absent section keeps its default:
	 * {"dummy":{"interval":50}} yields a dummy interval of 50 and a reset timeout of 2000.
	 */
	public static Parameters fromJson(final JSONObject json) throws JSONException {
		Parameters params = new Parameters();
		for (Iterator<String> iter = json.keys(); iter.hasNext();) {
			String key = iter.next();

			if ("reset".equals(key)) {
				try {
					params.resetTimeout = json.getJSONObject("reset").getInt("timeout");
				} catch (JSONException ex) {
					throw new JSONException("invalid reset info");
				}
			}
			else if ("retransmission".equals(key)) {
				// A present section must carry every field; any failure is rethrown as a
				// JSONException naming the section, and the partly filled object is discarded.
				try {
					JSONObject retransmission = json.getJSONObject("retransmission");
					params.retransInterval = retransmission.getInt("interval");
					params.encodeCount = retransmission.getInt("count2encode");
					params.seed = retransmission.getInt("seed");
				} catch (JSONException ex) {
					throw new JSONException("invalid retrans info");
				}
			}
			else if ("dummy".equals(key)) {
				try {
					JSONObject dummy = json.getJSONObject("dummy");
					params.dummyInterval = dummy.getInt("interval");
				} catch (JSONException ex) {
					throw new JSONException("invalid dummy info");
				}
			}
		}
		return params;
	}
}
