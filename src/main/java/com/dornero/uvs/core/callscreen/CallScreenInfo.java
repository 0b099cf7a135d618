package com.dornero.uvs.core.callscreen;

/**
 * CallScreen 을 제어하기 위한 정보.
 * pooled 지원에 의해 객체 생성이 많이 일어나지 않도록 함.
 */
public class CallScreenInfo {

    /**
     * Call screen state
     */
    public enum CallScreenState {

        /** idle */
        CALL_SCREEN_IDLE,

        /** ringing */
        CALL_SCREEN_RINGING,

        /** busy */
        CALL_SCREEN_BUSY,

        /** end call */
        CALL_SCREEN_END_CALL
    }

    /** call state */
    private CallScreenState state = CallScreenState.CALL_SCREEN_IDLE;

    /** 전화 번호 */
    private String number;

    /** 연락처이름 */
    private String contact;

    /** Call 시간 */
    private long callTime;

    /** call screen full 모드 */
    private boolean fullScreen;

    /** call screen popup 모드 */
    private boolean popupScreen;

    /**
     * 생성자.
     */
    private CallScreenInfo() {
        // Private, so instances come only from obtain, copy or copyOf.
        this.fullScreen = false;
        this.popupScreen = false;
        reset();
    }

    /**
     * call screen info 를 복사.
     *
     * @param other other
     */
    private void copyFrom(CallScreenInfo other) {
        // Copies every state field but not the pool links, so the copy stays detached from the
        // pool.
        state = other.state;
        number = other.number;
        contact = other.contact;
        callTime = other.callTime;
        fullScreen = other.fullScreen;
        popupScreen = other.popupScreen;
    }

    /**
     * 정보 초기화.
     */
    private void reset() {
        this.state = CallScreenState.CALL_SCREEN_IDLE;
        this.number = null;
        this.contact = null;
        this.callTime = 0;
        this.fullScreen = false;
        this.popupScreen = false;
    }

    /**
     * 복사
     * @return CallScreenInfo
     */
    public CallScreenInfo copy() {
        return copyOf(this);
    }

    /**
     * 지정된 info 를 복사. 내부적으로 pooled 된 객체를 이용해서 객체 생성.
     *
     * @param source CallScreenInfo
     * @return CallScreenInfo
     */
    public static CallScreenInfo copyOf(CallScreenInfo source) {
        // A null argument throws when copyFrom reads its fields.
        CallScreenInfo info = obtain();
        info.copyFrom(source);
        return info;
    }

    /**
     * CallScreenInfo 객체를 가져옴.
     * Pooled 에서 가져오기도 하지만 없을 경우엔 새로 생성만 한다.
     *
     * @return CallScreenInfo
     */
    public static CallScreenInfo obtain() {
        // Pops the head of the singly linked pool while holding the lock.
        synchronized (sPoolLock) {
            if (sPool != null) {
                CallScreenInfo m = sPool;
                sPool = sPool.nextInPool;
                sPoolSize--;
                // Unlinking the node keeps the returned object from pointing back into the pool.
                m.nextInPool = null;
                m.pooled = false;
                // A reused object keeps whatever field values it last had. Callers are expected to
                // set or copy into it before use.
                return m;
            }
            // An empty pool never blocks; a fresh object in the reset state is returned instead.
            return new CallScreenInfo();
        }
    }

    /**
     * CallScreenInfo 의 변수 설정.
     *
     * @param state call state
     * @param number 전화 번호
     * @param contact 연락처 정보
     * @param time 통화시간
     */
    public void set(CallScreenState state, String number, String contact, long time) {
        // fullScreen and popupScreen are left unchanged here.
        this.state = state;
        this.number = number;
        this.contact = contact;
        this.callTime = time;
    }

    /**
     * call time 을 반환한다.
     *
     * @return mCallTime call 시간
     */
    public long getCallTime() {
        return callTime;
    }

