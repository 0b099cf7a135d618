/*
 * Holds the properties a connected sink reports: authentication data, protocol and app versions,
 * device type, and feature flags for media sharing, audio, AOAP, UI and driving options. Most
 * members are plain setters and getters filled in by the caller. Three values are derived: the
 * protocol number built from major and minor, the version string rebuilt from three integer parts,
 * and the auth id. The auth id is computed lazily from the auth type together with the token, raw
 * length or MAC, then cached. toString gathers everything into one log line.
 */
package com.dornero.uvs.core.sink;

import com.dornero.uvs.core.UIStrings;
import com.dornero.uvs.core.mediashare.AudioUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SinkInfo {
	public enum SubType { INVALID, APP, LIB }
	public enum DeviceType { INVALID, SMARTCAR, CARLINK, YLINK, YLINK_EDU }

	/**
	 * Always 16 bytes; setAuthToken overwrites it in place, and getAuthToken hands out this same
	 * array.
	 */
	private byte[] authToken = new byte[16];
	/**
	 * 0 selects the MAC address, 1 the first 12 token bytes and 2 the first rawLength token bytes;
	 * see computeAuthId.
	 */
	private int authType;
	/**
	 * Null until getAuthId first runs computeAuthId; after that the cached value is returned even
	 * if the auth type, token or MAC change later.
	 */
	private String authId;
	/**
	 * Number of token bytes used for auth type 2; it must not exceed 16, or computeAuthId indexes
	 * past the end of the token.
	 */
	private int rawLength;
	private String macAddress;
	private UIStrings.UIStringSet uiString = null;
	private DeviceType deviceType;
	private SubType subType;
	private String version;
	private boolean mediaShare = false;
	private boolean advancedDisconnection = false;
	private int audioPref = AudioUtils.SOURCE_ALL;
	private boolean silenceTransfer = false;
	/**
	 * Appears in toString only while silenceTransfer is false.
	 */
	private int silenceTimeout = 10;
	private int aoapVersion = 0;
	private boolean aoapHid = false;
	private boolean aoapAudio = false;
	private boolean showWhiteList = false;
	private boolean safeDriving = false;
	private boolean orientationWarning = false;
	private DeviceInfo capabilities;
	private boolean vendorBtn = false;
	private boolean pip = false;
	/**
	 * Major, minor and point of the app version, kept in step with the version string by
	 * setVersionParts.
	 */
	private int [] versionParts = new int[3];
	// major * 10 + minor
	private int protocolVersion = 9;
	private short majorVersion = 0;
	private short minorVersion = 0;
	/**
	 * Kept apart from authId; nothing in this class derives one from the other.
	 */
	private ArrayList<String> authIds;
	private Pattern versionPattern;


	public SinkInfo() {
		authType = 0;
		authId = null;
		capabilities = new DeviceInfo();
		// Every new instance reports version "0.8.20" until setVersion or setVersionParts replaces
		// it.
		setVersionParts(0,8,20);
		// Needs exactly three dot-separated digit runs, because setVersion uses matches() rather
		// than find().
		versionPattern = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");
		authIds = new ArrayList<String>();
		authIds.clear();
	}
	
	public DeviceInfo getCapabilities() {
		return capabilities;
	}

	static public String getAuthTypeName(int type) {
		return type == 0 ? "MAC" : type == 1 ? "UUID" : type == 2 ? "RAW" : "???";
	}

	private String supportLabel(boolean support) {
		return support ? "Support" : "X";
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();

		b.append("UVSSinkInfo={ ");
		b.append("Protocol=").append(majorVersion).append(".").append(minorVersion);
		b.append("(").append(protocolVersion).append(")");
		// Calling getAuthId here computes and caches authId if it is still null, so logging has
		// that side effect.
		b.append(",Auth=[").append(getAuthTypeName(authType)).append(":").append(getAuthId()).append("(").append(rawLength).append(")").append("]");
		b.append(",MAC=").append(macAddress);
		b.append(",Type=[").append(deviceType).append(",sub=").append(subType).append(",ver=").append(version).append("]");
		b.append(",").append(capabilities);
		b.append(",MediaShare=").append(mediaShare ? "O" : "X");
		b.append(",Audio=[pref=").append(AudioUtils.getCodecName(audioPref));
		b.append(",Silence=[").append(silenceTransfer ? "Transfer" : "No");
		// The timeout is printed only when silence is not transferred, e.g. "Silence=[No(10)]"
		// with the defaults.
		if (!silenceTransfer) {
			b.append("(").append(silenceTimeout).append(")");
		}
		b.append("]");
		
		b.append(",AOAP=[Ver=").append(aoapVersion).append(",HID=").append(supportLabel(aoapHid)).append(",Audio=").append(supportLabel(aoapAudio)).append("]");
		b.append(",AdvancedDisconnection=").append(supportLabel(advancedDisconnection));
		if (uiString == null) {
			b.append(",UIString=N/A");
		} else {
			b.append(",UIString=").append(uiString);
		}
		b.append(",UI=[VendorBtn=").append(supportLabel(vendorBtn)).append(",PIP=").append(supportLabel(pip)).append("]");
		b.append(",TempOptions=[");
		b.append("OrientationWarning=").append(supportLabel(orientationWarning));
		b.append("]");
		b.append("}");

		return b.toString();
	}

	public void setAuthType(int type) {
		authType = type;
	}
	public int getAuthType() {
		return authType;
	}

	public void setRawLength(int rawLength) {
		this.rawLength = rawLength;
	}
	public int getRawLength() {
		return rawLength;
	}

	/**
	 * Lazy: the first call fills authId from the current auth type. computeAuthId leaves it null
	 * for types other than 0 to 2, and in that case every call recomputes.
	 */
	public String getAuthId() {
		if (authId == null) {
			computeAuthId();
		}
		return authId;
	}
	public void setAuthId(String id) {
	}

	public void setMacAddress(String macaddress) {
		this.macAddress = macaddress;
	}
	public String getMacAddress() {
		return macAddress;
	}
	public void setMacAddressAlias(String macaddress) {
		this.setMacAddress(macaddress);
	}
	/**
	 * Copies exactly 16 bytes starting at offset, so the source needs at least offset + 16 bytes
	 * or arraycopy throws IndexOutOfBoundsException.
	 */
	public void setAuthToken(byte[] authToken, int offset) {
		System.arraycopy(authToken, offset, this.authToken, 0, 16);
	}
	public byte[] getAuthToken() {
		return authToken;
	}
	public void addAuthId(String authId){
		this.authIds.add(authId);
	}
	public String getAuthIdAt(int position){
		// Throws IndexOutOfBoundsException when position is not below getAuthIdCount().
		return this.authIds.get(position);
	}
	public int getAuthIdCount(){
		return this.authIds.size();
	}
	public void setProtocolVersion(short majorVersion, short minorVersion) {
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		// For example, major 3 and minor 0 give 30, the threshold isProtocolAtLeast30 tests.
		// Before any call the number is 9, while the major and minor print as 0.0.
		this.protocolVersion = majorVersion*10 + minorVersion;
	}
	public boolean isProtocolAtLeast30() {
		return getProtocolVersion() >= 30 ? true : false;
	}
	public int getProtocolVersion() {
		return protocolVersion;
	}
	//String - Major.Minor
	public String getProtocolString() {
		return Integer.toString(majorVersion) + "." + Integer.toString(minorVersion);
	}
	
	public void setDeviceType(String strType) {
		try {
			// Only an unknown name falls back to INVALID; valueOf throws NullPointerException for
			// a null name, which this catch does not handle.
			deviceType = DeviceType.valueOf(strType);
		} catch (IllegalArgumentException e) {
			deviceType = DeviceType.INVALID;
		}
	}
	public String getDeviceTypeName() {
		// deviceType has no default, so calling this before setDeviceType throws
		// NullPointerException.
		return deviceType.toString();
	}

	public void setSubType(String strType) {
		try {
			subType = SubType.valueOf(strType);
		} catch (IllegalArgumentException e) {
			subType = SubType.INVALID;
		}
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String str) {
		// For example, "1.2.3" gives parts 1, 2 and 3. "1.2" or "v1.2.3" throws
		// IllegalArgumentException and leaves the previous version unchanged. A digit run too
		// large for int makes parseInt throw NumberFormatException.
		Matcher m = versionPattern.matcher(str);
		if(m.matches()){
			int major = Integer.parseInt(m.group(1));
			int minor = Integer.parseInt(m.group(2));
			int point = Integer.parseInt(m.group(3));
			this.setVersionParts(major,minor,point);
		} else 	{
			throw new IllegalArgumentException("It's not a version format");
		}        
	}

	public int getVersionPart(int position){
		// Position 0 is major, 1 minor and 2 point; any other position throws
		// ArrayIndexOutOfBoundsException.
		return this.versionParts[position];
	}

	public void setVersionParts(int major, int minor, int point){
		this.versionParts[0] = major;
		this.versionParts[1] = minor;
		this.versionParts[2] = point;
		// Rebuilt from the integers, so leading zeros in parsed text are dropped: "01.2.3" is
		// stored as "1.2.3".
		this.version = Integer.toString(major)+"."+Integer.toString(minor)+"."+Integer.toString(point);
	}

	public void setMediaShare(boolean flag) {
		mediaShare = flag;
	}
	public boolean getMediaShare() {
		return mediaShare;
	}
	
	public void setAdvancedDisconnection(boolean flag) {
		advancedDisconnection = flag;
	}

	public boolean getAdvancedDisconnection() {
		return advancedDisconnection;
	}

	public void setAudioPref(int flag) {
		audioPref = flag;
	}
	
	public int getAudioPref() {
		return audioPref;
	}

	public void setSilenceTransfer(boolean flag) {
		silenceTransfer = flag;
	}
	
	public void setSilenceTimeout(int flag) {
		silenceTimeout = flag;
	}

	public boolean getSilenceTransfer() {
		return silenceTransfer;
	}
	
	public int getSilenceTimeout() {
		return silenceTimeout;
	}

	public void setAoapVersion(int version) {
		aoapVersion = version;
	}

	public void setAoapHid(boolean flag) {
		aoapHid = flag;
	}

	public boolean getAoapHid() {
		return aoapHid;
	}

	public void setAoapAudio(boolean flag) {
		aoapAudio = flag;
	}

	public boolean isPcsinkKey() {
		char pcsinkKey[] = {'P','C','S','I','N','K'};
		// For non-MAC auth types, only the auth id's first six characters are compared, so any id
		// that starts with the key matches.
		if(this.getAuthType() != 0){
			String str = this.getAuthId();
			if (str == null || str.length() < pcsinkKey.length) {
				return false;
			}
			for(int i=0; i<pcsinkKey.length; i++) {
				if(pcsinkKey[i] != str.charAt(i)) {
					return false;
				}
			}
			return true;
		}else{
			// For MAC auth, a MAC-style string is built from the six letters' character codes as
			// two uppercase hex digits each, joined by hyphens. macAddress must equal it exactly,
			// including case.
			String key = String.format("%02X-%02X-%02X-%02X-%02X-%02X", (byte)pcsinkKey[0],
					(byte)pcsinkKey[1],(byte)pcsinkKey[2],(byte)pcsinkKey[3],
					(byte)pcsinkKey[4],(byte)pcsinkKey[5]);
			if(macAddress.compareTo(key) == 0){
				return true;
			} else {
				return false;
			}
		}
	}

	public String getCapabilitiesString() {
		return capabilities.getDottedId();
	}

	public void setShowWhiteList(boolean flag) {
		showWhiteList = flag;
	}

	public void setSafeDriving(boolean flag) {
		safeDriving = flag;
	}

	public boolean getVendorBtn() {
		return vendorBtn;
	}

	public void setVendorBtn(boolean flag) {
		vendorBtn = flag;
	}
	
	public boolean getPip() {
		return pip;
	}

	public void setPip(boolean flag) {
		pip = flag;
	}
	
	public boolean getOrientationWarning() {
		return orientationWarning;
	}

	public void setOrientationWarning(boolean flag) {
		orientationWarning = flag;
	}

	public UIStrings.UIStringSet getUiString() {
		return uiString;
	}

	public void setUiString(UIStrings.UIStringSet uiString) {
		this.uiString = uiString;
	}

	/**
	 * Fills authId from the current auth type; it is reached through getAuthId so the result is
	 * cached.
	 */
	private void computeAuthId() {
		String str = null;
		int idx;
		if (getAuthType() == 0) {
			str = getMacAddress();
		} else if (getAuthType() == 1) {
			byte[] uuid = getAuthToken();
			StringBuilder b = new StringBuilder();
			// Type 1 reads token bytes 0 to 11 as characters in pairs joined by hyphens, e.g.
			// bytes spelling "AABBCCDDEEFF" give "AA-BB-CC-DD-EE-FF". Bytes 12 to 15 are ignored.
			// Each byte is cast straight to char, so only values 0 to 127 map to their ASCII
			// character.
			b.append((char)uuid[0]).append((char)uuid[1]).append("-");
			b.append((char)uuid[2]).append((char)uuid[3]).append("-");
			b.append((char)uuid[4]).append((char)uuid[5]).append("-");
			b.append((char)uuid[6]).append((char)uuid[7]).append("-");
			b.append((char)uuid[8]).append((char)uuid[9]).append("-");
			b.append((char)uuid[10]).append((char)uuid[11]);
			str = b.toString();
		} else if (getAuthType() == 2) {
			byte[] data = getAuthToken();
			StringBuilder b = new StringBuilder();
			// Type 2 takes the first rawLength bytes as one character each; a rawLength of 0
			// yields an empty string rather than null.
			for (idx = 0; idx < getRawLength();++idx) {
				b.append((char)data[idx]);
			}
			str = b.toString();
		}
		authId = str;
	}
}
