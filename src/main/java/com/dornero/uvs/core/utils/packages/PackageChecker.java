/*
 * Checks three packages (the context's own package, the package named by getUvsPackageName and the
 * proxy package) for installation and required permissions, and tracks which have a newer version
 * reported through WebClient callbacks. The constructor builds the fixed entry list and registers
 * this object as the WebClient's package listener. checkPackages marks clones, so its results
 * never touch the stored entries, while onPackage updates stored entries in place. A
 * PackageCheckListener hears of each outdated package and of the end of the check when the
 * callback for the last index arrives.
 */
package com.dornero.uvs.core.utils.packages;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dornero.uvs.core.web.WebClient;
import com.dornero.uvs.core.web.WebClient.PackageListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;

public class PackageChecker implements PackageListener
{
    /**
     * Entries are added in index order 0, 1, 2, so list position and getIndex agree; checkPackages
     * and checkCompleted rely on that.
     */
    ArrayList<PackageEntry> entries = new ArrayList<PackageEntry>();
    WebClient registrar = new WebClient();
    private PackageCheckListener listener = null;
    private Context context = null;
	private Timer timer;
	
    /**
     * Tracks one watched package: its name, its slot in the result arrays, an optional permission
     * that must be declared, and a single state value, where setting one state replaces any
     * earlier one.
     */
    public static class PackageEntry implements Cloneable
    {
        PackageEntry(String packageName, int index, String requiredPermission)
        {
            this.packageName = packageName;
            this.index = index;	
            this.requiredPermission = requiredPermission;
        }

        @Override
		public Object clone()
        {
            Object object = null;
            try
            {
                // A field-by-field copy; the fields are primitives and strings, so marking the
                // copy leaves the original's state unchanged. On failure the error is logged and
                // null is returned.
                object = super.clone();
            }
            catch (Exception e)
            {
            	Log.e("UVSPackageManager", "can't clone object");
            }
            return object;
        }

        public void setUpdate(boolean update, String updateMessage, int updateVersion)
        {
        	// Turning update off resets state to default, which also clears any not-installed or
        	// invalid mark, along with the message and version.
        	if (update)
        	{
        		state = STATE_UPDATE;
        		this.updateMessage = updateMessage;
        		this.updateVersion = updateVersion;
        	}
        	else
        	{
        		state = STATE_DEFAULT;
        		this.updateMessage = "";
        		this.updateVersion = 0;
        	}
        }

        void markNotInstalled()
        {
            state = STATE_NOT_INSTALLED;
        }

        void markInvalid()
        {
            state = STATE_INVALID;
        }

        public boolean hasUpdate()
        {
            return state == STATE_UPDATE;
        }

        public boolean isNotInstalled()
        {
            return state == STATE_NOT_INSTALLED;
        }

        public boolean isInvalid()
        {
            return state == STATE_INVALID;
        }

        public int getUpdateVersion()
        {
            return updateVersion;
        }

        public String getPackageName()
        {
            return packageName;
        }

        public int getIndex()
        {
            return index;
        }

        public String getRequiredPermission()
        {
            return requiredPermission;
        }

        @Override
		public String toString()
        {
            // State is printed as its number, for example package=[1, name, 4] for an entry with
            // an update.
            return new StringBuilder().append("package=[").append(index).append(", ").append(packageName).append(", ").append(state).append("]").toString();
        }

        String packageName;
        String updateMessage;
        int updateVersion;
        int index;
        int state = STATE_DEFAULT;
        String requiredPermission = null;
        
            /**
             * States are exclusive values, not combined flags: every mark assigns state outright.
             */
            static final int STATE_DEFAULT = 0;
            static final int STATE_NOT_INSTALLED = 1;
            static final int STATE_INVALID = 2;
            static final int STATE_UPDATE = 4;
    }

    private void addEntry(String packageName, int index, String permission) 
    {
		PackageEntry pe = new PackageEntry(packageName, index, permission);              
		entries.add(pe);    	
    }
    
