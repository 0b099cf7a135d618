/*
 * Static fields for a port, codes and reason texts; the numeric fields are not assigned here.
 * Building a UIString copies each UIStringDefaults text. It throws IllegalStateException if
 * initialized is false or any text is null, so the defaults must be filled and the flag set first.
 * getReason maps a numeric reason to one of the copied texts.
 */
package com.dornero.uvs.core;

public final class UIConstants{
	
	public static int serverPort;
	public static int codeB;
	public static int codeC;
	
	public static class Codes{
		public static class BasicCodes{
			public static int popupFixViewLayout;
		}
		public static class ExtendedCodes{
			public static int blockingHoleViewId;
			public static int blockingViewLayout;			
		}
	}
	
	public static class UIString{
		public String language = "en";
		public String country = "";

		public String reasonNotSet;
		public String reasonNotSetOther;
		public String reasonInvalidLicense;
		public String reasonLowBattery;
		public String reasonNotPreferred;
		public String reasonNotSupported;
		public String reasonByUser;

		/**
		* Gets the reason text.
		* @param reason the reason
		* @return the reason text
		*/
		public String getReason(int reason){
			// Codes 1, 2, 3, 4, 5, 7 and 8 map to texts, and any other value, 6 included, throws.
			// For example, getReason(2) returns the low-battery text.
			switch (reason) {
			case 1:
				return reasonByUser;
			case 4:
				return reasonNotSet;
			case 5:
				return reasonNotSetOther;
			case 3:
				return reasonInvalidLicense;
			case 2:
				return reasonLowBattery;
			case 7:
				return reasonNotPreferred;
			case 8:
				return reasonNotSupported;
			default:
				throw new IllegalArgumentException("invalid reason "+ reason);
			}
		}

		public UIString() {		
			if( !UIStringDefaults.initialized ) throw new IllegalStateException(" initialize first UIString ");


			reasonByUser= UIStringDefaults.reasonByUser;
			checkNotNull(reasonByUser);

			this.reasonNotSet= UIStringDefaults.reasonNotSet;
			checkNotNull(reasonNotSet);

			this.reasonNotSetOther= UIStringDefaults.reasonNotSetOther;
			checkNotNull(reasonNotSetOther);

			this.reasonInvalidLicense= UIStringDefaults.reasonInvalidLicense;
			checkNotNull(reasonInvalidLicense);

			this.reasonLowBattery= UIStringDefaults.reasonLowBattery;
			checkNotNull(reasonLowBattery);
			
			this.reasonNotPreferred= UIStringDefaults.reasonNotPreferred;
			checkNotNull(reasonNotPreferred);
			
			this.reasonNotSupported= UIStringDefaults.reasonNotSupported;
			checkNotNull(reasonNotSupported);
			
		}
		private void checkNotNull(String str) {
			if( str==null ) throw new IllegalStateException("String is null");
		}
		@Override
		public String toString() {
			// Only reasonNotSet appears in the text, next to language and country.
			return "UIStringEx=[lang="+language+",country="+country+",text="+this.reasonNotSet+"]";
		}

	}

	public static class UIStringDefaults {
		/**
		 * Code that fills these texts must set this to true before any UIString is built.
		 */
		public static boolean initialized= false;
		public static String reasonByUser="by user";
		public static String reasonNotSet= "Not setted" ;
		public static String reasonNotSetOther= "Not setted" ;
		public static String reasonInvalidLicense="Invalid license";
		public static String reasonLowBattery= "low_battery";
		public static String reasonNotPreferred="Not Preferred";
		public static String reasonNotSupported="NOT SUPPORT";
		
	}

}
