/*
 * Connects a Bluetooth device, given by address, over its requested profiles on its own looper
 * thread, and reports connected, failed or disconnected through a callback. startManager starts
 * the thread and blocks until the handler exists. requestConnect then hands each request to the
 * handler thread, where applyRequest binds the headset and A2DP proxies once and starts connecting
 * if the adapter is on. Profiles are connected by reflection on the proxies, and a delayed message
 * polls until the profiles report the target device or the retries run out. Adapter and
 * connection-state broadcasts must be passed to onBluetoothIntent so that a late adapter power-on
 * resumes a pending request and a drop of the connected device is reported.
 */
package com.dornero.uvs.core.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.dornero.uvs.core.utils.Latch;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles Bluetooth connections to an address.
 * Manages the listener on the same thread and provides callbacks.
 *
 * 蓝牙连接
 */
public class BluetoothConnectionManager extends HandlerThread implements Handler.Callback {
    private static final String TAG = "MyBtConnectionManager";
    /**
     * Message codes are only ever sent to this thread's own handler and are processed in
     * handleMessage.
     */
    private static final int MSG_QUIT = 0;
    private static final int MSG_REQUEST = 1;
    private static final int MSG_CONNECTION_CHECK = 2;
    private static final int MSG_ACTION_ADAPTER_STATE = 3;

    @SuppressLint("MissingPermission")
    private final Context context;

    /**
     * Delay between connection checks. With MAX_RETRY at 3, the check runs at 4, 8, 12 and 16
     * seconds after connectDevice, so a request that never completes fails after about 16 seconds.
     */
    private static final int POLLING_TIME_MILLIS = 4000;
    /**
     * Count of re-posts after the first check. It travels in the poll message's arg1 and is
     * counted down to zero.
     */
    private static final int MAX_RETRY = 3;

    /**
     * stopManager sets this to null.
     */
    private ConnectionCallback callback;
    /**
     * Set only once the handler is ready, so a second startManager call logs an error instead of
     * starting the thread again.
     */
    private boolean started = false;
    /**
     * Uppercased MAC of the current request. clearState sets it to null when idle, which also
     * tells ProfileListener there is nothing to connect.
     */
    private String address;
    private BluetoothA2dp a2dp = null;
    private BluetoothHeadset headset = null;
    private ProfileListener profileListener = null;
    /**
     * Overwritten by both disconnect helpers and cleared by clearState.
     */
    private List<BluetoothDevice> connectedDevices = null;
    /**
     * Makes getProfileProxy run at most once per instance. Nothing in this class sets it back to
     * false.
     */
    private boolean proxiesRequested = false;
    /**
     * Device of the latest request. clearState leaves it set, so after a successful connect
     * onBluetoothIntent can still match a disconnect broadcast for this device.
     */
    private BluetoothDevice targetDevice;
    /**
     * Released in onLooperPrepared. startManager waits on it, so handler is not null once
     * startManager returns.
     */
    Latch handlerReady = new Latch();
    private Handler handler;
    /**
     * Profiles asked for by the current request. They decide what is connected, what is checked,
     * and which profiles survive notifyConnected.
     */
    private Set<BluetoothInfo.BluetoothProfile2> profiles = new HashSet<>();

    /**
     * Only START lets an adapter power-on begin connecting, and only CONNECTING lets a poll
     * message act.
     */
    private ConnectionState state = ConnectionState.NONE;

    /**
     * Only stores the arguments. The thread and its handler do not exist until startManager runs.
     */
    public BluetoothConnectionManager(Context context, ConnectionCallback callback, String name) {
        super(name);
        this.context = context;
        this.callback = callback;

        this.profileListener = new ProfileListener();
    }

    /**
     * Runs on the new thread before its loop starts, so the handler is bound to this thread's
     * looper.
     */
    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        handler = new Handler(getLooper(), this);

