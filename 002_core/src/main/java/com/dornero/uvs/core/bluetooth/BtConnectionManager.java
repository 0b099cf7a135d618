/*
 * Connects one remote Bluetooth device, given by MAC address, over a requested set of HEADSET and
 * A2DP profiles, doing the work on this HandlerThread's looper. postRequest queues a request, and
 * handleRequest stores the profiles and address, binds the profile proxies once and calls connect.
 * If the adapter is off, the request instead waits for an adapter STATE_ON broadcast passed in
 * through handleBroadcast. connect invokes hidden connect methods by reflection and schedules
 * CONNECTING_RESPONSE polls that end in notifyConnected or notifyFailed, each of which calls the
 * listener and then reset. Callers must run startManager before postRequest, handleBroadcast or
 * shutdown, since those use handler.
 */
package com.dornero.uvs.core.bluetooth;

import android.Manifest;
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

import com.dornero.uvs.core.utils.CountDownGate;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Worker thread whose looper serializes requests, retry checks and adapter state changes. Call
 * startManager before any other method; until the looper is prepared, handler is null.
 */
public class BtConnectionManager extends HandlerThread implements Handler.Callback{
    private static final String TAG = "MyBtConnectionManager";
    /**
     * Set only after startManager has waited for the handler, and cleared by shutdown; a second
     * startManager call while it is set only logs.
     */
    private boolean  m_bStarted = false;
    private ConnectionListener listener;
    private Handler handler;
    /**
     * Upper-cased MAC of the pending request; reset sets it to null, which also stops
     * ProfileServiceListener from reconnecting once an attempt has ended.
     */
    private String address;

    /**
     * Proxies are filled in asynchronously by ProfileServiceListener and nulled when their service
     * goes away; connect, allProfilesConnected and the connect and disconnect helpers all treat
     * null as unavailable.
     */
    private BluetoothA2dp a2dpProfile            = null;
    private BluetoothHeadset headsetProfile      = null;
    private ProfileServiceListener serviceListener = null;
    /**
     * Last device list read by a disconnect helper; reset drops it.
     */
    private List<BluetoothDevice>   connectedDevices=null;
    /**
     * Set after the first registration attempt, even one that threw, so proxies are requested at
     * most once per manager.
     */
    private boolean  profilesRegistered =false;
    /**
     * Device resolved by the last connect; reset leaves it in place, so handleBroadcast can still
     * match a later disconnection of the connected device against it.
     */
    private BluetoothDevice device;
    private final Context context;

