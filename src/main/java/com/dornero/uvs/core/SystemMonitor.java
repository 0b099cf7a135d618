/*
 * Collects screen, rotation, call, SMS/MMS, shutdown and accessibility-setting events and reports
 * each to one SystemMonitorListener. The constructor reports the initial rotation and keyguard
 * state. start brings up a rotation poller, a broadcast receiver, a telephony listener on its own
 * thread and, when CommonLimits allows, a settings observer. stop tears them down in reverse order
 * and drops the listener. The poller and observer use Handlers bound to the looper of the thread
 * that calls start or builds the monitor, so those threads need a Looper.
 */
package com.dornero.uvs.core;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dornero.uvs.core.accessibility.TopActivityAccessibility;
import com.dornero.uvs.core.common.CommonLimits;
import com.dornero.uvs.core.utils.Latch;

public class SystemMonitor {

    public interface SystemMonitorListener {
        void onScreenState(int status);
        void onRotationChanged(int rotation, int orientation);
        void onMessageEvent(String phoneNumber, String text, String id);
        void onCallEvent(int callState, String incomingNumber, String id);
        void onAccessibilityChanged(boolean enabled);
        void onInitialState(int rotation, int orientation, int keyguardLocked);
        void onShutdown();
    }

    //var
    private volatile SystemMonitorListener listener;
    Context context;
    private KeyguardManager keyguardManager = null;
    private RotationHandler rotationHandler;
    private UVSBroadcastReceiver broadcastReceiver;
    private Display display;
    /**
     * Relays call-state callbacks through a Handler on its own HandlerThread; an idle state that
     * follows a known state is held for 2000 ms and is sent at once if another state arrives
     * first.
     */
    private static class CallStateChecker extends HandlerThread implements Handler.Callback {
        public interface CallStateListener {
            void onCallState(int state, String phoneNumber);
        }

