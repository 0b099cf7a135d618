/*
 * Keeps the source screen's display and orientation state and reports changes to
 * OrientationListeners. updateScreenOrientation and updateQuickMenu call onScreenChanged only when
 * a value actually changes. setLockState and setOldMode drive onLockModeChanged and
 * onLockStateChanged, while setScreenState and the plain quick-menu setters change values
 * silently. The lock passed to listeners and returned by getOldModeLock depends on the
 * OrientationMode chosen by setOldMode.
 */
package com.dornero.uvs.core;

import com.dornero.uvs.core.utils.Dimension;

import java.util.AbstractList;
import java.util.LinkedList;

/**
 * Holds the source display resolution, display size, screen rotation and orientation, and lock
 * state. Synchronized methods guard the screen fields and listeners. Resolution and display size
 * fields are unsynchronized.
 */
public class SourceScreenConfig
{
    private Dimension resolution;
    private Dimension scaledResolution;
    private int displayOrientation;
    private int displayWidth;
    /**
     * -1 marks rotation, orientation and lock as not yet set, so the first update with any real
     * value counts as a change.
     */
    private int screenRotation = -1;
    private int screenOrientation = -1;
    private int displayHeight;
    private int lockState = -1;

    private QuickMenu quickMenu = new QuickMenu();
    /**
     * The notifiers iterate this list inside synchronized methods, so listeners run while this
     * object's monitor is held.
     */
    private AbstractList<OrientationListener> listeners = new LinkedList<>();
    private OrientationMode orientationMode = OrientationMode.NOT_DEFINED;

    @Override
    public String toString()
    {
        return "SourceScreenConfigEx=[ Display=[resolution=(" + resolution
                + "),orientation=" + displayOrientation + "], ScreenInfo=["
                + "rotation=" + screenRotation
                + ", orientation=" + screenOrientation
                + ", " + quickMenu
                + "], Other=[lock=" + lockState
                + "] ]";
    }

    public interface OrientationListener
    {
        void onLockStateChanged(int lockState);
        void onScreenChanged(int item, int rotation, int orientation);
        void onLockModeChanged(int lockMode);
    }

    private enum OrientationMode
    {
        NOT_DEFINED,
        OLD,
        NEW
    }

    public synchronized void addListener(OrientationListener listener)
    {
        listeners.add(listener);
    }

    public synchronized void removeListener(OrientationListener listener)
    {
        listeners.remove(listener);
    }

    public void setResolution(Dimension dim)
    {
        resolution = dim;
        // A scaled copy is made only when aspectRatio() is below 0.5625; it keeps the width and
        // sets the height to width / 0.5625, so 1080 wide gives 1920 high. Otherwise
        // scaledResolution is the same object.
        if (resolution.aspectRatio() < 0.5625F)
            scaledResolution = new Dimension(resolution.getWidth(), (int) (resolution.getWidth() / 0.5625F)); // fit 16:9
        else
            scaledResolution = resolution;
    }

    public Dimension getResolution()
    {
        return resolution;
    }

    public Dimension getScaledResolution()
    {
        return scaledResolution;
    }

    /**
     * Both ratio getters need setResolution first. The widths match in both branches, so the width
     * ratio is 1 for any nonzero width; if 1080x2400 takes the scaling branch, it becomes
     * 1080x1920 and the height ratio is 1.25.
     */
    public float getWidthRatio()
    {
        return (float)resolution.getWidth() / (float)scaledResolution.getWidth();
    }

    public float getHeightRatio()
    {
        return (float)resolution.getHeight() / (float)scaledResolution.getHeight();
    }

    public void setDisplayOrientation(int orientation)
    {
        displayOrientation = orientation;
    }

    public int getDisplayOrientation()
    {
        return displayOrientation;
    }

    public void setDisplaySize(int width, int height)
    {
        displayWidth = width;
        displayHeight = height;
    }

    public int getDisplayWidth()
    {
        return displayWidth;
    }

    public int getDisplayHeight()
    {
        return displayHeight;
    }

    /**
     * The copy taken before the three setters lets listeners get one onScreenChanged for any mix
     * of changes, and none when nothing changed.
     */
    public synchronized void updateQuickMenu(boolean show, int mode, int location)
    {
        QuickMenu oldObj = quickMenu.copy();
        quickMenu.setShow(show);
        quickMenu.setMode(mode);
        quickMenu.setLocation(location);

        if (!quickMenu.equals(oldObj))
            notifyScreenChanged();
    }

    /**
     * These setters change quickMenu without notifying anyone.
     */
    public synchronized void setQuickMenuShown(boolean show)
    {
        quickMenu.setShow(show);
    }

    public synchronized void setQuickMenuMode(int mode)
    {
        quickMenu.setMode(mode);
    }

    public synchronized void setQuickMenuLocation(String location)
    {
        quickMenu.setLocationFromString(location);
    }

    public synchronized boolean isQuickMenuShown()
    {
        return quickMenu.isShow();
    }

    public synchronized int getQuickMenuMode()
    {
        return quickMenu.getMode();
    }

    public synchronized int getQuickMenuLocation()
    {
        return quickMenu.getLocation();
    }

    public synchronized String getQuickMenuLocationName()
    {
        return quickMenu.getLocationName();
    }

    public synchronized void updateScreenOrientation(int orientation, int rotation)
    {
        boolean changed = screenOrientation != orientation
                || screenRotation != rotation;
        if (!changed)
            return;

        screenRotation = rotation;
        screenOrientation = orientation;
        notifyScreenChanged();
    }

    public synchronized int getScreenAngle()
    {
        return screenRotation;
    }

    public synchronized int getScreenOrientation()
    {
        return screenOrientation;
    }

    /**
     * Outside OLD mode the lock reads as 0 whatever lockState holds.
     */
    public synchronized int getOldModeLock()
    {
        if (orientationMode != OrientationMode.OLD)
            return 0;
        else
            return lockState;
    }

    public synchronized void setLockState(int newLock)
    {
        boolean changed = lockState != newLock;
        if (!changed)
            return;

        lockState = newLock;
        notifyLockChanged();
    }

    /**
     * Notifies even when the mode is unchanged, so listeners always get the lock for the mode just
     * set; NOT_DEFINED is only the starting mode, since this method never sets it.
     */
    public synchronized void setOldMode(boolean old)
    {
        if (old)
            orientationMode = OrientationMode.OLD;
        else
            orientationMode = OrientationMode.NEW;
        notifyLockChanged();
    }

    /**
     * Sets all three values without comparing them or notifying listeners.
     */
    public synchronized void setScreenState(int rotation, int orientation, int lock)
    {
        screenRotation = rotation;
        screenOrientation = orientation;
        lockState = lock;
    }

    private void notifyScreenChanged()
    {
        // Item is 1 when quickMenu is shown and 0 otherwise.
        for (OrientationListener listener : listeners)
            listener.onScreenChanged(quickMenu.isShow() ? 1 : 0, screenRotation, screenOrientation);
    }

    /**
     * Every listener gets onLockModeChanged with the raw lock, then onLockStateChanged with 0 in
     * NOT_DEFINED mode, with lockState in OLD mode, and not at all in NEW mode.
     */
    private void notifyLockChanged()
    {
        for (OrientationListener listener : listeners)
        {
            listener.onLockModeChanged(lockState);
            if (orientationMode == OrientationMode.NOT_DEFINED)
                listener.onLockStateChanged(0);
            if (orientationMode == OrientationMode.OLD)
                listener.onLockStateChanged(lockState);
        }
    }
}
