/*
 * Locks and unlocks screen rotation by calling the window manager's freezeRotation and
 * thawRotation through reflection. init resolves the service proxy and both methods. lockRotation
 * and unlockRotation do nothing while the method or service they need is unresolved. release
 * undoes the lock and drops the references.
 */
package com.dornero.uvs.core.control.rotation;

import android.content.Context;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;

public class FreezeRotationLock implements RotationLock {

	public FreezeRotationLock(Context c) 
	{
		context		=	c;
	}
	
    Context context = null;
    
	Method freezeMethod =	null;
	Method thawMethod =	null;
	Object windowService	=	null;
    
    private int rotationMode = 0;
    
	@Override
	public void init() 
	{
		// ServiceManager.getService("window") returns a binder, and the nested Stub class's
		// asInterface turns it into the proxy the methods are invoked on. Any failure is printed
		// and leaves the remaining fields null.
		try {
			Class smClass =	Class.forName("android.os.ServiceManager");
			Class interfaceClass =	Class.forName("android.view.IWindowManager");
			Class stubClass = null;
			Class [] interClasses =	interfaceClass.getClasses();
			int i= 0;
			for(i=0;i<interClasses.length;i++)
			{
				if(interClasses[i].getSimpleName().compareTo("Stub") == 0)
					stubClass =	interClasses[i];
			}	

			if(stubClass == null)
			{
				Log.e("eng-org-auth", " init() stub null error");
				return;
			}
	
			Method getServiceMethod 	=	smClass.getMethod("getService", new Class [] {String.class});
			Method asInterfaceMethod 	= 	stubClass.getMethod("asInterface", new Class[] {IBinder.class});

			freezeMethod =	interfaceClass.getMethod("freezeRotation", new Class [] {Integer.TYPE});
			thawMethod =	interfaceClass.getMethod("thawRotation", (Class[])null);

			windowService =	asInterfaceMethod.invoke(null, getServiceMethod.invoke(null, "window"));


		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void release() 
	{
		// rotationMode stays 0 within this class, so release takes the second branch.
		// lockRotation(1) freezes with argument 0, then the thaw follows.
		if(rotationMode == 1)
		{
			unlockRotation();
		}
		else
		{
			lockRotation(1);
			unlockRotation();
		}

		if(freezeMethod != null)
		{
			freezeMethod =	null;
		}

		if(windowService != null		)
		{
			windowService	=	null;
		}

		if(thawMethod != null )
		{
			thawMethod =	null;
		}	
	}

	@Override
	public void lockRotation(int orientation) 
	{
		// A value of 0 thaws instead of freezing. Any other value freezes: 2 passes 1 to
		// freezeRotation, and every other value passes 0.
		if(orientation == 0)
		{
			Log.e("eng-org-auth", "user input both!!  freezeRotation fail");
			unlockRotation();
			return;
		}

		int argument = orientation == 2 ? 1 : 0;

		try {
			if(freezeMethod != null		&&	windowService != null)
				freezeMethod.invoke(windowService, argument);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    private void unlockRotation()
    {
    	try {
    		if(thawMethod != null	&&	windowService != null)
    			thawMethod.invoke(windowService, (Object [])null);
		} catch (Exception e) {
			e.printStackTrace();
		}    	
    }
}
