/*
 * Holds the visibility, mode and screen location of a quick menu as a small mutable value. Callers
 * can take snapshots with copy() or the copy constructor, and compare them with equals(). Location
 * can be set and read either as one of the int constants or as a lowercase name.
 */
package com.dornero.uvs.core;

public class QuickMenu {
    boolean show = false;
    /**
     * Starts at QUICK_LOCATION_NONE (-1).
     */
    int location = QUICK_LOCATION_NONE;
    /**
     * Default mode is QUICK_MODE_SWIPE_AND_BUTTON (2); setMode stores any int without checking it.
     */
    int mode = QUICK_MODE_SWIPE_AND_BUTTON;

    public QuickMenu() {
    }

    /**
     * All three fields are primitives, so later setter calls on the copy never affect the source.
     */
    public QuickMenu(QuickMenu source) {
        this.show = source.show;
        this.mode = source.mode;
        this.location = source.location;
    }

    public QuickMenu copy() {
        return new QuickMenu(this);
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * No range check is done here, so an out-of-range value is stored as given.
     */
    public void setLocation(int location) {
        this.location = location;
    }

    /**
     * Matching is case-insensitive, so "LEFT" and "Left" both work. "?" maps back to NONE so that
     * getLocationName output round-trips. Any other string throws IllegalArgumentException, and a
     * null argument throws NullPointerException.
     */
    public void setLocationFromString(String location) {
        String name = location.toLowerCase();
             if ("left".equals(name)) {
            setLocation(QuickMenu.QUICK_LOCATION_LEFT);
        } else if ("right".equals(name)) {
            setLocation(QuickMenu.QUICK_LOCATION_RIGHT);
        } else if ("top".equals(name)) {
            setLocation(QuickMenu.QUICK_LOCATION_TOP);
        } else if ("bottom".equals(name)) {
            setLocation(QuickMenu.QUICK_LOCATION_BOTTOM);
        } else  if ("?".equals(name)) {
            setLocation(QuickMenu.QUICK_LOCATION_NONE);
        } else {
            // The message quotes the argument as passed, before lowercasing.
            throw new IllegalArgumentException("can not convert to location : " + location);
        }
    }

    public boolean isShow() {
        return show;
    }

    public int getMode() {
        return mode;
    }

    public int getLocation() {
        return location;
    }

    /**
     * Any value outside 0..3, including NONE (-1), reads as "?".
     */
    public String getLocationName() {
        switch (location) {
        case QuickMenu.QUICK_LOCATION_LEFT: return "left";
        case QuickMenu.QUICK_LOCATION_RIGHT: return "right";
        case QuickMenu.QUICK_LOCATION_TOP: return "top";
        case QuickMenu.QUICK_LOCATION_BOTTOM: return "bottom";
        default:
            break;
        }
        return "?";
    }

    /**
     * Location constants run 0 to 3 in the order left, top, right, bottom, and NONE sits outside
     * that range.
     */
    final static int QUICK_LOCATION_NONE = -1;
    final static int QUICK_LOCATION_LEFT = 0;
    final static int QUICK_LOCATION_TOP = 1;
    final static int QUICK_LOCATION_RIGHT = 2;
    final static int QUICK_LOCATION_BOTTOM = 3;

    final static int QUICK_MODE_SWIPE_AND_BUTTON = 2;

    @Override
    public String toString() {
        // Location is printed as its raw int, e.g. -1 rather than the "?" from getLocationName.
        return "QuickMenu=[" +
                "show=" + show +
                ",mode=" + mode +
                ",location=" + location +
                "]";
    }

    @Override
    public boolean equals(Object other) {
        if (other == this)
            return true;
        if (other == null)
            return false;
        // Compares exact classes, so a subclass instance never equals a QuickMenu. Only show, mode
        // and location take part in the comparison.
        if (other.getClass() != this.getClass())
            return false;

        QuickMenu menu = (QuickMenu) other;
        // Returns true only if no field differs. For example, show=true, mode=2 and location=0
        // compared with the same values but location=2 gives false.
        return !(this.show != menu.show ||this.mode != menu.mode || this.location != menu.location);
    }

}