    public PackageChecker(Context ctx, PackageCheckListener listener)
    {
    	context = ctx;
    	
    	this.listener = listener;
        // The three names fill slots 0, 1 and 2; only slot 1 carries a permission that must be
        // declared on the device.
        String SERVICE_PACKAGE_NAME = context.getPackageName();
        String VPN_USER_PACKAGE_NAME = UvsPackageUtil.getProxyPackage();
        String VPN_PACKAGE_NAME = UvsPackageUtil.getInstance().getUvsPackageName();

        addEntry(SERVICE_PACKAGE_NAME, 0, null);
        addEntry(VPN_PACKAGE_NAME, 1, "com.dornero.uvs.permission.ENGINE");
        addEntry(VPN_USER_PACKAGE_NAME, 2, null);

        // WebClient results come back through onPackage and onPackageError.
        registrar.setPackageListener(this);

    }
    
	private boolean isPermissionDeclared(String permission)
    {
		PackageManager pm = context.getPackageManager();
		try
		{
		  	// getPermissionInfo throws NameNotFoundException when nothing installed defines the
		  	// permission, so reaching the return means it is declared.
		  	pm.getPermissionInfo (permission, PackageManager.GET_META_DATA);
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
		   	Log.e("UVSPackageManager", "required permission was NOT found");
		   	return false;
		}
		return true;
   }

    /**
     * Returns fresh copies of the three entries carrying this check's marks. The copies start from
     * the stored state, so an entry flagged for update keeps that flag unless a mark below
     * overwrites it.
     */
    public PackageEntry[] checkPackages()
    {
        // The fixed size of three matches the constructor's three entries.
        PackageEntry[] pis = new PackageEntry[3];
        pis[0] = (PackageEntry)entries.get(0).clone();
        pis[1] = (PackageEntry)entries.get(1).clone();
        pis[2] = (PackageEntry)entries.get(2).clone();
        Iterator<PackageEntry> iter =entries.iterator();
        PackageEntry ent;

        while (iter.hasNext())
        {
           ent = iter.next();

           // A missing package is marked not installed, replacing any state copied from the stored
           // entry.
           if (getInstalledPackageInfo(ent.getPackageName()) == null)
           {
               Log.i("UVSPackageManager", "checkPackagesInstalled : NotInstalled : " + ent);
               pis[ent.getIndex()].markNotInstalled();
               Log.i("UVSPackageManager", "pis["+ent.getIndex()+"] = "+pis[ent.getIndex()].state);
           }
           else
           {
        	   
        	   // check permission of declared one.
        	   if (ent.getRequiredPermission() != null)
        	   {
	               // For example, if slot 1 is installed but no package defines the ENGINE
	               // permission, the copy of slot 1 becomes invalid.
	               boolean isPermissionDeclared = isPermissionDeclared(ent.getRequiredPermission());
	               if (!isPermissionDeclared)
	               {
	            	   pis[ent.getIndex()].markInvalid();
		               Log.i("UVSPackageManager", "pis["+ent.getIndex()+"] = "+pis[ent.getIndex()].state);
	               }
        	   }
        	   
        	   // On every installed entry's pass, slot 2's package is asked whether it holds the
        	   // ENGINE permission, and its copy is marked invalid when denied. Slot 2 is visited
        	   // last, so if it is not installed, its own not-installed mark replaces any invalid
        	   // mark set on earlier passes.
        	   PackageManager pm = context.getPackageManager();
        	   PackageEntry ent2 = entries.get(2);
        	   int checkPM = pm.checkPermission("com.dornero.uvs.permission.ENGINE", ent2.getPackageName());

        	   if (checkPM == PackageManager.PERMISSION_DENIED)
        		   pis[ent2.getIndex()].markInvalid();
           }
        }

        return pis;
    }
    
    private void cancelTimer()
    {     	
    	if (timer != null)
    	{
    		timer.cancel();
    	}
    }
    
    public void stop()
    {
    	cancelTimer();
    	registrar.cancel();
    }

    /**
     * Returns the first stored entry in slot order that has an update, or null. It reads the
     * stored entries, which onPackage updates, not the copies from checkPackages.
     */
    public PackageEntry findActiveEntry()
    {
        PackageEntry entry = null;
        Iterator<PackageEntry> iter = entries.iterator();

        while (iter.hasNext())
        {
        	PackageEntry pe = iter.next();

            if (pe.hasUpdate())
            {
                entry = pe;
                break;
            }        	
        }
        return entry;
    }

