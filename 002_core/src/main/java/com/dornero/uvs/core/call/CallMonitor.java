/*
 * Tracks the phone's call state and fans it out as CallEvent objects to registered listeners, each
 * on the handler it chose. The telephony callback only forwards the state and number as a message
 * to PhoneStateHandler. While the state stays off-hook, that handler re-posts the message to
 * itself every 1000 ms and grows the elapsed time; any other state zeroes it. Each handled message
 * becomes currentEvent, which is dispatched to every entry and replayed to listeners added later.
 * init must run before getInstance returns non-null, and startListening and stopListening switch
 * the telephony registration on and off.
 */
package com.dornero.uvs.core.call;

import android.content.ContentResolver;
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

import com.dornero.uvs.core.SystemControl;
import com.dornero.uvs.core.input.InputHandler;
import com.dornero.uvs.core.logging.Logger;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Call Monitor.
 *
 */
public class CallMonitor {

    /**
     * Registered entries, at most one per listener object because addListener drops a matching
     * entry first; every read and write happens under lock.
     */
    private List<ListenerEntry> listeners = new LinkedList<>();
    private final Object lock = new Object();

    private Context context;
    /**
     * Set once by init; a second init call keeps the first instance and ignores its context.
     */
    private static CallMonitor instance;
    private TelephonyManager telephonyManager;
    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * calls init, and that thread must have one.
     */
    private PhoneStateHandler handler;
    /**
     * Last event the handler produced, or null before the first call-state message; addListener
     * replays it to new listeners.
     */
    private CallEvent currentEvent;


    /**
     * Initialize Call Monitor.
     *
     * @param context
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new CallMonitor(context);
        }
    }


    /**
     * Returns CallMonitor instance.
     */
    public static CallMonitor getInstance() {
        return instance;
    }


