/*
 * Freezes or thaws screen rotation by calling the window manager's hidden freezeRotation and
 * thawRotation through reflection. initialize looks up the window service binder and both methods;
 * if any step fails the fields stay null and setLock and thaw silently do nothing.
 */
package com.dornero.uvs.core.control.rotation;

import android.content.Context;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;

public class ReflectionRotationLock implements RotationLock{
	Object windowService ;
	Method freezeMethod;
	Method thawMethod;
	Context context;
	
	public ReflectionRotationLock(Context context){
		this.windowService = null; 
		this.freezeMethod = null;
		this.thawMethod = null;
		this.context = context;
	}
	
	@Override
	public void initialize() {
		Class<?> stub = null;
		try {
			Class<?> serviceManager = Class.forName("android.os.ServiceManager");
			Class<?> windowManager = Class.forName("android.view.IWindowManager");
			Class<?>[] classes = windowManager.getClasses();
			for(Class<?> c : classes){
				// The nested class named Stub supplies asInterface, which wraps the raw binder
				// from ServiceManager.getService("window") into a proxy the two methods can be
				// invoked on.
				if(c.getSimpleName().compareTo("Stub")==0){
					stub = c;
					break;
				}
			}
			if(stub==null){
				Log.e("eng-org-auth", " init() stub null error");
				return;
			}
			
			Method _getService = serviceManager.getMethod("getService", String.class);
			Method _asInterface = stub.getMethod("asInterface", IBinder.class);
			this.freezeMethod = windowManager.getMethod("freezeRotation", int.class);
			this.thawMethod = windowManager.getMethod("thawRotation");
			Object tempObj = _getService.invoke(null,new Object[]{"window"});
			this.windowService = _asInterface.invoke(null,new Object[] { tempObj});
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private int lockState = 0;
	
	@Override
	public void release() {
		// Both branches end in thaw, so release leaves rotation unfrozen; the else branch freezes
		// with value 0 first.
		if(lockState==1){
			thaw();
		}
		else{
			setLock(1);
			thaw();
		}
		if (this.freezeMethod != null) {
			this.freezeMethod = null;
		}

		if (this.windowService != null) {
			this.windowService = null;
		}
		
		if(this.thawMethod!= null) {
			this.freezeMethod = null;
		}
	}

	@Override
	public void setLock(int orientation) {
		// 0 : both orientations allowed, so rotation is thawed
		if (orientation == 0) {
			Log.e("eng-org-auth", "user input both!!  freezeRotation fail");
			thaw();
			return;
		}
		
		// Only 2 freezes with 1; every other non-zero value, such as 1 or -1, freezes with 0.
		int setValue = 1;
		if (orientation != 2) {
			setValue = 0;
		}
		try {
			// A failed invocation is printed and swallowed, so callers cannot tell whether the
			// freeze took effect.
			if (this.freezeMethod != null && this.windowService != null) {
				this.freezeMethod.invoke(this.windowService, setValue);
			} 

		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	private void thaw() {
		try {
			if (this.thawMethod != null && this.windowService != null) {
				this.thawMethod.invoke(this.windowService);
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