        // Handler 已就绪，通知 startManager() 继续
        handlerReady.countDown();
    }

    /**
     * Removes every pending message, including queued polls, so a finished request cannot report a
     * second time. state and targetDevice are left as they are.
     */
    private void clearState() {
        handler.removeCallbacksAndMessages(null);
        address = null;
        profiles.clear();
        connectedDevices = null;
    }

    @SuppressLint("MissingPermission")
    @Override
    public boolean handleMessage(@NonNull Message msg) {
        // Runs on the manager thread, so requests, polls and adapter changes are processed one at
        // a time.
        switch (msg.what) {
            // 退出 HandlerThread
            case MSG_QUIT:
                quit();
                break;
            case MSG_REQUEST:
                //接收消息，完成蓝牙 Profile 的连接
                applyRequest((BluetoothInfo) msg.obj);
                break;
            case MSG_CONNECTION_CHECK:
                // A poll that arrives after the state has moved on, to connected, failed or a new
                // START, is dropped without re-posting.
                if (state == ConnectionState.CONNECTING) {
                    if (areProfilesConnected())
                        notifyConnected();
                    else {
                        // Example: the first poll carries 3, and each miss re-posts with 2, then
                        // 1, then 0. A miss at 0 ends in notifyFailed, so there are four checks in
                        // total.
                        if (msg.arg1 > 0) {
                            Message m = Message.obtain();
                            m.what = MSG_CONNECTION_CHECK;
                            m.arg1 = msg.arg1 - 1;
                            handler.sendMessageDelayed(m, POLLING_TIME_MILLIS);
                        } else {
                            notifyFailed();
                        }
                    }
                }
                break;
            case MSG_ACTION_ADAPTER_STATE:
                // This local shadows the field, so the connection state is read through this.state
                // below.
                int state = msg.arg1;
                // Resumes a request that arrived while the adapter was off. Once the state is
                // CONNECTING or finished, later power-on events do nothing.
                if (state == BluetoothAdapter.STATE_ON && this.state == ConnectionState.START)
                    connectDevice();
                break;
            // Returning false lets Handler fall back to its own handleMessage.
            default:
                Log.e(TAG, "unknown value!");
                return false;
        }

        return true;
    }

    /**
     * 请求蓝牙连接分发，根据传过来的蓝牙 Profile 列表进行动态连接响应
     *
     * @param info 当前需要连接的蓝牙地址和 Profile 列表
     */
    private void applyRequest(BluetoothInfo info) {
        // A new request overwrites the previous request's profiles and address instead of queueing
        // behind it.
        profiles.clear();
        profiles.addAll(info.getConnectedProfiles());
        // Uppercased because BluetoothAdapter.checkBluetoothAddress, called in connectDevice,
        // accepts only uppercase hex letters.
        address = info.getMac().toUpperCase();

        // Proxies arrive asynchronously. A profile whose proxy is not yet bound is connected later
        // from ProfileListener.
        requestProfileProxies();

        state = ConnectionState.START;

        // With the adapter off, the request stays in START until an ACTION_STATE_CHANGED carrying
        // STATE_ON is passed to onBluetoothIntent.
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            connectDevice();
        }
    }

    /**
     * Must run before requestConnect, onBluetoothIntent or stopManager, since all of them use the
     * handler created here.
     */
    public void startManager() {
        if (started)
            Log.e(TAG, "already started!");
        else {
            //调用 Thread 的 start() 方法，HandlerThread 启动后会回调 onLooperPrepared()
            start();
            //等待 onLooperPrepared() 中 Handler 创建完成
            handlerReady.await();
            started = true;
        }
    }

    /**
     * 停止管理器，退出线程并关闭 Profile 代理.
     */
    public void stopManager() {
        if (!started)
            Log.e(TAG, "not started !");

        started = false;
        // Queued requests and polls are discarded, so MSG_QUIT is the next message the thread
        // takes; quit then runs on the manager thread.
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessage(MSG_QUIT);

        // Proxies are closed here on the caller's thread rather than on the manager thread.
        closeHeadsetProxy();
        closeA2dpProxy();

        callback = null;
        a2dp = null;
        headset = null;
    }

    /**
     * Unrequested profiles are disconnected before clearState empties the profile set that decides
     * which profiles to keep.
     */
    private void notifyConnected() {
        state = ConnectionState.CONNECTED;
        disconnectUnrequestedProfiles();
        callback.onConnected(address);
        clearState();
    }

    /**
     * buds connect failed.
     */
    private void notifyFailed() {
        // Besides an exhausted poll, connectDevice also reaches this on a missing permission, an
        // invalid address or a null device.
        state = ConnectionState.ONFAILED;
        callback.onFailed(address);
        clearState();
    }

    /**
     * Reached only through the task posted from onBluetoothIntent. Setting NONE makes later
     * disconnect broadcasts be ignored.
     */
    private void onDisconnected() {
        this.state = ConnectionState.NONE;
        callback.onDisconnected();
        clearState();
    }

    /**
     * 处理系统状态广播消息，过滤动作希望过滤到的包括【蓝牙适配器状态】/【蓝牙开始连接】/【蓝牙连接】/【蓝牙断开连接】
     *
     * @param intent 必须包含一个与之匹配的 Action
     */
    public void onBluetoothIntent(Intent intent) {
        //获取广播动作
        String action = intent.getAction();
        //初始化消息对象
        Message msg = Message.obtain();
        // Only adapter power changes and profile connection-state changes act here. The ACL cases
        // are matched and left without effect, and the obtained message is used only for the
        // adapter case.
        switch (action) {
            //蓝牙请求断开
            case BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED:
                break;
            //蓝牙连接
            case BluetoothDevice.ACTION_ACL_CONNECTED:
                break;
            //蓝牙断开连接，断开由 ACTION_CONNECTION_STATE_CHANGED 处理
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                break;
            //蓝牙适配器状态变化
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                // -1 when the extra is absent. It matches no adapter state and is ignored in
                // handleMessage.
                final int adapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                msg.what = MSG_ACTION_ADAPTER_STATE;
                msg.arg1 = adapterState;
                this.handler.sendMessage(msg);
                break;

            // The intent must carry the connection state and device extras from the adapter's
            // connection-state broadcast.
            case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED: {
                //获取当前连接状态
                final int connectionState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
                //蓝牙设备信息的句柄
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                //Blue 状态为断开 0
                if (state == ConnectionState.CONNECTED && connectionState == BluetoothAdapter.STATE_DISCONNECTED) {
                    Log.d(TAG, "broadcast event on state disconnected");
                    // This runs on the caller's thread, so the posted task checks state again on
                    // the manager thread before reporting the disconnect.
                    if (device != null && device.equals(targetDevice)) {
                        Log.d(TAG, "on disconnected in broadcast");
                        handler.post(() -> {
                            if (state == ConnectionState.CONNECTED)
                                onDisconnected();
                        });
                    }
                }
                //Blue 状态为已连接 2
                if (state == ConnectionState.CONNECTING && connectionState == BluetoothAdapter.STATE_CONNECTED) {
                    // Only logged. Success is decided by the polling check, not by this broadcast.
                    Log.d(TAG, "broadcast event on state connected");
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 请求连接，RequestConnect 方法中将入参封装为一条消息，而后发送给 Handler.
     *
     * @param info      需要连接的蓝牙地址和 Profile 列表
     * @param channelId 未使用
     */
    public void requestConnect(BluetoothInfo info, int channelId) {
        // The request runs on the manager thread after this returns, and channelId plays no part
        // in it.
        Message message = Message.obtain();
        message.what = MSG_REQUEST;
        message.obj = info;
        handler.sendMessage(message);
    }

    /**
     * 检查所有请求的 Profile 是否都已连接到目标设备
     *
     * @return 全部已连接时返回 true
     */
    @SuppressLint("MissingPermission")
    private boolean areProfilesConnected() {
        //权限不足
        if (!checkConnectPermission())
            return false;

        //构建默认的通信适配器
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // Every requested profile must pass, and an empty set passes. connectDevice, however,
        // reports an empty set as connected without polling.
        for (BluetoothInfo.BluetoothProfile2 p : profiles) {
            // The adapter-level state only says that some device uses the profile. Headset and
            // A2DP therefore also check that the proxy lists targetDevice, while any other profile
            // code passes on this adapter check alone.
            int profileState = adapter.getProfileConnectionState(p.code);
            Log.d(TAG, "checked profile: " + p.name() + " connected: " + (profileState == BluetoothProfile.STATE_CONNECTED));

            // STATE_DISCONNECTING is not acceptable here
            if (profileState != BluetoothAdapter.STATE_CONNECTED) {
                return false;
            } else {
                boolean deviceFound = false;
                if (p.code == BluetoothProfile.HEADSET) {
                    // A proxy that is unbound or was disconnected counts as not connected.
                    List<BluetoothDevice> devs = headset != null ? headset.getConnectedDevices() : null;
                    if (devs == null)
                        return false;
                    for (BluetoothDevice dev : devs) {
                        if (dev.equals(targetDevice))
                            deviceFound = true;
                    }

                    if (!deviceFound)
                        return false;
                } else if (p.code == BluetoothProfile.A2DP) {
                    List<BluetoothDevice> devs = a2dp != null ? a2dp.getConnectedDevices() : null;
                    if (devs == null)
                        return false;
                    for (BluetoothDevice dev : devs) {
                        if (dev.equals(targetDevice))
                            deviceFound = true;
                    }

                    if (!deviceFound)
                        return false;
                }
            }
        }

        return true;
    }

    /**
     * 断开未请求的 A2DP/Headset Profile
     */
    @SuppressLint("MissingPermission")
    private void disconnectUnrequestedProfiles() {
        // Without the permission nothing is disconnected, but notifyConnected still goes on to
        // report success.
        if (!checkConnectPermission()) return;

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // Both states are read before anything is disconnected, so each decision uses the state
        // from before this call.
        int a2dpState = adapter.getProfileConnectionState(BluetoothProfile.A2DP);
        int hsState = adapter.getProfileConnectionState(BluetoothProfile.HEADSET);
        // 结果未使用
        adapter.getProfileConnectionState(BluetoothProfile.HEALTH);

        // This disconnects every A2DP device that is connected, connecting or disconnecting, not
        // only devices other than the target.
        if (a2dpState == BluetoothProfile.STATE_CONNECTED && !profiles.contains(BluetoothInfo.BluetoothProfile2.A2DP))
            disconnectA2dpDevices();

        if (hsState == BluetoothProfile.STATE_CONNECTED && !profiles.contains(BluetoothInfo.BluetoothProfile2.HEADSET))
            disconnectHeadsetDevices();
    }

    /**
     * Package-private and runs on whatever thread calls it. The boolean results are discarded.
     */
    void disconnectAllProfiles() {
        disconnectA2dpDevices();
        disconnectHeadsetDevices();
    }

    @SuppressLint("MissingPermission")
    private void connectDevice() {
        // Without the permission nothing can be connected, so the request fails at once.
        if (!checkConnectPermission()) {
            notifyFailed();
            return;
        }

        // Set before the checks below, so a failure path here passes through CONNECTING on its way
        // to ONFAILED.
        state = ConnectionState.CONNECTING;

        // An empty profile set needs no link and is reported as connected at once.
        if (profiles.size() > 0) {
            if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                Log.e(TAG, "is not valid address !!");
                notifyFailed();
                return;
            }
            BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            if (dev == null) {
                Log.e(TAG, "onfailed can't found device !!");
                notifyFailed();
                return;
            }

            // Remembered for the device-list checks in areProfilesConnected and for disconnect
            // matching in onBluetoothIntent.
            targetDevice = dev;

            // Bonding is only started here, not awaited. The polling window covers the time it
            // takes, and createBond is called only from API 19 (KITKAT) on.
            if (dev.getBondState() != BluetoothDevice.BOND_BONDED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    dev.createBond();
            }

            // Profiles whose proxy is still null are skipped here and connected by ProfileListener
            // once that proxy binds.
            for (BluetoothInfo.BluetoothProfile2 p : profiles) {
                switch (p) {
                    case HEADSET:
                        if (headset != null) {
                            connectHeadset(dev);
                        }
                        break;
                    case A2DP:
                        if (a2dp != null) {
                            connectA2dp(dev);
                        }
                        break;
                }
            }

            // Starts the countdown with MAX_RETRY, and the first check runs one polling interval
            // after the connect calls.
            Message m = Message.obtain();
            m.what = MSG_CONNECTION_CHECK;
            m.arg1 = MAX_RETRY;

            handler.sendMessageDelayed(m, POLLING_TIME_MILLIS);
        } else {
            notifyConnected();
        }
    }

    @SuppressLint("MissingPermission")
    private void requestProfileProxies() {
        if (proxiesRequested)
            return;

        // Any exception is only printed, and the flag is still set afterward, so binding is not
        // retried.
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            adapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);
            adapter.getProfileProxy(context, profileListener, BluetoothProfile.A2DP);
        } catch (Exception e) {
            e.printStackTrace();
        }

        proxiesRequested = true;
    }

    @SuppressLint("MissingPermission")
    private void closeA2dpProxy() {
        if (a2dp != null)
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.A2DP, a2dp);
    }

    @SuppressLint("MissingPermission")
    private void closeHeadsetProxy() {
        if (headset != null)
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, headset);
    }

    /**
     * The permission and null checks repeat those of the callers because ProfileListener reaches
     * this path too.
     */
    private void connectA2dp(BluetoothDevice device) {
        if (!checkConnectPermission())
            return;

        if (a2dp == null)
            return;
        invokeA2dpConnect(a2dp, device);
    }

    private void connectHeadset(BluetoothDevice device) {
        if (!checkConnectPermission())
            return;

        if (headset == null)
            return;

        invokeHeadsetConnect(headset, device);
    }

    /**
     * Returns true when at least one device got a disconnect call. The callers shown ignore the
     * result.
     */
    private boolean disconnectA2dpDevices() {
        if (!checkConnectPermission())
            return false;

        boolean result = false;

        if (a2dp == null)
            return false;

        // Connecting and disconnecting devices are included, so a link still being set up is also
        // told to disconnect.
        connectedDevices = a2dp.getDevicesMatchingConnectionStates(new int[]{BluetoothProfile.STATE_CONNECTED,
                BluetoothProfile.STATE_CONNECTING,
                BluetoothProfile.STATE_DISCONNECTING});

        if (connectedDevices != null) {
            for (BluetoothDevice d : connectedDevices) {
                invokeA2dpDisconnect(a2dp, d);
                result = true;
            }
        }

        return result;
    }

    private boolean disconnectHeadsetDevices() {
        if (!checkConnectPermission())
            return false;

        boolean result = false;
        if (headset == null)
            return false;

        connectedDevices = headset.getDevicesMatchingConnectionStates(new int[]{BluetoothProfile.STATE_CONNECTED,
                BluetoothProfile.STATE_CONNECTING,
                BluetoothProfile.STATE_DISCONNECTING});

        if (connectedDevices != null) {
            for (BluetoothDevice d : connectedDevices) {
                invokeHeadsetDisconnect(headset, d);
                result = true;
            }
        }

        return result;
    }

    @SuppressLint("MissingPermission")
    private void invokeA2dpDisconnect(BluetoothA2dp a2dp, BluetoothDevice btdev) {
        // The reflective A2DP connect and disconnect run only up to Android 11 (R). On newer
        // releases these calls do nothing.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            try {
                Method m = BluetoothA2dp.class.getMethod("disconnect", BluetoothDevice.class);
                m.setAccessible(true);
                m.invoke(a2dp, btdev);
            } catch (Exception e) {
                Log.i(TAG, "callBluetoothA2dpDisconnect exception");
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void invokeA2dpConnect(BluetoothA2dp a2dp, BluetoothDevice btdev) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            try {
                Method m = BluetoothA2dp.class.getMethod("connect", BluetoothDevice.class);
                m.setAccessible(true);
                m.invoke(a2dp, btdev);
            } catch (Exception e) {
                Log.i(TAG, "callBluetoothA2dpConnect exception");
            }
        }
    }

    /**
     * Headset calls are not gated by SDK version. Any reflection failure is logged at info level
     * and swallowed, so callers never see it.
     */
    private void invokeHeadsetDisconnect(BluetoothHeadset blueheadset, BluetoothDevice btdev) {
        try {
            Method m = BluetoothHeadset.class.getMethod("disconnect", BluetoothDevice.class);
            m.setAccessible(true);
            m.invoke(blueheadset, btdev);
        } catch (Exception e) {
            Log.i(TAG, "callBluetoothHeadSetDisconnect exception");
        }
    }

    private void invokeHeadsetConnect(BluetoothHeadset blueheadset, BluetoothDevice btdev) {
        try {
            Method m = BluetoothHeadset.class.getMethod("connect", BluetoothDevice.class);
            m.setAccessible(true);
            m.invoke(blueheadset, btdev);
        } catch (Exception e) {
            Log.i(TAG, "callBluetoothA2dpConnect exception");
        }
    }

    /**
     * Below Android 12 (S) no runtime check is made and the result is always true.
     */
    @SuppressLint("MissingPermission")
    private boolean checkConnectPermission() {
        // requires permission BLUETOOTH_CONNECT since Android 31(S)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_DENIED) {
                Log.e(TAG, "checkSelfPermission BLUETOOTH_CONNECT error");
                return false;
            }
        }

        return true;
    }

    /**
     * 实现 BluetoothProfile.ServiceListener 接口 - 蓝牙 Profile 代理获取的接口
     */
    private final class ProfileListener implements BluetoothProfile.ServiceListener {

        /**
         * Profile 代理连接成功的回调
         *
         * @param profile   Identifier of the profile.
         * @param proxy     The profile proxy object.
         */
        @SuppressLint("MissingPermission")
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {

            // The proxy is stored at once. The connect work is posted to the manager thread so it
            // runs in order with request handling and polling.
            if (profile == BluetoothProfile.A2DP)
                a2dp = (BluetoothA2dp) proxy;
            else if (profile == BluetoothProfile.HEADSET)
                headset = (BluetoothHeadset) proxy;

            handler.post(() -> {
                BluetoothDevice dev = null;
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // With no active request, such as after clearState sets address to null, nothing
                // is connected.
                if (address != null)
                    dev = adapter.getRemoteDevice(address);

                // Each proxy binding retries every requested profile. A profile whose proxy is
                // still null is skipped by the null checks in connectHeadset and connectA2dp.
                if (dev != null)
                    for (BluetoothInfo.BluetoothProfile2 p : profiles) {
                        // Requested profiles are connected once their proxies are available.
                        switch (p) {
                            case HEADSET:
                                connectHeadset(dev);
                                break;
                            case A2DP:
                                connectA2dp(dev);
                                break;
                        }
                    }
            });
        }

        @Override
        public void onServiceDisconnected(int profile) {
            // Nulling the proxy makes areProfilesConnected fail for that profile and connectDevice
            // skip it until the proxy binds again.
            if (profile == BluetoothProfile.A2DP)
                a2dp = null;
            else if (profile == BluetoothProfile.HEADSET)
                headset = null;
        }
    }

    /**
     * Every method here is called on the manager thread. The address passed in is the uppercased
     * one from the request.
     */
    public interface ConnectionCallback {
        void onConnected(String addr);

        void onFailed(String addr);

        void onDisconnected();
    }

    /**
     * NONE is the state before any request and after a disconnect; START means waiting for the
     * adapter; CONNECTING means polling. Neither CONNECTED nor ONFAILED reacts to polls or adapter
     * power-on.
     */
    enum ConnectionState {
        NONE,
        START,
        CONNECTING,
        CONNECTED,
        ONFAILED,
    }

}
