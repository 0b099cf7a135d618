/*
 * Turns engine and sink events into one status notification for the hosting service. Each event
 * handler builds a new BaseNotification subclass, whose fillBuilder adds an icon, ticker, title
 * and text to the shared settings. Each is posted under id 1005, so a new one replaces the last.
 * The start event puts the service in the foreground under that id. The engine-stop event posts a
 * final notice, then cancels it and leaves the foreground. Both of those paths cast the context to
 * Service, so the context passed in must be one.
 */
package com.dornero.uvs.carlink.engine;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.dornero.uvs.carlink.MainActivity;
import com.dornero.uvs.carlink.R;
import com.dornero.uvs.core.CallEventListener;
import com.dornero.uvs.core.EngineEventListener;
import com.dornero.uvs.core.connection.DisplayTarget;

public class CarLinkNotifier implements EngineEventListener
{
	private Context context;
	/**
	 * Set by stop(). Only onSinkStop reads it, to skip the server-stop notice.
	 */
	private boolean stopped = false;
    /**
     * Advanced once per shown notification through nextRequestCode and displayed as the
     * notification number; nothing here resets it.
     */
    private int requestCounter = 0;
    
    private NotificationManager notificationManager;
    
    protected final String tickerStart;
    protected final String tickerConnect;
    protected final String tickerReady;
    protected final String tickerDisconnect;
    protected final String tickerServerStop;
    protected final String tickerEnd;
    protected final String tickerTimeout;
    
    protected final String titleConnected;
    protected final String textConnect;

    protected final String titleReady;
    protected final String textReady;

    protected final String titleDisconnect;
    protected final String textDisconnect;
	
    public CarLinkNotifier(Context context)
    {
        this.context = context;
        // Looked up once here. stop() checks it for null, while the notification classes use it
        // directly.
        this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        Resources rc = this.context.getResources(); 
        
        // All texts are read once and kept in final fields, so a later change of the app locale is
        // not reflected until a new notifier is built.
        this.tickerStart        = rc.getString(R.string.noti_ticker_start);
        this.tickerConnect      = rc.getString(R.string.noti_ticker_connect);
        this.tickerReady        = rc.getString(R.string.noti_ticker_connection_ready);
        this.tickerDisconnect   = rc.getString(R.string.noti_ticker_disconnect);
        this.tickerServerStop   = rc.getString(R.string.noti_ticker_serverstop);
        this.tickerEnd          = rc.getString(R.string.noti_ticker_end);
        this.tickerTimeout      = rc.getString(R.string.noti_ticker_timeout);
        this.titleConnected     = rc.getString(R.string.noti_title_connected);
        this.textConnect        = rc.getString(R.string.noti_text_connect);
        this.titleReady         = rc.getString(R.string.noti_title_connection_ready);
        this.textReady          = rc.getString(R.string.noti_text_connection_ready);
        this.titleDisconnect    = rc.getString(R.string.noti_title_disconnect);
        this.textDisconnect     = rc.getString(R.string.noti_text_disconnect);
      
    }
    
    /**
     * Cancels id 1005. Later events other than onSinkStop post it again.
     */
    public void stop() 
    {
    	this.stopped = true;
    	
    	if(this.notificationManager != null)
    		this.notificationManager.cancel(1005);
    }
	
    private int nextRequestCode()
    {
    	return requestCounter++;
    }
    
    /**
     * Inner class, so each notification reaches the enclosing notifier's context, manager, texts
     * and counter.
     */
    public abstract class BaseNotification 
    {
    	protected androidx.core.app.NotificationCompat.Builder builder;
    	protected NotificationChannel channel;
    	protected final int connectIcon = R.drawable.ic_uvs_connect;
    	protected final int disconnectIcon = R.drawable.ic_uvs_disconnect;
    	public BaseNotification()
        {
            // On Android O and later a channel is required. Creating a channel whose id already
            // exists keeps that channel, so repeating this on every construction leaves one
            // low-importance, badge-free channel.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                String channelName = "com.dornero.uvs.carlink";
                channel = new NotificationChannel(channelName,channelName, NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                notificationManager.createNotificationChannel(channel);
                builder = new androidx.core.app.NotificationCompat.Builder(context, channel.getId());
            } else {
                // Before O the builder takes no channel id.
                builder = new androidx.core.app.NotificationCompat.Builder(context);
            }
        }

    	public void show()
    	{
    		fillBuilder();
    		// Every subclass posts under 1005, so the latest event's notification replaces the
    		// previous one instead of stacking.
    		notificationManager.notify(1005, builder.build());
    	}

    	protected void fillBuilder()
    	{
    		builder.setWhen(System.currentTimeMillis());
    		// Each post advances the shared counter, so the first notification shows 0, the second
    		// 1, and so on.
    		builder.setNumber(nextRequestCode());
    		builder.setPriority(androidx.core.app.NotificationCompat.PRIORITY_LOW);
    		builder.setContentIntent(contentIntent());
    		// Stays after a tap; only EndNotification turns auto-cancel on.
    		builder.setAutoCancel(false);
    	}

