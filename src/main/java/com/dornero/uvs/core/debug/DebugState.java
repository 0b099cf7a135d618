/*
 * Process-wide holder of diagnostic state: sink info, media, hotspot, Bluetooth, mirroring info
 * and scene, app list, port, retry count and token. The single instance is created eagerly and
 * reached through getInstance. Setters store a value and many then call refresh, which does
 * nothing here. setConnected is the only method that notifies anyone: it broadcasts an intent with
 * a fixed debug action through the stored context, so setContext must be called first.
 */
package com.dornero.uvs.core.debug;

import android.content.Context;
import android.content.Intent;

import com.dornero.uvs.core.MirroringScene;
import com.dornero.uvs.core.bluetooth.BluetoothInfo;
import com.dornero.uvs.core.sink.SinkInfo;
import com.dornero.uvs.core.mediashare.MediaShareInfo;
import com.dornero.uvs.core.mediashare.MirroringInfo;
import com.dornero.uvs.core.safedriving.SafeDrivingAppList;
import com.dornero.uvs.core.wifi.HotspotInfo;

public class DebugState {
	private Context context;
	/**
	 * Starts at 0 and changes only through increment.
	 */
	private int count  = 0;
	private SinkInfo client;
	private MediaShareInfo media;
	private HotspotInfo wifi;
	private BluetoothInfo bluetoothInfo;
	private String name;
	private String key;;
	private boolean ready;
	private boolean connected;
	private MirroringInfo mirroringInfo;
	private boolean paused;
	private boolean active;
	private String status;
	private MirroringScene scene;
	
	private SafeDrivingAppList appList;
	/**
	 * port and retry hold -1 until their setters run, and token stays null until setToken.
	 */
	private int port = -1;
	private int retry = -1;
	private boolean debugFlag = false;
	private String token = null;
	
	/**
	 * Static initialization builds the instance when the class loads, and the private constructor
	 * keeps it the only one.
	 */
	private static DebugState instance= new DebugState();
	
	private DebugState(){
		
	}
	public static DebugState getInstance(){
		return instance;
	}
	public void setContext(Context ctx){
		this.context = ctx;
	}
	/**
	 * Empty, so the setters that call it do nothing beyond storing their value.
	 */
	private void refresh(){
	}
	public void increment(){
		count++;
		refresh();
	}
	public int getCount(){
		return count;
	}
	public void setClient(SinkInfo client){
		this.client = client;
		refresh();
	}
	public void setMedia(MediaShareInfo media){
		this.media = media;
		refresh();
	}
	public void setWifi(HotspotInfo wifi){
		this.wifi = wifi;
	}
	public HotspotInfo getWifi(){
		return wifi;
	}
	public void setBluetoothInfo(BluetoothInfo bluetoothInfo){
		this.bluetoothInfo = bluetoothInfo;
	}
	public BluetoothInfo getBluetoothInfo(){
		return bluetoothInfo;
	}
	public String getName(){
		return name;
	}
	public String getKey(){
		return key;
	}
	public void setReady(boolean ready){
		this.ready = ready;
		refresh();
	}
	/**
	 * Active flag and status text are stored together, so getStatus returns the text from the last
	 * setActive call.
	 */
	public void setActive(boolean active, String status){
		this.active = active;
		this.status = status;
	}
	public boolean isActive(){
		return this.active;
	}
	public void setPaused(boolean paused){
		this.paused = paused;
	}
	public boolean isPaused(){
		return this.paused;
	}
	public void setAppList(SafeDrivingAppList list){
		this.appList = list;
		refresh();
	}
	public SafeDrivingAppList getAppList(){
		return this.appList;
	}
	public String getStatus(){
		return this.status;
	}
	public boolean isReady(){
		return ready;
	}
	public void setConnected(boolean flag){
		this.connected = flag;
		// context is used without a check here, so calling this before setContext throws
		// NullPointerException.
		Intent intent = new Intent("com.dornero.uvs.debug");
		context.sendBroadcast(intent);
	}
	public boolean isConnected(){
		return connected;
	}
	public void setMirroringInfo(MirroringInfo mirroringInfo){
		this.mirroringInfo = mirroringInfo;
	}
	public MirroringInfo getMirroringInfo(){
		return this.mirroringInfo;
	}
	public void setScene(MirroringScene scene){
		this.scene = scene;
		refresh();
	}
	public MirroringScene getScene(){
		return this.scene;
	}
	public SinkInfo getClient(){
		return client;
	}
	public MediaShareInfo getMedia(){
		return media;
	}
	public void setPort(int port){
		this.port = port;
		refresh();
	}
	public int getPort(){
		return this.port;
	}
	public void setRetry(int retry){
		this.retry = retry;
	}
	public int getRetry(){
		return retry;
	}
	public void setToken(String token){
		this.token = token;
		refresh();
	}
	public String getToken(){
		return token;
	}
}
