package com.dornero.uvs.core.utils;

public class AoaModelChecker {
	/**
	 * Only "oncar-RD1" is checked against the device lists. Any other model string, including
	 * null, counts as compatible.
	 */
	public static boolean isSupported(String model) {
		if ("oncar-RD1".equals(model)) {
			return DeviceUtil.DeviceQuirks.isBlacklistedModel()
					&& DeviceUtil.DeviceQuirks.needsDeviceWorkaround();
		}
		return true;
	}
}
