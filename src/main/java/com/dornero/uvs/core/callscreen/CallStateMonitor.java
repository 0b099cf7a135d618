package com.dornero.uvs.core.callscreen;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.dornero.uvs.core.SystemControl;
import com.dornero.uvs.core.display.HidDevice;
import com.dornero.uvs.core.log.CrashLogger;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * 전화 상태 모니터 및 전화 관련 기능 제어.
 */
public class CallStateMonitor {

    /** context */
    private Context context;

    /** 전화 매니저 */
    private TelephonyManager telephony;

    /**
     * 전화 상태 정보
     */
    public class CallContext {

        /** 정화 상태 */
        public int state;
        /** 전화 번호 */
        public String number;
        /** 경과 시간 */
        public long elapsedTime;

        /**
         * 생성자.
         *
         * @param state 전화 상태
         * @param number 전화번호
         * @param elapsedTime 경과 시간
         */
        public CallContext(int state, String number, long elapsedTime) {
            this.state = state;
            this.number = number;
            this.elapsedTime = elapsedTime;
        }
    }

    /**
     * 전화 상태 변경 이벤트 리스너
     */
    public interface CallContextListener {

        /**
         * 전화 상태가 변경되었을때 통지
         *
         * @param context 전화 상태 정보
         */
        public void onStateChanged(CallContext context);
    }

    /**
     * 리스너와 이벤트를 전달할 핸들러.
     */
    private static class ListenerEntry {
        private CallContextListener listener;
        private Handler handler;

        public ListenerEntry(CallContextListener l, Handler h) {
            listener = l;
            // A null handler means events are delivered on the main thread.
            if (h == null) {
                handler = new Handler(Looper.getMainLooper());
            } else {
                handler = h;
            }
        }

        /**
         * Identity comparison: only the same listener object matches, not an equal one.
         */
        public boolean matches(CallContextListener l) {
            return listener == l;
        }

