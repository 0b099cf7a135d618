package com.dornero.uvs.core.common;

import com.dornero.uvs.core.utils.Dimension;

/**
 * Fixed limits of the engine: the largest screen it mirrors, the capture size, and whether it
 * relies on the accessibility service.
 */
public class CommonLimits {
	public static final Dimension MAX_RESOLUTION = new Dimension(1024, 600);

	public static final Dimension ScreenSize = MAX_RESOLUTION;

	public static boolean useAccessibility = true;

	public static boolean monitorAccessibility = true;

	public static boolean requireAccessibility = true;
}
