package com.dornero.uvs.core.overlay.presentation.views;

/**
 * Implemented by the class representing a view which is checkable whether
 * the coordinates of user's touch hits the view location or not.
 */
public interface HitTestable {

    /**
     * Checks whether the view is spotted at (x,y).
     *
     * @param x the X coordinate of the point being tested
     * @param y the Y coordinate of the point being tested
     * @return true if the point is inside the view; false otherwise.
     */
    boolean hitTest(int x, int y);
}