    /**
     * Released by onLooperPrepared and awaited by startManager.
     */
    CountDownGate handlerReady = new CountDownGate();

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        handler = new Handler(getLooper(), this);
        // Unblocks startManager only after handler exists, so callers never see a null handler once
        // startManager returns.
        handlerReady.release();
    }

    /**
     * Runs after every outcome. Dropping all queued messages cancels the remaining
     * CONNECTING_RESPONSE polls and any requests not yet handled, and clearing profiles and
     * address makes a late proxy binding connect nothing. state and device are kept, so CONNECTED
     * or ONFAILED stays visible until the next request.
     */
    private void reset(){
        handler.removeCallbacksAndMessages(null);
        address=null;
        profiles.clear();
        connectedDevices=null;
    }

    @Override
    public boolean handleMessage(@NonNull Message message) {
        switch (message.what) {
            case QUIT:
                quit();
                break;
            case BLUETOOTH_DATA:
                handleRequest((BluetoothInfo) message.obj);
                break;
            case CONNECTING_RESPONSE:
                // A poll that arrives after the attempt has ended is ignored, because state is no
                // longer CONNECTING.
                if(state==ConnectionState.CONNECTING) {
                    if (allProfilesConnected())
                        notifyConnected();
                    else{
                        // arg1 counts the checks still allowed after this one. Starting from 3 in
                        // connect, checks run at about 4, 8, 12 and 16 seconds, and the check
                        // carrying 0 reports failure if the profiles are still not connected.
                        if(message.arg1>0) {
                            Message m = Message.obtain();
                            m.what = CONNECTING_RESPONSE;
                            m.arg1 = message.arg1 - 1;
                            handler.sendMessageDelayed(m, 4000);//4秒钟检测一次
                        }else
                            notifyFailed();
                    }
                }
                break;
            case STATE_CHANGED:
                switch (message.arg1) {
                    case BluetoothAdapter.STATE_OFF:
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                    // Only a request that arrived while the adapter was off is still in START, so
                    // turning the adapter on resumes it; the other transitions change nothing.
                    case BluetoothAdapter.STATE_ON:
                        if(state==ConnectionState.START)
                            connect();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                }
                break;
            default:
                Log.e(TAG,"unknown value!");
                // Returning false tells Handler that the callback did not handle the message.
                return false;
        }
        return true;
    }

    private void handleRequest( BluetoothInfo btInfo){
        // Each request replaces the previous profile set and target address.
        profiles.clear();
        profiles.addAll(btInfo.getConnectedProfiles());
        // Upper-casing is needed because checkBluetoothAddress in connect rejects lowercase hex
        // digits.
        address=btInfo.getMac().toUpperCase();
        // Proxies bind asynchronously, so on the first request a2dpProfile or headsetProfile may
        // still be null when connect() runs. The service listener then retries them.
        registerProfileProxies();
        // START marks a request that is waiting for the adapter; connect moves it on at once when
        // the adapter is already on.
        state=ConnectionState.START;
        if(BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            connect();
        }
    }


    /**
     * The constructor does not start the thread; startManager does.
     */
    public BtConnectionManager(Context context, ConnectionListener listener, String name) {
        super(name);
        this.context = context;
        this.listener = listener;
        this.serviceListener = new ProfileServiceListener();
    }

    /**
     * Blocks the calling thread until the looper has created handler.
     */
    public void startManager(){
        if (m_bStarted) {
            Log.e(TAG, "already started!");
        }else {
            start();
            handlerReady.await();
            this.m_bStarted = true;
        }
    }

    /**
     * The queue is cleared first, so QUIT is the next message the looper handles; proxies are
     * closed and the listener dropped on the calling thread, without waiting for the looper to
     * quit.
     */
    public void shutdown() {
        if (!m_bStarted) {
            Log.e(TAG, "not started !");
        }
        m_bStarted = false;
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessage(QUIT);

        closeHeadsetProxy();
        closeA2dpProxy();
        this.listener=null;
        this.a2dpProfile = null;
        this.headsetProfile = null;
    }

    /**
     * onConnected and onFailed run on the manager's looper, while onDisconnected runs on whichever
     * thread called handleBroadcast.
     */
    abstract public interface ConnectionListener {
        abstract void onConnected(String address);
        abstract void onFailed(String address);
        abstract void onDisconnected();
    }
    /**
     * Profiles outside the requested set are disconnected before the listener hears of success,
     * and the manager then resets.
     */
    private void notifyConnected() {
        state=ConnectionState.CONNECTED;
        disconnectUnwanted();//断开不要的
        listener.onConnected(address);
        reset();
    }

    private void notifyFailed() {
        state=ConnectionState.ONFAILED;
        listener.onFailed(address);
        reset();
    }

    private void notifyDisconnected(){
        state=ConnectionState.NONE;
        listener.onDisconnected();
        reset();
    }

    /**
     * Runs on the caller's thread. Adapter state changes are forwarded to the looper, while
     * profile disconnection is checked here directly: it is reported only when the last attempt
     * reached CONNECTED and the broadcast names the same device that connect resolved. The other
     * actions change nothing.
     */
    public void handleBroadcast(Intent intent ) {
        String action = intent.getAction();
        int state = -1;
        Message message =Message.obtain();
        switch (action){
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                message.what=STATE_CHANGED;
                message.arg1=state;
                handler.sendMessage(message);
                break;
            case BluetoothDevice.ACTION_ACL_CONNECTED:
                break;
            case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
                int profile_state=intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(this.state==ConnectionState.CONNECTED&&profile_state==BluetoothAdapter.STATE_DISCONNECTED) {
                    Log.d(TAG,"broadcast event on state disconnected");
                    if(btDevice!=null&&btDevice.equals(device)) {
                        Log.d(TAG,"on disconnected in broadcast");
                        notifyDisconnected();
                    }
                }
                if(this.state==ConnectionState.CONNECTING&&profile_state==BluetoothAdapter.STATE_CONNECTED) {
                    Log.d(TAG,"broadcast event on state connected");
                }
                break;
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                if(this.state==ConnectionState.CONNECTING){
                }
                break;
            case BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED:
                break;
        }
    }

    private static final int QUIT = 0x000;
    private static final int BLUETOOTH_DATA = 0x001;
    private static final int CONNECTING_RESPONSE=0x002;
    private static final int STATE_CHANGED=0x003;

    /**
     * Queues the request on the looper, so handleRequest never runs at the same time as polls or
     * adapter events.
     */
    public void postRequest(BluetoothInfo btInfo,int timeOutMS){
        Message message= Message.obtain();
        message.what=BLUETOOTH_DATA;
        message.obj=btInfo;
        handler.sendMessage(message);
    }

    /**
     * NONE before any request or after a disconnection, START while waiting for the adapter,
     * CONNECTING during polling, then CONNECTED or ONFAILED until the next request.
     */
    enum ConnectionState{
        NONE,
        START,
        CONNECTING,
        CONNECTED,
        ONFAILED,
    }

    private ConnectionState state=ConnectionState.NONE;
    /**
     * Profiles the request needs; each Profile's code is the BluetoothProfile constant passed to
     * the adapter.
     */
    private Set<BluetoothInfo.Profile> profiles=new HashSet<>();

    /**
     * Succeeds only when every requested profile is connected and, for HEADSET and A2DP, the
     * target device is among the proxy's connected devices. An empty set yields true, and missing
     * permission yields false.
     */
    private boolean allProfilesConnected(){
        boolean rst=true;

        if(hasBluetoothPermission()) {
            BluetoothAdapter bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
            for (BluetoothInfo.Profile profile :profiles) {
                int ps = bluetoothAdapter.getProfileConnectionState(profile.code);
                Log.d(TAG,"checked profile: "+profile.name()+" connected: "+(ps==BluetoothAdapter.STATE_CONNECTED));
                if(ps!=BluetoothAdapter.STATE_CONNECTED)
                    return false;
                // Adapter-level state only says that some device uses the profile: with profiles
                // {A2DP} and A2DP connected to another speaker, the adapter reports
                // STATE_CONNECTED, but this device check returns false.
                if (profile.code== BluetoothProfile.HEADSET) {
                    // A proxy that is unbound or was disconnected counts as not connected.
                    List<BluetoothDevice> ds = headsetProfile != null ? headsetProfile.getConnectedDevices() : null;
                    if(ds==null) return false;
                    rst=false;
                    for(BluetoothDevice d:ds){
                            if(d.equals(device))
                                rst=true;
                    }
                    if(!rst)
                        return false;
                }
                if (profile.code== BluetoothProfile.A2DP) {
                    List<BluetoothDevice> ds = a2dpProfile != null ? a2dpProfile.getConnectedDevices() : null;
                    if(ds==null) return false;
                    rst=false;
                    for(BluetoothDevice d:ds){
                        if(d.equals(device))
                            rst=true;
                    }
                    if(!rst)
                        return false;
                }
            }
        }else{
            rst = false;
        }
        return rst;
    }

    /**
     * Runs once the request is met: an A2DP or headset connection outside the requested set is
     * dropped for every device on that proxy. With an empty request, both are dropped if
     * connected.
     */
    private void disconnectUnwanted(){
        if(hasBluetoothPermission()) {
            BluetoothAdapter bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
            int a2dpState =  bluetoothAdapter.getProfileConnectionState( BluetoothProfile.A2DP);
            int hfpState = bluetoothAdapter.getProfileConnectionState( BluetoothProfile.HEADSET);
            bluetoothAdapter.getProfileConnectionState( BluetoothProfile.HEALTH);

            //断开不要的
            if(a2dpState == BluetoothProfile.STATE_CONNECTED && !profiles.contains(BluetoothInfo.Profile.A2DP)){
                disconnectA2dpDevices();
            }
            if(hfpState == BluetoothProfile.STATE_CONNECTED && !profiles.contains(BluetoothInfo.Profile.HEADSET)){
                disconnectHeadsetDevices();
            }
        }
    }

    /**
     * Drops every A2DP and headset device regardless of the request, and does nothing for a proxy
     * that is not bound.
     */
    void disconnectAll(){
        disconnectA2dpDevices();
        disconnectHeadsetDevices();
    }

    /**
     * Runs on the looper. With no profiles requested it reports success without touching any
     * device, and an invalid address or an unresolved device fails at once.
     */
    private void connect(){
        if(hasBluetoothPermission()) {
            state=ConnectionState.CONNECTING;
            if (profiles.size() > 0) {
                if (BluetoothAdapter.checkBluetoothAddress(address)) {
                    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                    final BluetoothDevice remoteDevice = btAdapter.getRemoteDevice(address);

                    if (remoteDevice == null) {
                        Log.e(TAG, "onfailed can't found device !!");
                        notifyFailed();
                    }else{
                        device=remoteDevice;
                        // Bonding is only started here; the profile connects below are issued
                        // right away without waiting for the bond to complete.
                        if(remoteDevice.getBondState()!= BluetoothDevice.BOND_BONDED){
                            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
                                remoteDevice.createBond();
                        }
                        for (BluetoothInfo.Profile profile : profiles) {
                            switch (profile) {
                                case HEADSET:
                                    if(headsetProfile!=null){
                                        connectHeadset(remoteDevice);
                                    }
                                    break;
                                case A2DP:
                                    if(this.a2dpProfile!=null)
                                        connectA2dp(remoteDevice);
                                    break;
                            }
                        }
                        // check the connection state after 4s, retrying up to 3 more times
                        Message msg= Message.obtain();
                        msg.what=CONNECTING_RESPONSE;
                        msg.arg1=3;
                        handler.sendMessageDelayed(msg,4000);
                    }
                } else {
                    Log.e(TAG,"is not valid address !!");
                    notifyFailed();
                }
            }else{
                notifyConnected();
            }
        }else{
            // Without the permission nothing can be connected, so the request fails at once.
            notifyFailed();
        }
    }

    /**
     * Receives the proxies requested in registerProfileProxies.
     */
    private final class ProfileServiceListener implements  BluetoothProfile.ServiceListener{
        @Override
        public void onServiceConnected(int profile, BluetoothProfile bluetoothProfile) {
            if (profile == BluetoothProfile.A2DP) {
                a2dpProfile = (BluetoothA2dp) bluetoothProfile;
            } else if (profile == BluetoothProfile.HEADSET) {
                headsetProfile = (BluetoothHeadset) bluetoothProfile;
            }

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice remoteDevice=null;
            // address is null outside an active request, so a proxy that binds then is only
            // stored.
            if(address!=null)
                remoteDevice=bluetoothAdapter.getRemoteDevice(address);

            if(remoteDevice!=null) {
                // Each requested profile is retried when a proxy binds, as connect() skips one
                // whose proxy is not bound yet.
                for (BluetoothInfo.Profile p : profiles){
                switch (p){
                    case HEADSET:
                        connectHeadset(remoteDevice);
                        break;
                    case A2DP:
                        connectA2dp(remoteDevice);
                        break;
                    default:
                        break;
                }
            }
        }

        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.A2DP) {
                a2dpProfile = null;
            } else if (profile == BluetoothProfile.HEADSET) {
                headsetProfile = null;
            }
        }
    }

    /**
     * Asks the adapter for both proxies, which arrive later in ProfileServiceListener.
     */
    private void registerProfileProxies() {
        if(!profilesRegistered) {
            try {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                bluetoothAdapter.getProfileProxy(context, this.serviceListener, BluetoothProfile.HEADSET);
                bluetoothAdapter.getProfileProxy(context, this.serviceListener, BluetoothProfile.A2DP);
            }catch (Exception e){
                e.printStackTrace();
            }
            profilesRegistered=true;
        }
    }

    /**
     * Only a bound proxy is closed; shutdown clears the field afterwards.
     */
    private void closeA2dpProxy() {
        if (a2dpProfile != null) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
        }
    }

    private void closeHeadsetProxy() {
        if (headsetProfile != null) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headsetProfile);
        }
    }

    /**
     * The checks repeat here because ProfileServiceListener calls this directly, not through
     * connect.
     */
    private void connectA2dp(BluetoothDevice device) {
        if(hasBluetoothPermission()&&this.a2dpProfile!=null)
            connectA2dpDevice(a2dpProfile, device);
    }

    private void connectHeadset(BluetoothDevice device) {
        if(hasBluetoothPermission()&&this.headsetProfile!=null)
            connectHeadsetDevice(headsetProfile, device);
    }

    /**
     * Targets devices that are connected, connecting or disconnecting, and returns true when at
     * least one was sent a disconnect.
     */
    private boolean disconnectA2dpDevices() {
        boolean rst=false;
        if(hasBluetoothPermission()){
            if(this.a2dpProfile!=null){
                connectedDevices = this.a2dpProfile.getDevicesMatchingConnectionStates(new int[]{
                        BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_CONNECTING,
                        BluetoothProfile.STATE_DISCONNECTING });
                if(connectedDevices!=null) {
                    for (BluetoothDevice d : connectedDevices) {
                        disconnectA2dpDevice(a2dpProfile, d);
                        rst=true;
                    }
                }
            }
        }
        return rst;
    }

    private boolean disconnectHeadsetDevices() {
        boolean rst=false;
        if(hasBluetoothPermission()) {
            if (headsetProfile != null) {
                connectedDevices = headsetProfile.getDevicesMatchingConnectionStates(new int[]{
                        BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_CONNECTING,
                        BluetoothProfile.STATE_DISCONNECTING });
                if(connectedDevices!=null) {
                    for (BluetoothDevice d : connectedDevices) {
                        disconnectHeadsetDevice(headsetProfile, d);
                        rst = true;
                    }
                }
            }
        }
        return rst;
    }

    /**
     * disconnect is a hidden BluetoothA2dp method reached by reflection. On SDK levels above R the
     * call is skipped entirely, and any reflection failure is only logged.
     */
    private void disconnectA2dpDevice(BluetoothA2dp bluetoothA2dp,BluetoothDevice bluetoothDevice){
        if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.R) {
            try {
                Method method = BluetoothA2dp.class.getMethod("disconnect", BluetoothDevice.class);
                method.setAccessible(true);
                method.invoke(bluetoothA2dp, bluetoothDevice);
            } catch (Exception e) {
                Log.i(TAG, "callBluetoothA2dpDisconnect exception");
            }
        }
    }
    /**
     * Same reflection path for connect, also skipped above R; a skipped or failed call is not
     * reported here, so its outcome shows up only in the CONNECTING_RESPONSE polls.
     */
    private void connectA2dpDevice(BluetoothA2dp bluetoothA2dp,BluetoothDevice bluetoothDevice){
        if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.R) {
            try {
                Method method = BluetoothA2dp.class.getMethod("connect", BluetoothDevice.class);
                method.setAccessible(true);
                method.invoke(bluetoothA2dp, bluetoothDevice);
            } catch (Exception e) {
                Log.i(TAG, "callBluetoothA2dpConnect exception");
            }
        }
    }

    /**
     * Headset calls use the same reflection but have no SDK gate.
     */
    private void disconnectHeadsetDevice(BluetoothHeadset bluetoothHeadset,BluetoothDevice bluetoothDevice){
        try {
            Method method = BluetoothHeadset.class.getMethod("disconnect", BluetoothDevice.class);
            method.setAccessible(true);
            method.invoke(bluetoothHeadset, bluetoothDevice);
        } catch (Exception e) {
            Log.i(TAG, "callBluetoothHeadSetDisconnect exception");
        }
    }

    private void connectHeadsetDevice(BluetoothHeadset bluetoothHeadset,BluetoothDevice bluetoothDevice){
        try {
            Method method = BluetoothHeadset.class.getMethod("connect", BluetoothDevice.class);
            method.setAccessible(true);
            method.invoke(bluetoothHeadset, bluetoothDevice);
        } catch (Exception e) {
            Log.i(TAG, "callBluetoothA2dpConnect exception");
        }
    }

    /**
     * BLUETOOTH_CONNECT is a runtime permission only from Android S, so on older releases this
     * always returns true.
     */
    private boolean hasBluetoothPermission() {
        int pm;
        boolean rst=true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pm = ActivityCompat.checkSelfPermission(this.context,Manifest.permission.BLUETOOTH_CONNECT);
            if (pm == PackageManager.PERMISSION_DENIED) {

                Log.e(TAG,"checkSelfPermission BLUETOOTH_CONNECT error");
                rst= false;
            }
        }
        return rst;
    }

}
