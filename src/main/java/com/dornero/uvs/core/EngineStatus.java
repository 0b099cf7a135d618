/*
 * Holds process-wide engine state in one eagerly created instance, with plain getters and setters.
 * setInfo, setActive, setLocked and setRecording also notify every registered listener. Listener
 * registration and the snapshot copy share the instance lock. Notification then walks the copied
 * array outside that lock.
 */
package com.dornero.uvs.core;

import java.util.AbstractList;
import java.util.LinkedList;

/**
 * Process-wide status. Listeners of the notifying setters run on the caller's thread. setReady,
 * setHidden and setMode only store the value.
 */
public class EngineStatus {
	
	/**
	 * Built when the class loads, and the private constructor keeps it the only instance.
	 */
	private static EngineStatus instance= new EngineStatus();
	public static interface StatusListener {
		public void onActiveChanged(boolean active);
		public void onLockedChanged(boolean active);
		public void onInfoChanged(int code, String label, String description);
	}
	
	public static EngineStatus getInstance() {
		return instance;
	}
	
	private EngineStatus() {
		
	}
	/**
	 * Holds duplicates if the same listener is added twice, so it is then notified twice. remove
	 * takes out one entry per call.
	 */
	private AbstractList<StatusListener> listeners= new LinkedList<StatusListener>();
	
	public synchronized void addListener(StatusListener listener) {
		listeners.add(listener);
	}
	
	public synchronized void removeListener(StatusListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Stays -1 until setInfo is called, and isStatusValid counts -1 as valid.
	 */
	int status=-1;
	String label;
	String description;
	boolean recording= false;
	public int getStatus(){return status;};
	public String getLabel(){return label;};
	public String getDescription(){return description;};
	/**
	 * Notifies even when the values are unchanged.
	 */
	public void setInfo(int code, String label, String description) {
		this.status= code;
		this.label= label;
		this.description= description;
		// Listeners are called in the order they were added.
		notifyInfoChanged();
	}
	public boolean isStatusValid() {return isNonZero(status);}
	
	boolean active= false;
	public void setActive(boolean active) {
		this.active= active;
		notifyActiveChanged();
	}
	public boolean isActive() {return active;}
	
	boolean locked=false;
	public void setLocked(boolean locked) {
		this.locked= locked;
		notifyLockedChanged();
	}
	public boolean isLocked() {return locked;}
	
	
	boolean ready=false;
	public void setReady(boolean b) {
		this.ready= b;
	}
	public boolean isReady() {return this.ready;}
	
	boolean hidden=false;
	public void setHidden(boolean b) {
		this.hidden= b;
	}
	public boolean isHidden() {return this.hidden;}
	
	int sinkCount= 0;
	public void setSinkCount(int count) {
		this.sinkCount= count;
	}
	public int getSinkCount() {return this.sinkCount;}
	
	int mode= 1;
	public void setMode(int mode) {
		this.mode= mode;
	}
	public int getMode() {return this.mode;}
	
	public boolean isRecording(){return this.recording;}
	public void setRecording(boolean b) {
		this.recording= b;
		// Listeners get onLockedChanged with the current locked value, not the new recording
		// value.
		notifyLockedChanged();
	}
	
	////
	private synchronized StatusListener[] snapshotListeners() {
		// Copying under the lock lets a callback add or remove listeners without disturbing the
		// loop in progress. Such a change takes effect from the next notification.
		return listeners.toArray(new StatusListener[0]);
	}
	
	private void notifyLockedChanged() {
		for( StatusListener l : snapshotListeners() ) {
			l.onLockedChanged( isLocked() );
		}
	}
	
	private void notifyActiveChanged() {
		for( StatusListener l : snapshotListeners() ) {
			l.onActiveChanged( isActive() );
		}
	}
	
	private void notifyInfoChanged() {
		for( StatusListener l : snapshotListeners() ) {
			// The fields are read again for each listener, so a setInfo from another thread during
			// the loop can reach later listeners with newer values.
			l.onInfoChanged(status, label, description);
		}
	}
	

	/**
	 * Any nonzero code counts as valid, negatives included.
	 */
	public static boolean isNonZero(int status) {
		return status!=0;
	}
}