    	protected PendingIntent contentIntent()
    	{
    		// A tap opens MainActivity in a new task. The same intent and request code 0 are used
    		// every time, so the system returns the matching existing PendingIntent rather than a
    		// new one per notification.
    		Intent intent = new Intent(CarLinkNotifier.this.context, MainActivity.class);
    		intent.setAction(Intent.ACTION_MAIN);
    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		return PendingIntent.getActivity(CarLinkNotifier.this.context, 0, intent, PendingIntent.FLAG_MUTABLE);
    	}
    }
    
    public class StartNotification extends BaseNotification
    {
    	/**
    	 * Only this path calls startForeground. It uses the same id as the other notifications, so
    	 * later posts update this foreground notification.
    	 */
    	@Override
    	public void show()
    	{
    		fillBuilder();
    		((Service)context).startForeground(1005,  builder.build());
    	}

    	@Override
    	protected void fillBuilder()
    	{
    		super.fillBuilder();

    		builder.setSmallIcon(disconnectIcon);
    		builder.setTicker(tickerStart);
			builder.setContentTitle(titleDisconnect);
			builder.setContentText(textDisconnect);
    	}
    	 
    }
    
    public class ConnectionReadyNotification extends BaseNotification
    {
    	@Override
    	protected void fillBuilder()
    	{
    		super.fillBuilder();
    		
    		builder.setSmallIcon(disconnectIcon);
    		builder.setTicker(tickerReady);
			builder.setContentTitle(titleReady);
			builder.setContentText(textReady);
    	}
    }

    public class ConnectNotification extends BaseNotification
    {
    	@Override
    	protected void fillBuilder()
    	{
    		super.fillBuilder();
    		
    		builder.setSmallIcon(connectIcon);
    		builder.setTicker(tickerConnect);
			builder.setContentTitle(titleConnected);
			builder.setContentText(textConnect);
    	}
    }
    
    public class DisconnectNotification extends BaseNotification
    {
    	@Override
    	protected void fillBuilder()
    	{
    		super.fillBuilder();
    		
    		builder.setSmallIcon(disconnectIcon);
    		builder.setTicker(tickerDisconnect);
			builder.setContentTitle(titleReady);
			builder.setContentText(textReady);
    	}
    }
    
    public class ServerStopNotification extends BaseNotification
    {
    	@Override
    	protected void fillBuilder()
    	{
    		super.fillBuilder();
    		
    		builder.setSmallIcon(disconnectIcon);
    		builder.setTicker(tickerServerStop);
			builder.setContentTitle(titleDisconnect);
			builder.setContentText(textDisconnect);
    	}
    }
    
    public class EndNotification extends BaseNotification
    {
    	@Override
    	protected void fillBuilder()
    	{
    		super.fillBuilder();
    		
    		builder.setSmallIcon(disconnectIcon);
    		builder.setTicker(tickerEnd);
			builder.setContentTitle(titleDisconnect);
			builder.setContentText(textDisconnect);
			// The only subclass whose notification a tap dismisses.
			builder.setAutoCancel(true);
    	}
    	
    	/**
    	 * Posts the end notice under 1005, then cancels that id and calls stopForeground(true),
    	 * which also removes the foreground notification.
    	 */
    	@Override
    	public void show()
    	{
    		super.show();
    		notificationManager.cancel(1005);
    		((Service)context).stopForeground(true);
    	}
    }
    
    public class TimeoutNotification extends BaseNotification
    {
    	@Override
    	protected void fillBuilder()
    	{
    		super.fillBuilder();
    		
    		builder.setSmallIcon(disconnectIcon);
    		builder.setTicker(tickerTimeout);
			builder.setContentTitle(titleDisconnect);
			builder.setContentText(textDisconnect);
    	}
    }
	
	@Override
	public void onEngineStart(CallEventListener callEvent)
	{
		new StartNotification().show();
	}
	
	@Override
	public void onEngineStop() 
	{
		new EndNotification().show();
	}

	@Override
	public void onSinkStateChanged(int value) 
	{
		// Any state value shows the same ready notice; the value is not read.
		new ConnectionReadyNotification().show();
	}
	
	@Override
	public void onSinkStop() 
	{
		if(this.stopped == false)
			new ServerStopNotification().show();
	}
	
	@Override
	public void onSinkReady() 
	{
		// A ready sink shows the timeout ticker with the disconnect title and text.
		new TimeoutNotification().show();
	} 
	
	@Override
	public void onSinkConnected(DisplayTarget target) 
	{
		new ConnectNotification().show();
	}
	
	@Override
	public void onSinkLost() 
	{
		new DisconnectNotification().show();
	}

	/**
	 * Pause and idle events leave the current notification as it is.
	 */
	@Override
	public void onSinkPaused() {
	}

	@Override
	public void onSinkIdle(DisplayTarget target) {
	}
}
