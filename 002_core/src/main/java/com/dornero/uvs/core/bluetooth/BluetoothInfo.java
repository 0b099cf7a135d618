/*
 * Holds a snapshot of the local Bluetooth adapter's state, filled by setters from Android
 * constants or numeric codes and read back through getters and a one-line toString. Integer codes
 * for pairing state and method are turned into enums on the way in and exposed as enum ordinals on
 * the way out. Connected profiles are tracked in two separate ways, a set filled by addProfile and
 * two booleans set from connection states, and toString reports both.
 */
package com.dornero.uvs.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

import java.util.HashSet;
import java.util.Set;

public class BluetoothInfo {
	private boolean enabled;
	private boolean discoverable;
	private boolean scanConnectable;
	private PairingState pairingState;
	private PairingMethod pairingMethod;

	/**
	 * Placeholder address until setMac is called.
	 */
	private String mac = "00:00:00:00:00:00";
	private String deviceName = "";

	private boolean a2dpConnected = false;
	private boolean hfpConnected = false;
	/**
	 * A set, so adding the same profile twice has no effect.
	 */
	private Set<Profile> connectedProfiles = new HashSet<Profile>();

	public Set<Profile> getConnectedProfiles() {
		return connectedProfiles;
	}

	public void addProfile(Profile profile) {
		this.connectedProfiles.add(profile);
	}

	public boolean hasProfile(Profile profile) {
		return this.connectedProfiles.contains(profile);
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public void setDeviceName(String name) {
		deviceName = name;
	}

	public void setEnabled(boolean is) {
		enabled = is;
	}


	public void setScanMode(int mode) {
		// Discoverable mode implies connectable: SCAN_MODE_CONNECTABLE_DISCOVERABLE sets both
		// flags, SCAN_MODE_CONNECTABLE sets only scanConnectable, and any other mode clears both.
		discoverable = (mode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		scanConnectable = discoverable || (mode == BluetoothAdapter.SCAN_MODE_CONNECTABLE);
	}

	public void setConnectionStates(int a2dpState, int headsetState) {

		// Only STATE_CONNECTED counts; connecting and disconnecting states read as not connected.
		a2dpConnected = (a2dpState == BluetoothProfile.STATE_CONNECTED);

		hfpConnected = (headsetState == BluetoothProfile.STATE_CONNECTED);
	}

	public void setPairingState(PairingState state) {
		pairingState = state;
	}

	public void setPairingMethod(PairingMethod method) {
		pairingMethod = method;
	}


	/**
	 * fromCode throws IllegalArgumentException for a code outside 0 to 3 before anything is
	 * assigned, so the previous state stays.
	 */
	public void setPairingStateCode(int state) {
		setPairingState(PairingState.fromCode(state));
	}


	/**
	 * Accepts codes 1 to 4. Any other code throws IllegalArgumentException, and the previous
	 * method stays.
	 */
	public void setPairingMethodCode(int method) {
		setPairingMethod(PairingMethod.fromCode(method));
	}

	/* Getter */
	public boolean isEnabled() {
		return enabled;
	}

	public String getMac() {
		return mac;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public boolean isDiscoverable() {
		return discoverable;
	}

	/**
	 * Requires a pairing state to have been set. For PairingState the ordinal equals the code, so
	 * DELAY gives 3.
	 */
	public int getPairingStateOrdinal() {
		return pairingState.ordinal();
	}

	/**
	 * Requires a pairing method to have been set. Here the ordinal is one less than the code, so
	 * PIN has code 4 but ordinal 3; callers that need the code must use getCode.
	 */
	public int getPairingMethodOrdinal() {
		return pairingMethod.ordinal();
	}

	public boolean isA2dpConnected() {
		return a2dpConnected;
	}

	public boolean isHfpConnected() {
		return hfpConnected;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		builder.append("BluetoothInfo=[");
		builder.append(enabled ? "On" : "Off");

		builder.append(",Mac=").append(mac);

		builder.append(",Discoverable=").append(discoverable);
		// A two-character scan mode: "DC" when discoverable, "_C" when only connectable, "__"
		// otherwise.
		builder.append(",ScanMode=").append(discoverable ? 'D' : '_')
						.append(scanConnectable ? 'C' : '_');

		builder.append(",").append("Pairing={")
						.append("State=").append(pairingState);
		builder.append(",Method=").append(pairingMethod);
		builder.append(",HFP=").append(hasProfile(Profile.HEADSET));
		builder.append(",A2DP=").append(hasProfile(Profile.A2DP));
		builder.append("}, ");

		builder.append("Connection=");
		builder.append("{")
						.append("HFP=").append((hfpConnected ? "O" : "X"));
		builder.append(",A2DP=").append((a2dpConnected ? "O" : "X")).append("}");

		builder.append("]");
		return builder.toString();
	}

	public enum Profile {

		A2DP(BluetoothProfile.A2DP), HEADSET(BluetoothHeadset.HEADSET),
		;

		final int code;

		private Profile(int code) {
			this.code = code;
		}
	}

	public enum PairingState {
		NONE(0),
		NOT(1), ALREADY(2), DELAY(3),

		;
		private int code;

		private PairingState(int code) {
			this.code = code;
		}

		public static PairingState fromCode(int code) {
			for (PairingState v : values()) {
				if (code == v.code) {
					return v;
				}
			}

			throw new IllegalArgumentException("not a state");
		}
	};

	public enum PairingMethod {
		OOB(0x01),
		NUMERIC_COMPARISON(0x02),
		PASSKEY_ENTRY(0x03),
		PIN(0x04),
		;

		private int code;

		private PairingMethod(int code) {
			this.code = code;
		}

		public int getCode() {
			return this.code;
		}

		public static PairingMethod fromCode(int code) {
			for (PairingMethod v : values()) {
				if (code == v.code) {
					return v;
				}
			}

			throw new IllegalArgumentException("not a method");
		}
	};
}
