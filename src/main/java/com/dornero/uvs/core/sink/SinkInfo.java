/*
 * Holds what a sink reports about itself: authentication data, MAC, product and version, protocol
 * level, audio and AOAP options and UI feature flags, plus a DeviceInfo with details. Most setters
 * store values as given. setProtocol derives a numeric code, setVersion parses a dotted version
 * into three parts, and the product and sub type setters map unknown names to INVALID. The auth
 * string is derived lazily from the auth type, MAC, bytes and length and cached on first read, so
 * those fields should be set before getAuthString, toString or isPcSinkAuth is called.
 */
package com.dornero.uvs.core.sink;

import com.dornero.uvs.core.UIConstants.UIString;
import com.dornero.uvs.core.mediashare.AudioUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SinkInfo {

	private int authType = 0;
	/**
	 * Fixed 16-byte store filled by setAuthBytes; the UUID type reads its first 12 bytes, the RAW
	 * type its first authLength bytes.
	 */
	private byte[] authBytes = new byte[16];
	private int authLength;
	/**
	 * Cache for getAuthString; nothing shown resets it once it is non-null, so later changes to
	 * the auth type, MAC, bytes or length are not reflected.
	 */
	private String authString = null;

	private UIString uiString = null;

	private String mac;

	private SubType subType;
	private ProductType productType;
	private String version;

	private boolean mediaShare = false;
	private boolean advancedDisconnection = false;

	private int audioPref = AudioUtils.SOURCE_ALL;
	private boolean silenceTransfer = false;
	private int silenceTimeout = 10;
	private int aoapVersion = 0;
	private boolean hid = false;
	private boolean aoapAudio = false;
	
	private boolean showWhiteList = false;
	private boolean safeDriving = false;
	private boolean vendorButton = false;
	private boolean pip = false;
	private boolean orientationWarning = false;

	private int versionParts[] = new int[3];
	/**
	 * Stays 9 while major and minor are both 0, so before setProtocol toString prints 0.0(9) and
	 * isProtocolAtLeast30 is false.
	 */
	private int protocolCode = 9;
	private short protocolMajor = 0, protocolMinor = 0;

	private Pattern versionPattern;
	private ArrayList<String> authEntries = null;
	private DeviceInfo details = new DeviceInfo();

	public DeviceInfo getDetails() {
		return details;
	}

	public static enum ProductType {
		INVALID, SMARTCAR, CARLINK, YLINK, YLINK_EDU
	}

	public static enum SubType {
		INVALID, APP, LIB
	}

	public SinkInfo() {
		// Default version 0.8.20 until setVersion or setVersionParts replaces it.
		setVersionParts(0, 8, 20);
		// The three digit groups must be separated by dots: "1-2-3" is refused.
		versionPattern = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");
		authEntries = new ArrayList<String>();
		authEntries.clear();
	}

	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();
		sb.append("UVSSinkInfo={ ");

		sb.append("Protocol=");
		sb.append(protocolMajor);
		sb.append(".");
		sb.append(protocolMinor);
		sb.append("(");
		sb.append(protocolCode);
		sb.append(")");

		sb.append(",Auth=[");
		sb.append(authTypeName(authType));
		sb.append(":");
		// Calls getAuthString, so printing before the auth fields are set can fix the cached auth
		// string early.
		sb.append(getAuthString());
		sb.append("(");
		sb.append(authLength);
		sb.append(")");
		sb.append("]");

		sb.append(",MAC=");
		sb.append(mac);

		sb.append(",Type=[");
		// A productType never set prints as null.
		sb.append(this.productType);
		sb.append(",");
		sb.append("sub=");
		sb.append(this.subType);
		sb.append(",");
		sb.append("ver=");
		sb.append(this.version);
		sb.append("]");

		sb.append(",");
		sb.append(this.details);

		sb.append(",MediaShare=");
		sb.append(this.mediaShare ? "O" : "X");

		sb.append(",Audio=[");
		sb.append("pref=");
		sb.append(AudioUtils.getCodecName(audioPref));
		sb.append(",Silence=[");
		sb.append(silenceTransfer ? "Transfer" : "No");
		// The timeout is printed only when silence is not transferred, giving Silence=[No(10)] by
		// default.
		if (!silenceTransfer) {
			sb.append("(");
			sb.append(silenceTimeout);
			sb.append(")");
		}
		sb.append("]");

		sb.append(",AOAP=[");
		sb.append("Ver=");
		sb.append(aoapVersion);
		sb.append(",");
		sb.append("HID=");
		sb.append(supportText(hid));
		sb.append(",");
		sb.append("Audio=");
		sb.append(supportText(aoapAudio));
		sb.append("]");

		sb.append(",AdvancedDisconnection=");
		sb.append(supportText(advancedDisconnection));

		if (uiString == null) {
			sb.append(",UIString=N/A");
		} else {
			sb.append(",UIString=");
			sb.append(uiString);
		}

		sb.append(",UI=[");
		sb.append("VendorBtn=");
		sb.append(supportText(vendorButton));
		sb.append(",");
		sb.append("PIP=");
		sb.append(supportText(pip));
		sb.append("]");
		
		sb.append(",TempOptions=[");
		sb.append("OrientationWarning=");
		sb.append(supportText(orientationWarning));
		sb.append("]");

		sb.append("}");

		return sb.toString();
	}

	public void setAuthType(int type) {
		this.authType = type;
	}

	public int getAuthType() {
		return this.authType;
	}

	public void setAuthLength(int length) {
		this.authLength = length;
	}

	public int getAuthLength() {
		return this.authLength;
	}

	public String getAuthString() {
		// Recomputes only while the cache is null, so a null result is tried again on the next
		// call: an unknown auth type, or type 0 with no MAC, yields null.
		if (authString == null)
			updateAuthString();
		return authString;
	}

	// Intentionally does nothing; the auth string is derived from the auth type.
	public void ignoreAuthString(String mac) {
	}

	private void updateAuthString() {

		String ret = null;

		if (this.getAuthType() == 0) {

			ret = getMac();

		} else if (this.getAuthType() == 1) { // UUID Type에서는 다음과 같이 변환한다.
			byte[] authBytes = this.getAuthBytes();
			// Pairs the first 12 bytes, each cast to a char, with dashes: bytes for A through L
			// give AB-CD-EF-GH-IJ-KL; a negative byte sign-extends to a char above U+FF00.
			ret = "" + (char) authBytes[0] + (char) authBytes[1] + "-"
					+ (char) authBytes[2] + (char) authBytes[3] + "-"
					+ (char) authBytes[4] + (char) authBytes[5] + "-"
					+ (char) authBytes[6] + (char) authBytes[7] + "-"
					+ (char) authBytes[8] + (char) authBytes[9] + "-"
					+ (char) authBytes[10] + (char) authBytes[11];

		} else if (this.getAuthType() == 2) { // RAW type에서는 다음과 같이 변환한다.

			byte[] raw = this.getAuthBytes();
			StringBuilder str = new StringBuilder();
			// Uses authLength rather than 16, so an authLength above 16 throws
			// ArrayIndexOutOfBoundsException and a length of 0 gives an empty string.
			for (int i = 0; i < this.getAuthLength(); i++) {
				str.append((char) raw[i]);
			}
			ret = str.toString();

		}

		authString = ret;
	}

	public static String authTypeName(int type) {
		if (type == 0) {
			return "MAC";
		} else if (type == 1) {
			return "UUID";
		} else if (type == 2) {
			return "RAW";
		} else {
			return "???";
		}
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getMac() {
		return mac;
	}
	
	public void setAuthBytes(byte[] authBytes, int authOffset) {
		// Always copies exactly 16 bytes from authOffset, so the source needs authOffset + 16
		// bytes or the copy throws.
		System.arraycopy(authBytes, authOffset, this.authBytes, 0, 16);
	}

	public byte[] getAuthBytes() {
		// Returns the internal array itself, so writes through it change this object but not an
		// already cached auth string.
		return authBytes;
	}

	public void addAuthEntry(String value) {
		authEntries.add(value);
	}

	public String getAuthEntry(int index) {
		// Entries keep insertion order; an index outside 0 to count minus one throws
		// IndexOutOfBoundsException.
		return authEntries.get(index);
	}

	public int getAuthEntryCount() {
		return authEntries.size();
	}

	public void setMacAddress(String hexMac) {
		// Stores the string unchanged, the same as setMac.
		setMac(hexMac);
	}

	public void setProtocol(short major, short minor) {
		this.protocolMajor = major;
		this.protocolMinor = minor;
		// Folds the version into one number: 3.0 gives 30 and 2.9 gives 29. A minor of 10 or more
		// spills into the tens, so 2.10 also gives 30.
		this.protocolCode = major * 10 + minor;
	}

	public boolean isProtocolAtLeast30() {
		return getProtocolCode() >= 30;
	}

	public int getProtocolCode() {
		return protocolCode;
	}

	public String getProtocolString() {
		return protocolMajor + "." + protocolMinor;
	}

	public void setProductType(String type) {
		try {
			// valueOf needs the exact, case-sensitive constant name: CARLINK matches, while
			// carlink becomes INVALID. A null name throws NullPointerException, which is not
			// caught here.
			this.productType = ProductType.valueOf(type);
		} catch (IllegalArgumentException e) {
			productType = ProductType.INVALID;
		}

	}

	public String getProductTypeName() {
		// Throws NullPointerException if setProductType has not been called, since productType
		// starts null.
		return this.productType.toString();
	}

	public void setSubType(String type) {
		try {
			this.subType = SubType.valueOf(type);
		} catch (IllegalArgumentException e) {
			subType = SubType.INVALID;
		}

	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		Matcher m = versionPattern.matcher(version);
		// matches() requires the whole string to fit, so 1.2.3-beta is refused; digit runs too
		// long for an int make parseInt throw NumberFormatException.
		if (!m.matches())
			throw new IllegalArgumentException("It's not a version format");

		// Rebuilding the string drops leading zeros: 01.02.3 is stored as 1.2.3.
		setVersionParts(Integer.parseInt(m.group(1)),
				Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
	}

	public int getVersionPart(int index) {
		// Index 0 is major, 1 minor and 2 patch; any other index throws.
		return versionParts[index];
	}

	public void setVersionParts(int major, int minor, int patch) {
		this.versionParts[0] = major;
		this.versionParts[1] = minor;
		this.versionParts[2] = patch;
		this.version = major + "." + minor + "." + patch;
	}

	public void setMediaShare(boolean isSupport) {
		this.mediaShare = isSupport;
	}

	public boolean isMediaShare() {
		return this.mediaShare;
	}

	public void setAdvancedDisconnection(boolean isSupport) {
		this.advancedDisconnection = isSupport;
	}

	public boolean isAdvancedDisconnection() {
		return this.advancedDisconnection;
	}

	public void setAudioPref(int audioPref) {
		this.audioPref = audioPref;
	}

	public int getAudioPref() {
		return audioPref;
	}

	public void setSilenceTransfer(boolean isTransfer) {
		this.silenceTransfer = isTransfer;
	}

	public void setSilenceTimeout(int timeout) {
		this.silenceTimeout = timeout;
	}

	public boolean isSilenceTransfer() {
		return silenceTransfer;
	}

	public int getSilenceTimeout() {
		return silenceTimeout;
	}

	public void setAoapVersion(int aoapVersion) {
		this.aoapVersion = aoapVersion;
	}

	public void setHid(boolean hid) {
		this.hid = hid;
	}

	public boolean isHid() {
		return hid;
	}

	public void setAoapAudio(boolean aoapAudio) {
		this.aoapAudio = aoapAudio;
	}

	public boolean isPcSinkAuth() {

		char pcSink[] = { 'P', 'C', 'S', 'I', 'N', 'K' };
		int isAuthPcSink = 1;
		String strAuth = null;

		if (this.getAuthType() == 0) {
			strAuth = this.getMac();
			// Formats the ASCII codes of PCSINK as uppercase dashed hex, 50-43-53-49-4E-4B, which
			// the MAC must equal exactly, case included.
			String pcSinkMac = String.format("%02X-%02X-%02X-%02X-%02X-%02X",
					(byte) pcSink[0], (byte) pcSink[1], (byte) pcSink[2],
					(byte) pcSink[3], (byte) pcSink[4], (byte) pcSink[5]);
			// compareTo returns 0 only on equality; a null MAC is mapped to -1 so it cannot match.
			isAuthPcSink = strAuth == null ? -1 : strAuth.compareTo(pcSinkMac);
		} else {
			// For every type but 0, the auth string must start with PCSINK: longer strings still
			// match, while null or shorter ones fail.
			strAuth = this.getAuthString();
			for (int i = 0; i < pcSink.length; i++) {
				if (strAuth == null || strAuth.length() < pcSink.length
						|| pcSink[i] != strAuth.charAt(i)) {
					isAuthPcSink = -1;
					break;
				}
			}
			// Still 1 means no mismatch was found, so it becomes 0, the value counted as a match
			// below.
			if (isAuthPcSink == 1) {
				isAuthPcSink = 0;
			}
		}

		return isAuthPcSink == 0 ? true : false;
	}

	public String getDetailsString() {
		return details.getDeviceCode();
	}

	public void setShowWhiteList(boolean supported) {
		this.showWhiteList = supported;
	}

	public void setSafeDriving(boolean supported) {
		this.safeDriving = supported;	
	}

	public boolean isVendorButton() {
		return vendorButton;
	}

	public void setVendorButton(boolean vendorButton) {
		this.vendorButton = vendorButton;
	}

	public boolean isPip() {
		return pip;
	}

	public void setPip(boolean pip) {
		this.pip = pip;
	}
	
	public boolean isOrientationWarning() {
		return orientationWarning;
	}

	public void setOrientationWarning(boolean orientationWarning) {
		this.orientationWarning = orientationWarning;
	}

	private String supportText(boolean support) {
		return support ? "Support" : "X";
	}
	
	public UIString getUiString() {
		return uiString;
	}

	public void setUiString(UIString uiString) {
		this.uiString = uiString;
	}
}