        private Handler handler;
        private TelephonyManager telephonyManager;
        private Context context;
        /**
         * -1 until the first callback, so an idle state before any other has been seen is sent
         * without delay.
         */
        private int lastCallState = -1;
        private CallStateListener listener;
        private Latch readyLatch = new Latch();
        private PhoneStateListener phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                dispatchCallState(state, incomingNumber);
            }
        };

        public CallStateChecker(Context context, CallStateListener listener) {
            super("CallStateChecker");
            this.context = context;
            this.listener = listener;
            this.telephonyManager = (TelephonyManager) this.context.
                    getSystemService(Context.TELEPHONY_SERVICE);
        }

        /**
         * start creates the looper thread, and the wait lasts until onLooperPrepared has built
         * handler, so handler exists before telephony can call back.
         */
        public void startChecking() {
            start();
            readyLatch.await();
            this.telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        public void stopChecking() {
            this.telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            // Drops every pending message, including a held idle state, then puts the quit message
            // ahead of anything still arriving.
            handler.removeCallbacksAndMessages(null);
            handler.sendMessageAtFrontOfQueue(handler.obtainMessage(100));
        }

        public void dispatchCallState(int state, String incomingNumber) {
            Message msg = handler.obtainMessage(state, incomingNumber);
            // Example: offhook then idle at t queues idle for t+2000 ms; ringing at t+1000 removes
            // it, sends an empty idle message now and then ringing, keeping the order. That
            // flushed idle carries no number.
            if (state == TelephonyManager.CALL_STATE_IDLE && lastCallState >= 0) {
                handler.sendMessageDelayed(msg, 2000);
            } else {
                if (handler.hasMessages(TelephonyManager.CALL_STATE_IDLE)) {
                    handler.removeMessages(TelephonyManager.CALL_STATE_IDLE);
                    handler.sendEmptyMessage(TelephonyManager.CALL_STATE_IDLE);
                }
                handler.sendMessage(msg);
            }
            lastCallState = state;
            handler.obtainMessage(state, incomingNumber);
        }

        @Override
        protected void onLooperPrepared() {
            handler = new Handler(this);
            readyLatch.countDown();
        }

        private void notifyListener(int state, String incomingNumber) {
            listener.onCallState(state, incomingNumber);
        }

        @Override
        public boolean handleMessage(Message msg) {
            // 100 lies outside the call-state values 0 to 2, so it can serve as the quit signal.
            if (msg.what == 100) {
                quit();
                return true;
            }
            String incomingNumber = (String) msg.obj;
            notifyListener(msg.what, incomingNumber);
            return false;
        }
    }

    private CallStateChecker callStateChecker;
    private CallStateChecker.CallStateListener callStateListener = new CallStateChecker.CallStateListener() {
        @Override
        public void onCallState(int state, String phoneNumber) {
            // Copies the volatile field once, so a stop on another thread that clears it between
            // the check and the call cannot cause a null dereference.
            SystemMonitorListener currentListener = listener;
            if (currentListener != null) {
                currentListener.onCallEvent(state, "0000", "call");
            }
        }
    };

    private ContentResolver contentResolver;
    /**
     * new Handler() binds to the looper of the thread constructing SystemMonitor, so onChange runs
     * there.
     */
    private ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            boolean enabled = TopActivityAccessibility.isServiceEnabled(context.getApplicationContext());
            listener.onAccessibilityChanged(enabled);
        }
    };

    public SystemMonitor(Context context, SystemMonitorListener listener) {
        this.context = context;
        this.listener = listener;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.display = windowManager.getDefaultDisplay();
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        contentResolver = context.getApplicationContext().getContentResolver();
        // Display rotation constants 0 to 3 become degrees 0, 90, 180 or 270.
        int rotation = display.getRotation() * 90;
        int keyguardLocked = keyguardManager.inKeyguardRestrictedInputMode() ? 1 : 0;
        // Delivered synchronously from the constructor, before start, so the listener must
        // already accept events.
        listener.onInitialState(rotation, toOrientation(rotation), keyguardLocked);
        // Created here but not started; its thread only starts in start.
        this.callStateChecker = new CallStateChecker(context, callStateListener);
    }

    //func
    public void start() {
        startRotationMonitor();
        startReceivers();
        // Blocks until the call-state thread is ready.
        this.callStateChecker.startChecking();
        if(CommonLimits.monitorAccessibility){
            contentResolver.registerContentObserver(Settings.Secure.getUriFor(
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES), false, contentObserver);
        }
    }

    public void stop() {
        if(CommonLimits.monitorAccessibility){
            contentResolver.unregisterContentObserver(contentObserver);
        }
        this.callStateChecker.stopChecking();
        stopReceivers();
        stopRotationMonitor();
        listener = null;
    }

    private void startRotationMonitor() {
        // Stopping first means a second start leaves only one poller running.
        stopRotationMonitor();
        this.rotationHandler = new RotationHandler();
        this.rotationHandler.startPolling();
    }

    private void stopRotationMonitor() {
        if (this.rotationHandler != null){
            this.rotationHandler.stopPolling();
            this.rotationHandler = null;
        }
    }

    private void startReceivers() {
        // For the same reason, a repeated start does not register the receiver twice.
        stopReceivers();
        broadcastReceiver = new UVSBroadcastReceiver();
        broadcastReceiver.registerFilters();
    }

    private void stopReceivers() {
        if (broadcastReceiver != null) {
            broadcastReceiver.unregisterFilters();
            broadcastReceiver = null;
        }
    }

    /**
     * Polls the display rotation every 200 ms with message 0 and reports a change through message
     * 1 after a further 200 ms; it is created in start, so it runs on the looper of the thread
     * calling start.
     */
    public class RotationHandler extends Handler {
        /**
         * -1 makes the first poll always schedule a report of the current rotation, on top of the
         * one the constructor sent.
         */
        private int lastRotation = -1;

        public void startPolling() {
            sendMessage(obtainMessage(0));
        }

        public void stopPolling() {
            removeCallbacksAndMessages(null);
        }

        private void scheduleRotationChange(int rotation) {
            // A new change replaces any report still waiting, so only the latest rotation in a
            // quick burst is reported.
            removeMessages(1);
            sendMessageDelayed(obtainMessage(1, rotation), 200);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    int rotation = display.getRotation() * 90;
                    if (this.lastRotation != rotation) {
                        scheduleRotationChange(rotation);
                    }
                    this.lastRotation = rotation;
                    sendMessageDelayed(obtainMessage(0), 200);
                    break;
                case 1:
                    listener.onRotationChanged((Integer) message.obj, toOrientation((Integer) message.obj));
                    break;
                default:
                    break;
            }
        }
    }

    private int toOrientation(int rotation) {
        // 0 and 180 map to 1; 90, 270 and any other value map to 2.
        return (rotation == 0 || rotation == 180) ? 1 : 2;
    }

    //SMS, MMS, LOCK SCREEN, UNLOCK SCREEN, SHUTDOWN
    public class UVSBroadcastReceiver extends BroadcastReceiver {

        /**
         * False only for models whose name contains one specific string, and those models do not
         * get the extra call-state action below.
         */
        boolean supportsVtCallState() {
            return !Build.MODEL.contains("LG-F200L");
        }

        private void registerFilters() {

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_USER_PRESENT);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SHUTDOWN);

            //SMS
            intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");

            if (supportsVtCallState()) {
                intentFilter.addAction("android.lgt.intent.uvsaction.VT_CALL_STATE_CHANGED");
            }
            context.registerReceiver(this, intentFilter);

            //MMS
            IntentFilter intentFilterMMS = new IntentFilter();
            intentFilterMMS.addAction("android.provider.Telephony.WAP_PUSH_RECEIVED");
            try {
                // WAP push broadcasts carry a MIME type, so the filter names one to match them; a
                // malformed type only logs, and the filter is registered without it.
                intentFilterMMS.addDataType("application/vnd.wap.mms-message");
            } catch (IntentFilter.MalformedMimeTypeException ex) {
                ex.printStackTrace();
            }
            context.registerReceiver(this, intentFilterMMS);

        }

        public void unregisterFilters() {
            // One unregister removes both filters, since both were registered for this same
            // receiver.
            context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen codes sent: 1 for screen on with keyguard showing, 0 for screen on unlocked
            // or user present, 2 for screen off.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                if (keyguardManager.inKeyguardRestrictedInputMode()) {
                    listener.onScreenState(1);
                } else {
                    listener.onScreenState(0);
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                listener.onScreenState(2);
            } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                listener.onScreenState(0);
            } else if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                handleSms(intent);
            } else if (intent.getAction().equals("android.provider.Telephony.WAP_PUSH_RECEIVED")) {
                handleMms(intent);
            }
            //SHUTDOWN
            else if(intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
                listener.onShutdown();
            }

        }
    }

    /**
     * The intent's content is not read; the listener gets fixed strings tagged sms.
     */
    private void handleSms(Intent intent) {
        listener.onMessageEvent("0000", "0000", "sms");
    }

    private void handleMms(Intent intent) {
        listener.onMessageEvent("0000", "0000", "mms");
    }

}
