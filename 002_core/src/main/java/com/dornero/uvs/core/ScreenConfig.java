/*
 * Holds the source display metrics, the sink display size, the rotation and screen orientation,
 * quick-menu settings and a lock value, and reports changes to ScreenConfigListener instances.
 * Rotation, orientation and quick-menu changes go to onConfigChanged, and lock changes go to
 * onLockValueChanged plus, depending on the mode, onLockChanged. The shared-state setters are
 * synchronized on this object and call listeners while still holding that monitor. setAll and the
 * single quick-menu setters update without notifying.
 */
package com.dornero.uvs.core;

import com.dornero.uvs.core.utils.ImageSize;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.LinkedList;

public class ScreenConfig {

    private ImageSize resolution;
    private int orientation;
    private ImageSize scaledResolution;

    private int displayWidth;
    private int displayHeight;

    /**
     * All three start at -1, so the first setter call with another value counts as a change.
     */
    private int rotation = -1;
    private int screenOrientation = -1;
    private int lock = -1;

    private QuickMenuSettings screenInfo = new QuickMenuSettings();

    public interface ScreenConfigListener {
        void onLockChanged(int value);
        void onConfigChanged(int showQuickMenu, int rotation, int orientation);
        void onLockValueChanged(int value);
    }

    /**
     * A plain list: the same listener can be added twice and is then notified twice; remove drops
     * the first occurrence.
     */
    private AbstractList<ScreenConfigListener> listeners = new LinkedList<ScreenConfigListener>();

    private enum ConfigMode {
        NOT_DEFINED,
        OLD,
        NEW
    }

    private ConfigMode mode = ConfigMode.NOT_DEFINED;

    public ScreenConfig() {
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("SourceScreenConfigEx=[ ");

        builder.append("Display=[");
        builder.append("resolution=(").append(resolution).append(")").append(",orientation=")
                .append(orientation);

        builder.append("], ");

        builder.append("ScreenInfo=[");
        builder.append("rotation=").append(rotation);
        builder.append(", orientation=").append(screenOrientation);
        builder.append(", ").append(screenInfo);
        builder.append("], ");

        builder.append("Other=[");
        builder.append("lock=").append(lock);
        builder.append("] ");

        builder.append("]");

        return builder.toString();
    }

    public synchronized void addListener(ScreenConfigListener listener) {
        this.listeners.add(listener);
    }

    public synchronized void removeListener(ScreenConfigListener listener) {
        this.listeners.remove(listener);
    }

    // display metric
    public void setResolution(ImageSize size) {
        this.resolution = size;
        // Resolutions whose aspect ratio is below 0.5625 get a scaled copy with the same width and
        // a height of width / 0.5625, so width 1080 gives 1080x1920; other resolutions are used as
        // they are.
        if (this.resolution.aspectRatio() < 0.5625f) {
            this.scaledResolution = new ImageSize(this.resolution.getWidth(), (int)(this.resolution.getWidth() / 0.5625f));
        } else {
            this.scaledResolution = this.resolution;
        }
    }

    public ImageSize getResolution() {
        return resolution;
    }

    // display metric
    public ImageSize getScaledResolution() {
        return this.scaledResolution;
    }

    /**
     * Both ratios need setResolution first. The scaled width always equals the original width, so
     * this is 1 whenever the width is nonzero; the height ratio for 1080x2340 is 2340 / 1920 =
     * 1.21875.
     */
    public float getWidthRatio() {
        return (float) this.resolution.getWidth() / this.scaledResolution.getWidth();
    }

    public float getHeightRatio() {
        return (float) this.resolution.getHeight() / this.scaledResolution.getHeight();
    }

    // display metric
    public void setOrientation(int value) {
        orientation = value;
    }

    // display metric
    public int getOrientation() {
        return orientation;
    }

    // connected sink display
    public void setDisplaySize(int width, int height) {
        displayWidth = width;
        displayHeight = height;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    public synchronized void setScreenInfo(boolean flag, int value, int count) {
        // A snapshot taken before the update lets equals decide whether listeners are told;
        // setting the same three values again sends nothing.
        QuickMenuSettings copy = screenInfo.copy();
        screenInfo.setShow(flag);
        screenInfo.setMode(value);
        screenInfo.setLocation(count);

        boolean changed = !screenInfo.equals(copy);

        if (changed) {
            notifyOrientation();
        }
    }
    /**
     * The single setters below change one field without notifying anyone.
     */
    public synchronized void setScreenInfoFlag(boolean flag) {
        screenInfo.setShow(flag);
    }

    public synchronized void setScreenInfoValue(int value) {
        screenInfo.setMode(value);
    }

    public synchronized void setScreenInfoName(String value) {
        screenInfo.setLocationName(value);
    }

    public synchronized boolean isScreenInfoFlag() {
        return screenInfo.isShow();
    }

    public synchronized int getScreenInfoValue() {
        return screenInfo.getMode();
    }

    public synchronized int getScreenInfoCount() {
        return screenInfo.getLocation();
    }

    public synchronized String getScreenInfoName() {
        return screenInfo.getLocationName();
    }

    public synchronized void setRotationAndOrientation(int orientation, int rotation) {
        // A change in either value notifies once with both new values.
        boolean changed = (screenOrientation != orientation) || (this.rotation != rotation);
        if (changed) {
            this.rotation = rotation;
            this.screenOrientation = orientation;
            notifyOrientation();
        }
    }

    public synchronized int getRotation() {
        return this.rotation;
    }

    public synchronized int getScreenOrientation() {
        return this.screenOrientation;
    }

    public synchronized int getLock() {
        // Only the old mode exposes the stored lock; the undefined and new modes report 0.
        if (mode == ConfigMode.OLD) {
            return lock;
        }
        return 0;
    }

    public synchronized void setLock(int lock) {
        boolean changed = this.lock != lock;
        if (changed) {
            this.lock = lock;
            notifyLock();
        }
    }

    /**
     * Unlike setLock, switching mode notifies even when nothing changed, so listeners learn the
     * lock again under the new mode.
     */
    public synchronized void setOldMode(boolean mode) {
        if (mode) this.mode = ConfigMode.OLD;
        else this.mode = ConfigMode.NEW;

        notifyLock();
    }

    /**
     * Writes all three without comparing or notifying.
     */
    public synchronized void setAll(int rotation, int orientation, int lock) {
        this.rotation = rotation;
        this.screenOrientation = orientation;
        this.lock = lock;
    }

    private void notifyOrientation() {
        Iterator listIterator = this.listeners.iterator();
        while (listIterator.hasNext()) {
            ScreenConfigListener l = (ScreenConfigListener) listIterator.next();
            // The quick-menu show flag is sent as 1 or 0.
            l.onConfigChanged(screenInfo.isShow() ? 1 : 0, rotation, screenOrientation);
        }
    }

    private void notifyLock() {
        Iterator listIterator = this.listeners.iterator();
        while (listIterator.hasNext()) {
            ScreenConfigListener l = (ScreenConfigListener) listIterator.next();
            l.onLockValueChanged(lock);
            // onLockValueChanged always carries the stored lock; onLockChanged gets 0 while
            // undefined, the lock in the old mode, and is not called in the new mode.
            if (mode == ConfigMode.NOT_DEFINED) {
                l.onLockChanged(0);
            }
            if (mode == ConfigMode.OLD) {
                l.onLockChanged(lock);
            }
        }
    }
}
