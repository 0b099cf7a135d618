/*
 * Maps a package name to a short ticket name through a fixed table, returning "Uvs" and logging an
 * error when nothing matches.
 */
package com.dornero.uvs.core.remote;

import android.util.Log;

public class RemoteTicket {
    
    
    public static class OldTicket{
        final static AppEntry [] ENTRIES = {
            new AppEntry("com.dornero.uvs.carlink", "Uvs"),
            new AppEntry("com.dornero.uvs.ylink", "O"),
            new AppEntry("com.dornero.uvs.ylink.edu", "Rms")
        };
        public static String ticketFor(String packageName) {

            String name = null;
            // Linear search where the first match wins; a null or unknown package matches no entry
            // and falls to the default.
            for(AppEntry entry : ENTRIES){
                if(entry.packageName.equals(packageName)){
                    name = entry.ticketName;
                    break;
                }
            }
            if(name == null){
                name = "Uvs";
                
                Log.e("UVSRemoteTicket.Old", "Cannot find matched NAME");
            }
            return name;
        }
    }

    static class AppEntry{
        String packageName;
        String ticketName;
        
        AppEntry(String packageName, String ticketName){
            this.packageName = packageName;
            this.ticketName = ticketName;
        }
    }
}
