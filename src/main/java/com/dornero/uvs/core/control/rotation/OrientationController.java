/*
 * Keeps the screen orientation in line with the foreground app and the user's choice. onResult
 * looks up the top app's value through AppOrientationManager and stores it, and setUserOrientation
 * stores the user's value. Both, along with screen-on and unlock broadcasts, post a message. The
 * handler turns that message into applyOrientationOverlay, which locks rotation to the user value.
 * While the top app's value is 2, it also shows a zero-size overlay window that carries that
 * orientation. start creates the rotation lock and the receiver; stop removes the overlay and
 * releases everything.
 */
package com.dornero.uvs.core.control.rotation;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.dornero.uvs.core.accessibility.AccessibilityRecord;
import com.dornero.uvs.core.analyzer.LayoutState;
import com.dornero.uvs.core.analyzer.WindowInfo;
import com.dornero.uvs.core.analyzer.LayoutAnalyzer.ResultListener;
import com.dornero.uvs.core.utils.DeviceUtil;

public class OrientationController implements ResultListener {
	
	public interface OrientationListener
	{
		public void onAppChanged(String strPackage, String strClass);
		public void onLockChanged(boolean bRotatable);
		public void onOrientationChanged(int userOrientation, int topOrientation, int appOrientation);
	}
	
	private Context context 				= null;
	
	private OrientationSettingReceiver receiver	= null ;
	
	private OrientationHandler handler		= null;
	private AppOrientationManager appList	= null;
	private OrientationListener listener	= null;
	
	final static int MODULE_ORIENTATION		=	0;
	final static int MODULE_APPLIST			=	1;
	private RotationLock rotationLock	=	null;
	
	private KeyguardManager keyguardManager	= null;
	private int topOrientation				= -1;
	private int userOrientation				= -1;
	private View overlayView				= null;
	
	private boolean  useSettingsLock			=	true;

	
	/**
	 * Built without a Looper, so it runs on the thread that created the controller, and overlay
	 * changes happen there in the order they were posted.
	 */
	private static class OrientationHandler extends Handler
	{	
		OrientationController controller = null;
		
		OrientationHandler(OrientationController c)
		{
			controller =	c;
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MODULE_ORIENTATION:
				controller.applyOrientationOverlay();
				break;
				
			case MODULE_APPLIST:
				controller.removeOverlay();
				break;

			default:
				break;
			}
			
