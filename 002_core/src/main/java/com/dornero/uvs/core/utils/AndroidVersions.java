/*
 * Answers questions about the running device: API-level thresholds, manufacturer tests read from
 * Build.MANUFACTURER, and model allow or deny lists read from Build.MODEL. Combined checks such as
 * isSamsungPieOrLater join an API test and a ManufacturerCheck test with a logical AND.
 * DeviceQuirks.isSupportedModel picks one branch by manufacturer, trying Pantech, Samsung, LG,
 * Huawei and Foxconn in that order, and then applies that family's model-name rules.
 */
package com.dornero.uvs.core.utils;

import android.os.Build;
import android.util.Log;

public class AndroidVersions {
	public static boolean isOreoOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}

	public static boolean isPieOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
	}

	public static boolean isROrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
	}

	/**
	 * This is an exact match, unlike the OrLater checks, so it is true on API 30 only.
	 */
	public static boolean isROnly() {
		return Build.VERSION.SDK_INT == Build.VERSION_CODES.R;
	}

	public static boolean isSOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
	}

	public static boolean isSamsungPieOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
				&& ManufacturerCheck.isSamsungDevice();
	}

	public static boolean isOreoSamsung() {
		return isOreoOrLater() && ManufacturerCheck.isSamsungDevice();
	}

	public static boolean isSamsungSOrLater() {
		return isSOrLater() && ManufacturerCheck.isSamsungDevice();
	}

	public static boolean isSamsungROnly() {
		return isROnly() && ManufacturerCheck.isSamsungDevice();
	}

	public static boolean isQOrLaterLg() {
		return isQOrLater() && ManufacturerCheck.isLgDevice();
	}

	public static boolean isROrLaterLg() {
		return isROrLater() && ManufacturerCheck.isLgDevice();
	}

	public static boolean isQOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	}

	/**
	 * Returns the constant 2038 on Oreo (API 26) or later and the caller's value otherwise, so on
	 * API 25 selectTargetValue(7) returns 7.
	 */
	public static int selectTargetValue(int pre) {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? 2038 : pre;
	}

	public static class ManufacturerCheck {
		/**
		 * The Samsung and LG tests are case-sensitive substring matches, while the Pantech, Huawei
		 * and Foxconn tests below need the whole manufacturer string to equal the name, ignoring
		 * case.
		 */
		public static boolean isLgDevice() {
			return Build.MANUFACTURER.contains("LGE");
		}

		public static boolean isSamsungDevice() {
			return Build.MANUFACTURER.contains("samsung");
		}

		public static boolean isPantechDevice() {
			if (0 == Build.MANUFACTURER.compareToIgnoreCase("pantech")) {
				return true;
			}
			return false;
		}

		public static boolean isHuaweiDevice() {
			if (0 == Build.MANUFACTURER.compareToIgnoreCase("HUAWEI")) {
				return true;
			}
			return false;
		}

		public static boolean isFoxconnDevice() {
			if (0 == Build.MANUFACTURER.compareToIgnoreCase("Foxconn")) {
				return true;
			}
			return false;
		}
	}

	public static class SpecialModel {
		public static boolean isSpecialModel() {
			return getSpecialModelCode() == 2 ? true : false;
		}

		/**
		 * Returns 2 when the model starts with a listed prefix, for example "SM-A315F", and 1 for
		 * every other model; isSpecialModel is true only for 2.
		 */
		public static int getSpecialModelCode() {
			String[] blacklist = { "SM-A315" };

			for (String model : blacklist) {
				if (Build.MODEL.startsWith(model)) {
					return 2;
				}
			}
			return 1;
		}
	}

	public static class DeviceQuirks {
		public static boolean isSdkAtLeast19() {
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
		}

		public static boolean isCompatibleModel() {
			return isNotBlacklistedModel();
		}

		/**
		 * False on any API below Lollipop. From Lollipop on, it is false only for a Samsung device
		 * whose model starts with a listed prefix (for example "SM-G800F") and true otherwise,
		 * including every non-Samsung device.
		 */
		public static boolean isNotBlacklistedModel() {
			String[] blacklist = { "SHV-E300", "GT-I9500", "GT-I9502",
					"SM-G800", "SM-J110", "SM-G530" };

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (ManufacturerCheck.isSamsungDevice()) {
					for (String model : blacklist) {
						if (Build.MODEL.startsWith(model)) {
							return false;
						}
					}
				}
				return true;
			}
			return false;
		}

		public static boolean isSupportedModel() {
			int SDKversion = Build.VERSION.SDK_INT;

			// The thresholds compare model names as text, not as numbers, and the name must sort
			// strictly after the boundary: "SHV-E300" passes against "SHV-E241", "SHV-E241" itself
			// fails, and "GT-I10000" fails against "GT-I9291" because '1' sorts before '9'.
			if (SDKversion < Build.VERSION_CODES.KITKAT) {
				return false;
			} else if (ManufacturerCheck.isPantechDevice()) {
				if (Build.MODEL.startsWith("IM-100")) {
					return true;
				} else {
					if (0 < Build.MODEL.compareToIgnoreCase("IM-A871")) {
						return true;
					} else {
						return false;
					}
				}
			} else if (ManufacturerCheck.isSamsungDevice()) {
				if (Build.MODEL.startsWith("SHV-")) {
					if (0 < Build.MODEL.compareToIgnoreCase("SHV-E241")) {
						return true;
					} else {
						return false;
					}
				} else if (Build.MODEL.startsWith("SM-")) {
					return true;
				} else if (Build.MODEL.startsWith("GT-I")) {
					if (0 < Build.MODEL.compareToIgnoreCase("GT-I9291")) {
						return true;
					} else {
						return false;
					}
				} else if (Build.MODEL.startsWith("GT-N")) {
					return true;
				} else {
					// Samsung models outside the four prefixes above are rejected.
					Log.e("Device", "Unknown SAMSUNG Model");
					return false;
				}
			} else if (ManufacturerCheck.isLgDevice()) {
				if (Build.MODEL.startsWith("LG-F")) {
					if (0 < Build.MODEL.compareToIgnoreCase("LG-F241")) {
						return true;
					} else {
						return false;
					}
				} else {
					return true;
				}
			} else if (ManufacturerCheck.isHuaweiDevice()) {
				if (0 == Build.MODEL.compareToIgnoreCase("HW-SCL-L32")) {
					return true;
				} else {
					return false;
				}
			} else if (ManufacturerCheck.isFoxconnDevice()) {
				return true;
			} else {
				Log.e("Device", "Unknown Manufacturer");
				return false;
			}
		}
	}
}