    /**
     * Lookup Contact Name.
     *
     * @param context
     * @param number
     */
    public static String lookupContactName(Context context, String number) {
        // Null or empty input returns null without querying the contacts provider.
        if (number == null || number.equals("")) {
            return null;
        }

        String contactName = null;
        // PhoneLookup's filter URI matches the encoded number against stored phone numbers; only
        // the display name column is requested, so column 0 below is that name.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] projections = new String[] { ContactsContract.Data.DISPLAY_NAME };

        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(uri, projections, null, null, null);

        // A null cursor or no matching row both yield null; with several matches only the first
        // row's name is used, and a non-null cursor is closed whether or not it had a row.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(0);
            }
            cursor.close();
        }

        return contactName;
    }


    /**
     * Send Headset Hook Key event.
     *
     * @param inputHandler
     */
    public static void sendHeadsetHookKey(InputHandler inputHandler) {
        // A null handler makes this a no-op; otherwise the key goes down and then up, in that
        // order, forming one press.
        if (inputHandler != null) {
            // 79: KEYCODE_HEADSETHOOK
            inputHandler.onKeyData((short) 79, true, 0, 0, 0, true);
            inputHandler.onKeyData((short) 79, false, 0, 0, 0, true);
        }
    }


    /**
     * Request End Call.
     *
     * @param context
     * @param inputHandler
     */
    public static void endCallIfIdle(Context context, InputHandler inputHandler) {
        // Acts only when SystemControl reports telephony as unavailable; otherwise nothing
        // happens.
        if (!SystemControl.getInstance().isTelephonyAvailable()) {
            // TelecomManager.endCall exists from API 28, so older releases only log a message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                TelecomManager telecomManager = (TelecomManager)context.getSystemService(Context.TELECOM_SERVICE);
                telecomManager.endCall();
            }
            else {
                Logger.fine("call-context", "requestEndCall : does not working");
            }
        }
    }


    /**
     * Start Listening.
     */
    public void startListening() {
        // Registers for call-state changes only; each change arrives through phoneStateListener
        // and becomes one message for the handler.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }


    /**
     * Stop Listening.
     */
    public void stopListening() {
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        // The pending off-hook tick is cancelled too; startListening() receives the current state again.
        handler.removeMessages(TelephonyManager.CALL_STATE_OFFHOOK);
    }


    /**
     * Call State Listener.
     */
    public interface CallEventListener {
        void onCallEvent(CallEvent callEvent);
    }


    /**
     * Call Event.
     */
    public class CallEvent {
        /**
         * A TelephonyManager CALL_STATE_* value taken from the handled message.
         */
        public int what;
        /**
         * The number passed with the state change, as the platform gave it; tick messages repeat
         * the same value.
         */
        public String text;
        /**
         * Milliseconds counted while off-hook, in steps of 1000; zero for any other state.
         */
        public long duration;

        public CallEvent(int what, String text, long duration) {
            this.what = what;
            this.text = text;
            this.duration = duration;
        }
    }


    /**
     * Phone State Handler.
     */
    private class PhoneStateHandler extends Handler {
        /**
         * Off-hook time in milliseconds; only this handler's thread changes it.
         */
        long elapsed = 0;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            String text = (String)msg.obj;
            switch (msg.what) {
                // The first off-hook message already counts 1000, so events report 1000, 2000,
                // 3000 and so on, about one second apart, until another state arrives.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    sendMessageDelayed(obtainMessage(TelephonyManager.CALL_STATE_OFFHOOK, text), 1000);
                    elapsed += 1000;
                    break;
                // Idle or ringing ends the count and cancels the pending tick, so a later off-hook
                // starts again from 1000.
                default:
                    elapsed = 0;
                    removeMessages(TelephonyManager.CALL_STATE_OFFHOOK);
                    break;
            }

            // Every message, each tick included, creates a new event and posts it to all
            // listeners.
            currentEvent = new CallEvent(msg.what, text, elapsed);
            dispatchCallEvent(null, currentEvent);
        }
    };


    /**
     * Listener Entry.
     */
    private static class ListenerEntry {
        private CallEventListener listener;
        private Handler handler;

        public ListenerEntry(CallEventListener listener, Handler handler) {
            this.listener = listener;

            // Without a handler, callbacks are posted to the main thread.
            if (handler == null) {
                this.handler = new Handler(Looper.getMainLooper());
            }
            else {
                this.handler = handler;
            }
        }

        /**
         * Reference identity, not equals, decides whether two registrations are the same listener.
         */
        public boolean matches(CallEventListener listener) {
            return this.listener == listener;
        }

        public void notifyEvent(final CallEvent callEvent) {
            // Posting means the listener runs later on the entry's handler thread, outside lock
            // and not on the dispatching thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCallEvent(callEvent);
                }
            });
        }
    }


    /**
     * Constructor.
     *
     * @param context
     */
    private CallMonitor(Context context) {
        this.context = context;
        telephonyManager = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);

        if (handler == null) {
            handler = new PhoneStateHandler();
        }
    }


    /**
     * Phone State Listener.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Only relays the state and number; all counting and dispatch happen on the handler's
            // thread.
            handler.sendMessage(handler.obtainMessage(state, incomingNumber));
        }
    };


    /**
     * Add call event listener.
     *
     * @param listener
     * @param handler
     */
    public void addListener(CallEventListener listener, Handler handler) {
        // Adding a listener that is already registered replaces its entry with one for the given
        // handler.
        ListenerEntry entry = new ListenerEntry((CallEventListener)listener, handler);

        // Search and insert run under lock, so a concurrent dispatch sees either the old entry or
        // the new one, never both.
        synchronized(lock) {
            ListIterator<ListenerEntry> it = listeners.listIterator();

            while (it.hasNext()) {
                ListenerEntry existingEntry = it.next();
                if (existingEntry.matches((CallEventListener)listener) == true) {
                    it.remove();
                    break;
                }
            }

            // New entries go to the end, so a re-added listener moves to the back of the
            // notification order.
            listeners.add(entry);

            // A listener added after the first state change receives the latest event straight
            // away, posted to its own handler.
            if (currentEvent != null) {
                entry.notifyEvent(currentEvent);
            }
        }
    }


    /**
     * Remove call event listener.
     *
     * @param listener
     */
    public void removeListener(CallEventListener listener) {
        // Removes at most one entry, matched by reference; an unregistered listener leaves the
        // list unchanged.
        synchronized(lock) {
            ListIterator<ListenerEntry> it = listeners.listIterator();
            boolean found = false;

            while (it.hasNext()) {
                if (it.next().matches(listener)) {
                    found = true;
                    it.remove();
                    break;
                }
            }
        }
    }


    /**
     * Call event notification.
     *
     * @param listener
     * @param callEvent
     */
    public void dispatchCallEvent(CallEventListener listener, CallEvent callEvent) {
        synchronized(lock) {
            // A null listener posts the event to every entry. Otherwise only the given listener is
            // called, directly on the caller's thread while lock is held, whether or not it is
            // registered.
            if (listener == null) {
                ListIterator<ListenerEntry> it = listeners.listIterator();

                if (listeners.size() > 0) {
                    while (it.hasNext()) {
                        it.next().notifyEvent(callEvent);
                    }
                }
            }
            else {
                listener.onCallEvent(callEvent);
            }
        }
    }
}