    /**
     * call state 가 busy 인지 체크한다.
     *
     * @return boolean busy 인지 아닌지
     */
    public boolean isBusy() {
        return state == CallScreenState.CALL_SCREEN_BUSY;
    }

    /**
     * call state 가 ringing 인지 체크한다.
     *
     * @return boolean ringing 인지 아닌지
     */
    public boolean isRinging() {
        return state == CallScreenState.CALL_SCREEN_RINGING;
    }

    /**
     * call state 가 idle 인지 체크한다.
     *
     * @return boolean idle 인지 아닌지
     */
    public boolean isIdle() {
        return state == CallScreenState.CALL_SCREEN_IDLE;
    }
    /**
     * 콜 스크린 전체화면설정.
     * @param b 설정값
     */
    public void setFullCallScreen(boolean b) {
        fullScreen = b;
    }

    /**
     * 콜 스크린 작은화면설정.
     * @param b 설정값
     */
    public void setPopupCallScreen(boolean b) {
        popupScreen = b;
    }

    /**
     * 콜 스크린 전체화면 상태를 반환한다.
     *
     * @return boolean fullScreen 인지 아닌지
     */
    public boolean isFullCallScreen() {
        return fullScreen;
    }

    /**
     * 콜 스크린 작은화면 상태를 반환한다.
     *
     * @return boolean popupScreen 인지 아닌지
     */
    public boolean isPopupCallScreen() {
        return popupScreen;
    }

    // for pooled
    /** pool lock */
    private static final Object sPoolLock = new Object();
    /** pool 의 첫 객체 */
    private static CallScreenInfo sPool;
    /** pool 크기 */
    private static int sPoolSize;
    /** pool 내 다음 객체 */
    private CallScreenInfo nextInPool;
    private boolean pooled;

    /**
     * Object 의 상태 비교.
     *
     * @param obj object
     * @return boolean 상태 비교 값
     */
    public boolean equals(Object obj)
    {
        // Compares all six state fields. Strings are compared null-safely, so two null numbers
        // count as equal.
        if(obj == null)
        {
            return false;
        }
        else if(getClass() != obj.getClass())
        {
            return false;
        }
        else if(this == obj)
        {
            return true;
        }
        else
        {
            CallScreenInfo other = (CallScreenInfo)obj;
            if(other.state != state)
            {
                return false;
            }
            if(number != null)
            {
                if(!number.equals(other.number))
                {
                    return false;
                }
            } else
            if(other.number != null)
            {
                return false;
            }
            if(contact != null)
            {
                if(!contact.equals(other.contact))
                {
                    return false;
                }
            } else
            if(other.contact != null)
            {
                return false;
            }
            if(other.callTime != callTime)
            {
                return false;
            }
            if(other.fullScreen != fullScreen)
            {
                return false;
            }
            if(other.popupScreen != popupScreen)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * equals 와 일치하는 해시 값.
     *
     * @return int 해시 값
     */
    public int hashCode()
    {
        int result = state != null ? state.ordinal() : -1;
        result = 31 * result + (number != null ? number.hashCode() : 0);
        result = 31 * result + (contact != null ? contact.hashCode() : 0);
        result = 31 * result + (int) (callTime ^ (callTime >>> 32));
        result = 31 * result + (fullScreen ? 1 : 0);
        result = 31 * result + (popupScreen ? 1 : 0);
        return result;
    }

    /**
     * 문자열 빌드.
     *
     * @return string
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("CallScreenInfo=[");
        sb.append("CallState=");
        sb.append(state);
        sb.append(", mNumber=");
        sb.append(number);
        // contact is printed only when non-null, and callTime only when greater than zero.
        if(contact != null)
        {
            sb.append(", mContact=");
            sb.append(contact);
        }
        if(callTime > 0L)
        {
            sb.append(", mCallTime=");
            sb.append(callTime);
        }
        sb.append(", isFullCallScreen=");
        sb.append(fullScreen);
        sb.append(", isPopupCallScreen=");
        sb.append(popupScreen);
        sb.append("]");
        return sb.toString();
    }
}