        /**
         * Delivery is posted, so the listener runs later on the handler's thread, never inside the
         * caller's stack or lock.
         */
        public void deliver(final CallContext evt) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStateChanged(evt);
                }
            });
        }
    }

    /** 이벤트 리스너 목록 */
    private List<ListenerEntry> listeners = new LinkedList<ListenerEntry>();

    /** lock 객체 */
    private final Object lock = new Object();

    /** 현재 이벤트 */
    private CallContext currentEvent;

    /** 핸들러 */
    private StateHandler stateHandler;

    /**
     * 생성자.
     *
     * @param context context
     */
    private CallStateMonitor(Context context) {
        this.context = context;
        this.telephony = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        // StateHandler uses the no-argument Handler constructor, so it binds to the looper of the
        // thread that calls init. That thread must have a Looper.
        if (stateHandler == null) {
            stateHandler = new StateHandler();
        }
    }

    /** 전화 상태 모니터 */
    private static CallStateMonitor instance;

    /**
     * 초기화.
     *
     * @param context context
     */
    public static void init(Context context) {
        // Only the first call creates the instance and later contexts are ignored. getInstance
        // returns null until init has run.
        if (instance == null) {
            instance = new CallStateMonitor(context);
        }
    }

    /**
     * 인스턴스를 반환한다.
     *
     * @return CallStateMonitor
     */
    public static CallStateMonitor getInstance() {
        return instance;
    }

    /**
     * 핸들러.
     */
    private class StateHandler extends Handler {

        /** elapsed time */
        long elapsedMs = 0;

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String phoneNumber = (String) msg.obj;

            // While off-hook the message re-posts itself every 1000 ms, so listeners get one event
            // per second. The first OFFHOOK reports 1000, the next tick 2000, and so on.
            if (msg.what == TelephonyManager.CALL_STATE_OFFHOOK) {
                sendMessageDelayed(obtainMessage(TelephonyManager.CALL_STATE_OFFHOOK, phoneNumber), 1000);
                elapsedMs += 1000;
            } else {
                // Any other state resets the counter to zero and cancels the pending tick, which
                // ends the once-per-second events.
                elapsedMs = 0;
                removeMessages(TelephonyManager.CALL_STATE_OFFHOOK);
            }
            currentEvent = new CallContext(msg.what, phoneNumber, elapsedMs);
            dispatchState(null, currentEvent);
        }
    }

    /**
     * Lookup the name of a contact given a phone number.
     * @param context The referencing context.
     * @param number The number to lookup.
     */
    public static String lookupContactName(Context context, String number) {

        // Null or empty numbers skip the contacts query.
        if (number == null || number.equals("")) {
            return null;
        }

        String name = null;

        // The number is encoded because it becomes a URI path segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] projection = {ContactsContract.PhoneLookup.DISPLAY_NAME};

        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if(null != cursor) {
            // Only the first matching contact's name is used. No match or a null cursor returns
            // null.
            if(cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }

        return name;
    }

    PhoneStateListener phoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // The state goes in what and the number in obj, so processing moves onto
            // StateHandler's looper.
            stateHandler.sendMessage(stateHandler.obtainMessage(state, incomingNumber));
        }
    };

    public static void sendHeadsetHook(HidDevice device) {
        if (device != null) {
            // A press followed by a release of the same key code. Nothing is sent when device is
            // null.
            device.onReport((short) KeyEvent.KEYCODE_HEADSETHOOK, true, 0, 0, 0, true);
            device.onReport((short) KeyEvent.KEYCODE_HEADSETHOOK, false, 0, 0, 0, true);
        }
    }

    /**
     * @param context context
     */
    public static void endCall2(Context context, HidDevice device) {
        // This acts only when isTelephonyReady reports false. Below Android P it only logs.
        if (!SystemControl.getInstance().isTelephonyReady()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                TelecomManager manager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                manager.endCall();
            } else {
                CrashLogger.logTrace("call-context", "requestEndCall : does not working");
            }
        }
    }

    /**
     * 전화 상태를 감지해서 전화 상태이벤트 발행
     */
    public void startListening() {
        telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * 전화 상태를 감지 중단
     */
    public void stopListening() {
        telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        // The off-hook tick stops too; startListening is handed the current state again.
        stateHandler.removeMessages(TelephonyManager.CALL_STATE_OFFHOOK);
    }

    /**
     * 전화 상태 변경 이베트를 Listening 한다.
     * A listener already registered is registered again with the given handler.
     *
     * @param listener listener
     * @param handler handler
     */
    public void addListener(CallContextListener listener, Handler handler) {
        ListenerEntry newOne = new ListenerEntry(listener, handler);
        synchronized (lock){
            ListIterator<ListenerEntry> it = listeners.listIterator();
            while(it.hasNext()){
                if (it.next().matches(listener)) {
                    it.remove();
                    break;
                }
            }
            listeners.add(newOne);
            // A newly added listener is immediately sent the last known state, if there is one.
            if(currentEvent != null){
                newOne.deliver(currentEvent);
            }
        }
    }

    /**
     * 전화 상태 변경 이베트 Listening 해제한다.
     *
     * @param listener listener
     */
    public void removeListener(CallContextListener listener) {
        synchronized (lock){
            ListIterator<ListenerEntry> it = listeners.listIterator();
            while (it.hasNext()) {
                ListenerEntry entry = it.next();
                if (entry.matches(listener)) {
                    // At most one entry can match, since addListener never keeps the same listener
                    // twice.
                    it.remove();
                    return;
                }
            }
        }
    }

    /**
     * 전화 상태 변경 이베트 발행한다.
     *
     * @param listener listener
     * @param evt CallContext
     */
    public void dispatchState(CallContextListener listener, CallContext evt) {
        synchronized (lock) {
            if (listener == null) {
                // With no listener given, every registered entry receives the event through its
                // own handler.
                ListIterator<ListenerEntry> it = listeners.listIterator();
                if(listeners.size() > 0){
                    while (it.hasNext()) {
                        it.next().deliver(evt);
                    }
                }
            } else {
                // A specific listener is called directly on the current thread while the lock is
                // held, bypassing any handler.
                listener.onStateChanged(evt);
            }
        }
    }
}
