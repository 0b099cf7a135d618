/*
 * Answers device questions from Build.MANUFACTURER, Build.MODEL and Build.VERSION.SDK_INT so
 * callers can choose version- and maker-specific behaviour. Nothing is cached; each call reads
 * Build again. getOverlayType gives the overlay window type the popup views use, and the nested
 * classes match model names by prefix or by case-insensitive string ordering.
 */
package com.dornero.uvs.core.utils;

import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

public class DeviceUtil {


    	public static class ManufacturerCheck {
    		public static boolean isLg() {
    			// contains is case-sensitive, so only an exact-case "LGE" or "samsung" in the name
    			// matches; the other checks need the whole name to equal theirs, ignoring case.
    			return Build.MANUFACTURER.contains("LGE");
    		}
    		public static boolean isSamsung() {
    			return Build.MANUFACTURER.contains("samsung");
    		}
    		public static boolean isPantech() {
    			return Build.MANUFACTURER.compareToIgnoreCase("pantech") == 0;
    		}
    		public static boolean isHuawei() {
    			return Build.MANUFACTURER.compareToIgnoreCase("HUAWEI") == 0;
    		}
    		public static boolean isFoxconn() {
    			return Build.MANUFACTURER.compareToIgnoreCase("Foxconn") == 0;
    		}
    	}

	    public static boolean isOreoOrLater() {
	        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	    }
	    
	    public static boolean isPieOrLater() {
	        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
	    }
	    
	    public static boolean isAndroid11OrLater() {
	    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
	    }

		public static boolean isAndroid11() {
			// Only API level 30 itself, unlike isAndroid11OrLater.
			return Build.VERSION.SDK_INT == Build.VERSION_CODES.R;
		}

	    public static boolean isAndroid12OrLater() {
	    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
	    }

	    /**
	     * From Android 12 a split screen is divided along the display's longer side, whatever the
	     * orientation reported.
	     */
	    public static boolean useAspectRatioSplit() {
	    	return isAndroid12OrLater();
	    }
	
    public static boolean isSamsungPie() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) && ManufacturerCheck.isSamsung();
}
	public static boolean isSamsungOreo() {
		return isOreoOrLater() && ManufacturerCheck.isSamsung();
	}
	public static boolean isSamsungAndroid12() {
		return isAndroid12OrLater() && ManufacturerCheck.isSamsung();
	}

		public static boolean isSamsungAndroid11() {
			return isAndroid11() && ManufacturerCheck.isSamsung();
		}

	    public static boolean isLgeAndroid10() {
		// True for LG on API level 29 and every later level.
		return isQOrLater() && ManufacturerCheck.isLg();
	}
	
	public static boolean isLgeAndroid11() {
		return isAndroid11OrLater() && ManufacturerCheck.isLg();
	}
	
		public static boolean isQOrLater() {
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	}

	    
	    // return overlay window. 
	    // Android O+ : TYPE_APPLICATION_OVERLAY
	    // prior  O  : oldType
	    public static int getOverlayType(int oldType) {
	    	if(isOreoOrLater()) {
	    		// From O on the older overlay window types are not accepted for app windows.
	    		return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
	    	} else {
	    		return oldType;
	    	}
	    }
	    
	    public static class DeviceQuirks {
	    	public static boolean isKitKatOrLater() {
	    		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	    	}
	    	public static boolean needsDeviceWorkaround() {
	    		// Below KitKat the answer is false whatever the device.
	    		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
	    			return false;
	    		}

	    		if (ManufacturerCheck.isPantech()) {
	    			if (Build.MODEL.startsWith("IM-100")) {    				
	    				return true;
	    			}

	    			// compareToIgnoreCase > 0 means the model sorts after the reference string:
	    			// "IM-A880" matches "IM-A8", then '8' beats '7', so true; "IM-A87" is a
	    			// shorter prefix and sorts before, so false.
	    			return Build.MODEL.compareToIgnoreCase("IM-A871") > 0;
	    		}

	    		if (ManufacturerCheck.isSamsung()) {
	    			// Samsung: SHV- models after SHV-E241, GT-I models after GT-I9291, every SM-
	    			// and GT-N model; any other Samsung model is logged and gets false.
	    			if (Build.MODEL.startsWith("SHV-")) {
	    				return Build.MODEL.compareToIgnoreCase("SHV-E241") > 0;
	    			}

	    			if (Build.MODEL.startsWith("SM-")) {
	    				return true;
	    			}

	    			if (Build.MODEL.startsWith("GT-I")) {
	    				return Build.MODEL.compareToIgnoreCase("GT-I9291") > 0;
	    			}

	    			if (Build.MODEL.startsWith("GT-N")) {
	    				return true;
	    			}
	    			
	    			Log.e("Device", "Unknown SAMSUNG Model");
	    			return false;
	    		}

	    		if (ManufacturerCheck.isLg()) {
	    			if (Build.MODEL.startsWith("LG-F")) {
	    				// LG-F models count only after LG-F241; every other LG model is true.
	    				return Build.MODEL.compareToIgnoreCase("LG-F241") > 0;
	    			}
	    			return true;
	    		}
	    		
	    		if (ManufacturerCheck.isHuawei()) {
	    			// Huawei needs this exact model name.
	    			return Build.MODEL.compareToIgnoreCase("HW-SCL-L32") == 0;
	    		}    	

	    		if (ManufacturerCheck.isFoxconn()) {
	    			return true;
	    		}
	    		
	    		// Any manufacturer not checked above is logged and gets false.
	    		Log.e("Device", "Unknown Manufacturer");
	    		return false;
	    	}

	    	public static boolean isLegacyDevice() {
	    		return isBlacklistedModel();
	    	}

	    	/**
	    	 * Below Lollipop this is false; from Lollipop on it is true for every device except
	    	 * Samsung models starting with a listed prefix, so "SM-G800F" gives false and
	    	 * "SM-G900F" true, and non-Samsung devices always give true.
	    	 */
	    	public static boolean isBlacklistedModel() {
	    		final String[] whitelistModelName_s = {
	    				"SHV-E300",
	    				"GT-I9500",
	    				"GT-I9502",
	    				"SM-G800",
	    				"SM-J110",
	    				"SM-G530"
	    		};
	    			
	    		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
	    			return false;
	    		}


	    		if (ManufacturerCheck.isSamsung()) {    			
	    			for (String whiteModel : whitelistModelName_s) {

		    			if (Build.MODEL.startsWith(whiteModel)) {
		    				return false;
		    			}
	    			}
	    		}

	    		return true;
	    	}    	
	    }
	    
	    public static class GalaxyA315Check {
	    	/**
	    	 * 2 for a model starting with SM-A315, otherwise 1; isA315 compares against 2.
	    	 */
	    	public static int getModelVariant() {
	    		String galaxyA315Name_s[] = {
	    				"SM-A315",
	    		};
	
	    		for (String model : galaxyA315Name_s) {
	    			if (Build.MODEL.startsWith(model)) {    				
	    				return 2;
	    			}
	    		}
	    			
	    		return 1;
	
	    	}
	
	
	    	public static boolean isA315() {
	    		return getModelVariant() == 2;
	    	}
	    }
}
