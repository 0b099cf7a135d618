/*
 * Holds the current hotspot info as a process-wide singleton and passes it to registered
 * listeners. attach must run before addListener, since a new listener's first notice is posted
 * through a Handler on the main looper. Later changes made by setState or disable notify every
 * listener directly on the calling thread.
 */
package com.dornero.uvs.core.wifi;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.LinkedList;
import java.util.List;

public class HotspotStateManager implements Handler.Callback
{
	private static HotspotStateManager instance = new HotspotStateManager();
	/**
	 * getState hands out this same object, so disable's in-place change is visible to anyone
	 * holding it.
	 */
	private HotspotInfo state = new HotspotInfo();
	private List<StateChangeListener> listeners = new LinkedList<StateChangeListener>();

	private Object listenersLock = new Object();
	private Object stateLock = new Object();
	
	private Handler handler;
	
	public static HotspotStateManager getInstance()
	{
		return instance;
	}
	
	private HotspotStateManager()
	{     
        
	}
	
	public void attach(Context context)
	{		 
		handler = new Handler(context.getMainLooper(), this);
	}
	
	public static interface StateChangeListener
	{
		public void onHotspotStateChanged(boolean connStatus, HotspotInfo info);
	}
	                   
    /**
     * Duplicates are detected by identity and ignored. A new listener is told the current state
     * later, on the main looper, not inside this call.
     */
    public synchronized void addListener(StateChangeListener listener)
    {
    	synchronized (listenersLock)
    	{ 
	    	for (StateChangeListener l : listeners)
	    	{
	    		if (listener == l)
	    		{
	    			return;
	    		}
	    	}	    	
	    	
	    	listeners.add(listener);
	    	sendNotification(listener);
    	}
    }
	
	public synchronized void removeListener(StateChangeListener listener)
    {
		synchronized (listenersLock)
    	{
	    	for (StateChangeListener l : listeners)
	    	{
	    		if (listener == l)
	    		{
	    			listeners.remove(l);
	    			return;
	    		}
	    	}	    		
    	}
    }
	
	private void sendNotification(StateChangeListener listener)
    {
		// Message 1 carries the listener, and handleMessage notifies only that listener, provided
		// it is still registered when the message runs.
		Message msg = handler.obtainMessage(1, listener);
		handler.sendMessage(msg);
    }

    private void notifyListener(StateChangeListener listener)
    {
		listener.onHotspotStateChanged(state.isEnabled(), state);
    }

    private void notifyListeners(StateChangeListener target)
    {
    	synchronized (listenersLock)
    	{
	    	// Callbacks run while listenersLock is held. A copy is iterated, so a callback may remove
	    	// a listener.
	    	for (StateChangeListener l : new LinkedList<StateChangeListener>(listeners))
	    	{
	    		if (target == null)
	    		{
	    			notifyListener(l);
	    		}
	    		else if (target == l)
	    		{
	    			notifyListener(l);
	    			break;
	    		}
	    	}
    	}
    }
    
    public HotspotInfo getState()
    {
    	synchronized (stateLock)
    	{
    		return state;
    	}
    }
    
    public boolean isEnabled()
    {
    	synchronized (stateLock)
    	{
    		return state.isEnabled();
    	}
    }
    
	public void notifyAllListeners()
	{
		notifyListeners(null);
	}

	public void disable()
	{		
		synchronized (stateLock)
    	{
			// setState accepts any value, so state may be null here.
			if (state != null)
			{
				state.setEnabled(false);
			}
    	}
		
		notifyListeners(null);
	}
    
	public void setState(HotspotInfo state)
    {    	
    	synchronized (stateLock)
    	{
    		this.state = state;
    	}

    	notifyListeners(null);
    }

	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case 1:
				
				notifyListeners((StateChangeListener)(msg.obj)); 
				break;
		}
		// Returning false lets the Handler also run its own handleMessage.
		return false;
	}
}
