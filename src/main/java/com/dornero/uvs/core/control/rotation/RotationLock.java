package com.dornero.uvs.core.control.rotation;

/**
 * Call init before lockRotation and release when done. Orientation values follow
 * OrientationController.
 */
public interface RotationLock {
	void init();

	void release();

	void lockRotation(int orientation);
}