    /**
     * Counts first so the array is exactly sized, then fills it in slot order. It returns null
     * rather than an empty array when nothing has an update.
     */
    public PackageEntry[] getActiveEntries()
    {
        int count = 0;      
        Iterator<PackageEntry> iter = entries.iterator();

        while (iter.hasNext())
        {
        	PackageEntry pe = iter.next();

            if (pe.hasUpdate())
            {
            	count++;
            }        	
        }
            
        if (count > 0)
        {
        	PackageEntry[] result = new PackageEntry[count];  
            count = 0;
            iter = entries.iterator();
            
            while (iter.hasNext())
            {
            	PackageEntry pe = iter.next();
            	
                if (pe.hasUpdate())
                {
                	result[count] = pe;
                	++count;
                }
            }
                
            return result;
        }
        else
        {
        	return null;
        }
    }

    /**
     * Returns the first package, in the known list's order, that is installed and is not the
     * getUvsPackageName package, or null if there is none.
     */
    public String findInvalidPackage()
    {
    	ArrayList<String> knownPackages = UvsPackageUtil.getKnownPackages();
    	String exceptPackage = UvsPackageUtil.getInstance().getUvsPackageName();
    	
    	Iterator<String> iter = knownPackages.iterator();
    	
    	while (iter.hasNext()) 
    	{
    		PackageInfo info;
			String pkgName = iter.next();

			info = getInstalledPackageInfo(pkgName);

			if (info != null && !exceptPackage.equals(pkgName))
			{
				Log.e("UVSPackageManager", "checkInvalidPackagesInstalled : invalid package installed : " + pkgName);
				return pkgName;
			}

		}
    	
    	return null;
    }

    /**
     * Matches entries by package name, not by the index argument. For example, installed
     * versionCode 5 against a reported 7 marks an update and notifies the listener, while 7
     * against 7 leaves the entry unchanged. An existing update flag is never cleared here.
     */
    private void checkVersion(int index, String pkgName, int updateVersion, String updateMessage)
    {
        Iterator<PackageEntry> iter = entries.iterator();

        PackageEntry ent;
        
        while (iter.hasNext())
        {
        	ent = iter.next();
        	if (ent.getPackageName().equals(pkgName))
        	{        		
        		PackageInfo info = getInstalledPackageInfo(ent.getPackageName());
        	
        		if (info != null)
        		{
        			if (info.versionCode < updateVersion)
					{		
						ent.setUpdate(true, updateMessage, updateVersion);
						if (listener != null)
						{
							listener.onPackageUpdate(ent.getIndex(), ent.getPackageName(), updateMessage);
						}						
					}
				}
				else
				{
					Log.e("UVSPackageManager", "App is not found???????????????????");
				}
        		
        	}
        
        }
 
    }

    @Override
	public void onPackage(int index, String pkgName, int versionCode, String versionMessage)
    {
    	checkVersion(index, pkgName, versionCode, versionMessage);
    	// Completion is judged by index alone, so if results arrive out of order, the check can
    	// end before earlier indices have reported.
    	checkCompleted(index);
    }

	@Override
	public void onPackageError(int index, String packageName)
	{
		Log.e("UVSPackageManager", "Package " + packageName + " was not found");
    	checkCompleted(index);	
	}
	
	/**
	 * Fires onCheckFinished(true) only for the last index, which is 2 with three entries. Errors
	 * also reach here through onPackageError, so a failed lookup of the last package still ends
	 * the check with true.
	 */
	private synchronized void checkCompleted(int index)
	{
    	if (index == entries.size()-1)
    	{        		
			cancelTimer();
			if (listener != null)
				listener.onCheckFinished(true);
    	}		 
	}
	
    /**
     * Returns null instead of throwing when the package is not installed. Flag 0 requests basic
     * info only, which is enough for versionCode.
     */
    public PackageInfo getInstalledPackageInfo(String pkgName)
    {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = null;

        try
        {
            info = pm.getPackageInfo(pkgName, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            info = null;
        }

        return info;
    }  
    
	/**
	 * onPackageUpdate fires once for each reported package found outdated, while onCheckFinished
	 * always receives true.
	 */
	public static interface PackageCheckListener
	{
		public void onCheckFinished(boolean success);
	    public void onPackageUpdate(int index, String pkgName, String updateDescription);
	}
    
}
