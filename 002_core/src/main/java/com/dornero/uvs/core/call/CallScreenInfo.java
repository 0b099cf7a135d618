/*
 * Holds what a call screen shows: a state, the phone number, the contact name, a call time and
 * full-screen and popup flags. Instances come from obtain, which takes the head of a static linked
 * free list under poolLock or builds a new object. copy and obtainCopy fill such an instance from
 * another. set changes state, number, name and time together but leaves the two flags alone.
 * equals and hashCode both use the same six fields.
 */
package com.dornero.uvs.core.call;

/**
 * Call Screen Information.
 */
public class CallScreenInfo {
    public enum CallScreenState { CALL_SCREEN_IDLE, CALL_SCREEN_RINGING, CALL_SCREEN_BUSY, CALL_SCREEN_END_CALL };

    private CallScreenState state;

    private String number;
    private String contactName;
    private boolean fullScreen;
    private boolean popup;
    private long callTime;

    /**
     * Cleared by obtain when the object leaves the free list.
     */
    private boolean inPool;
    /**
     * Number of objects in the free list, decremented under poolLock each time obtain reuses one.
     */
    private static int poolSize;

    /**
     * Link to the next free object; null once the object has been handed out.
     */
    private CallScreenInfo nextPooled;
    private static final Object poolLock = new Object();
    /**
     * Head of the free list, not a shared singleton; null means obtain must allocate.
     */
    private static CallScreenInfo instance;


    /**
     * Constructor.
     */
    private CallScreenInfo() {
        state = CallScreenState.CALL_SCREEN_IDLE;
        fullScreen = false;
        popup = false;

        reset();
    }


    /**
     * Copy From other.
     *
     * @param other
     */
    private void copyFrom(CallScreenInfo other) {
        // Copies the six value fields only; inPool and nextPooled keep the target's values, so
        // pool bookkeeping never travels with a copy.
        this.state = other.state;
        this.number = other.number;
        this.contactName = other.contactName;
        this.callTime = other.callTime;
        this.fullScreen = other.fullScreen;
        this.popup = other.popup;
    }


    /**
     * Reset Object.
     */
    private void reset() {
        state = CallScreenState.CALL_SCREEN_IDLE;
        number = null;
        contactName = null;
        callTime = 0;
        fullScreen = false;
        popup = false;
    }


    /**
     * Returns object copy.
     */
    public CallScreenInfo copy() {
        // The copy is a separate object from obtain, so later setter calls on either side do not
        // affect the other.
        return obtainCopy(this);
    }


    /**
     * Returns object copy.
     *
     * @param info
     */
    public static CallScreenInfo obtainCopy(CallScreenInfo info) {
        CallScreenInfo obj = obtain();

        obj.copyFrom(info);
        return obj;
    }


    /**
     * Get instance.
     *
     * @return
     */
    public static CallScreenInfo obtain() {
        synchronized (poolLock) {
            CallScreenInfo obj;

            // Pops the list head: the head moves to its successor, and the taken object is
            // detached before it is returned.
            if (instance != null) {
                obj = instance;
                instance = instance.nextPooled;
                poolSize--;

                obj.nextPooled = null;
                obj.inPool = false;
            }
            else {
                obj = new CallScreenInfo();
            }

            return obj;
        }
    }


    /**
     * Set call screen state.
     *
     * @param state
     * @param number
     * @param contactName
     * @param callTime
     */
    public void set(CallScreenState state, String number, String contactName, long callTime) {
        // Full-screen and popup flags are not touched, so they carry over across state changes.
        this.state = state;
        this.number = number;
        this.contactName = contactName;
        this.callTime = callTime;
    }


    /**
     * Returns Call time.
     *
     * @return
     */
    public long getCallTime() {
        return callTime;
    }


    /**
     * Returns Phone number.
     *
     * @return
     */
    public String getNumber() {
        return number;
    }


    /**
     * Returns Contact name.
     *
     * @return
     */
    public String getContactName() {
        return contactName;
    }


    /**
     * Is call busy ?
     *
     * @return
     */
    public boolean isBusy() {
        return state == CallScreenState.CALL_SCREEN_BUSY;
    }


    /**
     * Is call ringing ?
     *
     * @return
     */
    public boolean isRinging() {
        return state == CallScreenState.CALL_SCREEN_RINGING;
    }


    /**
     * Is call screen idle ?
     *
     * @return
     */
    public boolean isIdle() {
        return state == CallScreenState.CALL_SCREEN_IDLE;
    }


    /**
     * Set Full screen flag.
     *
     * @param fullScreen
     */
    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }


    /**
     * Set Popup.
     *
     * @param popup
     */
    public void setPopup(boolean popup) {
        this.popup = popup;
    }


    /**
     * Is Full screen ?
     *
     * @return
     */
    public boolean isFullScreen() {
        return fullScreen;
    }


    /**
     * Is Popup ?
     *
     * @return
     */
    public boolean isPopup() {
        return popup;
    }


    /**
     * Object Comparison.
     *
     * @param other
     */
    @Override
    public boolean equals(Object other) {
        // Comparing classes rather than using instanceof means a subclass instance never equals a
        // CallScreenInfo.
        if ((other == null) || (getClass() != other.getClass()))
            return false;
        if (this == other)
            return true;

        CallScreenInfo callScreenInfo = (CallScreenInfo)other;

        // Number and contact name compare null-safely: two nulls are equal, while null and a
        // string are not.
        return callScreenInfo.state == state
                && (null == number ? callScreenInfo.number == null : number.equals(callScreenInfo.number))
                && (null == contactName ? callScreenInfo.contactName == null : contactName.equals(callScreenInfo.contactName))
                && callScreenInfo.callTime == callTime
                && callScreenInfo.fullScreen == fullScreen
                && callScreenInfo.popup == popup;
    }


    /**
     * Returns hash code consistent with equals.
     *
     * @return
     */
    @Override
    public int hashCode() {
        int result = (state != null) ? state.hashCode() : 0;
        result = 31 * result + ((number != null) ? number.hashCode() : 0);
        result = 31 * result + ((contactName != null) ? contactName.hashCode() : 0);
        // Folds the 64-bit time into 32 bits by XOR-ing its halves; a callTime of 2^32 + 1 gives
        // (2^32 + 1) ^ 1 = 2^32, which casts to 0.
        result = 31 * result + (int)(callTime ^ (callTime >>> 32));
        result = 31 * result + (fullScreen ? 1 : 0);
        result = 31 * result + (popup ? 1 : 0);
        return result;
    }


    /**
     * Returns String Object.
     *
     * @return
     */
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();

        str.append("CallScreenInfo=[");
        str.append("CallState=").append(state);
        str.append(", mNumber=").append(number);

        // Contact name and call time appear only when set, and a call time of zero or less is left
        // out. An idle default prints as CallScreenInfo=[CallState=CALL_SCREEN_IDLE, mNumber=null,
        // isFullCallScreen=false, isPopupCallScreen=false].
        if (contactName != null) {
            str.append(", mContact=").append(contactName);
        }

        if (callTime > 0) {
            str.append(", mCallTime=").append(callTime);
        }

        str.append(", isFullCallScreen=").append(fullScreen);
        str.append(", isPopupCallScreen=").append(popup);
        str.append("]");

        return str.toString();
    }
}
