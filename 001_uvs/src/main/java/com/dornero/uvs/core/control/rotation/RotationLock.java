package com.dornero.uvs.core.control.rotation;

/**
 * Call initialize before setLock and release when done. Orientation values follow
 * OrientationController.
 */
public interface RotationLock {
	void initialize();

	void release();

	void setLock(int orientation);
}