			super.handleMessage(msg);
		}		
	}
	
	/**
	 * Registered by start. Screen on and user present post a new apply, because
	 * applyOrientationOverlay removes the overlay while the keyguard is up. Screen off and
	 * shutdown only log.
	 */
	public class OrientationSettingReceiver extends BroadcastReceiver
	{	
		private void registerFilters()
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_USER_PRESENT);
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			intentFilter.addAction(Intent.ACTION_SCREEN_ON);
			intentFilter.addAction(Intent.ACTION_SHUTDOWN);
			
			context.registerReceiver(this, intentFilter);
		}
		
		public void unregister()
		{
			context.unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(Intent.ACTION_SCREEN_ON))
			{
				logDebug("ACTION_USER_PRESENT ACTION_SCREEN_ON");
				scheduleApply();
			}
			else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
			{
				logDebug("ACTION_USER_PRESENT ACTION_SCREEN_OFF");
			}
			else if(intent.getAction().equals(Intent.ACTION_USER_PRESENT))
			{
				logDebug("ACTION_USER_PRESENT ACTION_USER_PRESENT");
				scheduleApply();
			}
			else if(intent.getAction().equals(Intent.ACTION_SHUTDOWN))
			{
				logDebug("ACTION_USER_PRESENT ACTION_SHUTDOWN");
			}
		}
	}
	
	@Override
	public void onResult(LayoutState state, AccessibilityRecord record) {
		// Only the first application window is checked, and its process name is used as the
		// activity name.
		WindowInfo window = state.getLayout().getApplication(0);
		String strPackage = window.getPackageName();
		String strClass   = window.getProcessName();
		
		if(appList == null)
		{
			Log.d("eng-org-ctrl", "mAppList NULL");
			return;
		}
		
		int orientation = appList.getOrientation(strPackage, strClass);
		
		storeTopOrientation(orientation);
		
		// While setRotationLock has asked to keep its lock, the value is stored but no apply is
		// posted. The overlay and lock then stay as they are until another event posts an apply.
		if(keepLock == false)
		{
			scheduleApply();
		}
		
		// Only a value of 3 calls onAppChanged, and the listener given to the constructor must be
		// non-null for it.
		if(orientation == 3)
		{
			listener.onAppChanged(strPackage, strClass);
		}
	}

	public OrientationController(Context c, OrientationListener l)
	{
		SystemClock.currentThreadTimeMillis();
		
		context 	= 	c; 
		keyguardManager	=	(KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
		listener	=	l;
		handler		=	new OrientationHandler(this);
		
		appList = new AppOrientationManager(context);
		appList.startScan();
		
		// Because this is cleared, start() always creates a FreezeRotationLock.
		useSettingsLock		=	false;
	}

	/**
	 * Drops any queued apply before posting a new one, so a burst of events leads to a single
	 * apply that reads the latest stored values.
	 */
	private void scheduleApply()
	{
		handler.removeMessages(MODULE_ORIENTATION);
		handler.sendEmptyMessage(MODULE_ORIENTATION);
	}
	
	/**
	 * Cancels a queued apply so that it cannot add the overlay back after the removal.
	 */
	private void scheduleRemove()
	{
		handler.removeMessages(MODULE_ORIENTATION);
		handler.sendEmptyMessage(MODULE_APPLIST);		
	}	

	
	/**
	 * Values 1 and 2 report onLockChanged(true) after the apply is posted. Any other value reports
	 * onLockChanged(false) before it is stored.
	 */
	public void setUserOrientation(int orientation)
	{		
		boolean bLockChanged = false;
		if(orientation == 1 || orientation == 2)
		{
			bLockChanged = true;
		}

		if(bLockChanged == false)
		{
			listener.onLockChanged(false);
		}
		
		storeUserOrientation(orientation);
		scheduleApply();
		
		if(bLockChanged)
		{
			listener.onLockChanged(true);
		}
	}
	
	private boolean keepLock	=	false;
	private void applyOrientationOverlay()
	{
		int  user_value = getUserOrientation();
		int top_package_value = getTopOrientation();

		// While the keyguard restricts input, no lock or overlay is applied and any existing
		// overlay is removed.
		if(keyguardManager.inKeyguardRestrictedInputMode())
		{
			logDebug("Screen lock!! setOrientationLock fail");
			removeOverlay();
			return;
		}

		WindowManager winManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(0,
				0,
				DeviceUtil.getOverlayType(WindowManager.LayoutParams.TYPE_TOAST),
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		lp.gravity = Gravity.TOP;
		lp.screenOrientation = user_value;

		// The previous overlay is always removed first, so overlayView is null after this block
		// and the branch below always adds a new view.
		if(overlayView != null)
		{
			winManager.updateViewLayout(overlayView, lp);
			winManager.removeViewImmediate(overlayView);
			overlayView = null;
		}

		applyRotationLock(user_value);

		if(top_package_value == 2)
		{
			if(overlayView == null)
			{
				overlayView = new View(context);
				winManager.addView(overlayView, lp);
			}
			else 
			{
				winManager.updateViewLayout(overlayView, lp);
			}

		}

		logDebug("user_value = "+ user_value +" top_package_value = "+top_package_value);
		listener.onOrientationChanged(userOrientation, topOrientation, user_value);
				
	}
	
	private void removeOverlay()
	{
		WindowManager winManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(0,
				0,
				DeviceUtil.getOverlayType(WindowManager.LayoutParams.TYPE_TOAST),
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		lp.gravity = Gravity.TOP;
		lp.screenOrientation = -1;

		if(overlayView != null)
		{
			winManager.updateViewLayout(overlayView, lp);
			winManager.removeView(overlayView);
			overlayView = null;
		}		
	}

	private void applyRotationLock(int orientation)
	{
		if(rotationLock != null)
		{
			rotationLock.lockRotation(orientation);
		}
	}
	
	/**
	 * Has no effect before start creates the lock. bLock stays in force until a later call clears
	 * it.
	 */
	public void setRotationLock(int orientation, boolean bLock)
	{
		if(rotationLock != null)
		{
			rotationLock.lockRotation(orientation);
			keepLock	=	bLock;
		}
	}
	
	/**
	 * These values are written from onResult and setUserOrientation and read on the handler
	 * thread, so each access holds the controller's monitor.
	 */
	private synchronized void storeUserOrientation(int orientation)
	{
		userOrientation	=	orientation;
	}
	
	private synchronized int getUserOrientation()
	{
		return	userOrientation;
	}
	
	private synchronized void storeTopOrientation(int orientation)
	{
		topOrientation	=	orientation;
	}

	private synchronized int getTopOrientation()
	{
		return  topOrientation;
	}	
	
	
	
	/**
	 * Each part is created only when it is absent, so repeated calls do not register the receiver
	 * twice.
	 */
	public void start()
	{
		if (rotationLock == null)
		{
			if(useSettingsLock)
				rotationLock = new SettingsRotationLock(context);
			else	
				rotationLock	 = new FreezeRotationLock(context);
			
			rotationLock.init();
		}

		if(receiver	== null)
		{
			receiver	=	new OrientationSettingReceiver();
			receiver.registerFilters();
		}
	}

	/**
	 * The removal is posted and runs later on the handler thread. start does not recreate appList,
	 * so onResult returns early after stop.
	 */
	public void stop()
	{
		scheduleRemove();
		
		if(appList != null)
		{
			appList.release();
			appList	=	null;
		}

		if(rotationLock != null )
		{
			rotationLock.release();
			rotationLock = null;
		}
		
		if(receiver	!= null)
		{
			receiver.unregister();
			receiver	= null;
		}
	}
	
	private void logDebug(String m)
	{
	}
}
