/*
 * Snapshot of the local Bluetooth adapter's state for reporting: address, name, on/off, scan-mode
 * flags, pairing state and method, and profile connection flags. Callers fill it through setters,
 * some taking Android constants or integer codes that the nested enums convert. Connection data is
 * kept twice and independently: a set of profiles added one at a time, and two booleans set
 * together from profile connection states; toString prints both.
 */
package com.dornero.uvs.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;

import java.util.HashSet;
import java.util.Set;

public class BluetoothInfo {
    public enum BluetoothProfile2 {
        A2DP(2), HEADSET(1);

        final int code;

        BluetoothProfile2(int code) {
            this.code = code;
        }
    }

    public enum PairingState {
        NONE(0), NOT(1), ALREADY(2), DELAY(3);

        private int code;

        PairingState(int code) {
            this.code = code;
        }

        /**
         * Linear search over the values; a code outside 0 to 3 throws IllegalArgumentException,
         * which setPairingStateCode passes on to its caller.
         */
        public static PairingState fromCode(int pairingStateCode) {
            for (PairingState pairingState : PairingState.values()) {
                if (pairingStateCode == pairingState.code) {
                    return pairingState;
                }
            }
            throw new IllegalArgumentException("not a state");
        }
    }

    public enum PairingMethod {

        OOB(1), NUMERIC_COMPARISON(2), PASSKEY_ENTRY(3), PIN(4);

        private int code;

        PairingMethod(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Codes run 1 to 4; 0 or any other value throws IllegalArgumentException.
         */
        public static PairingMethod fromCode(int pairingMethodCode) {
            for (PairingMethod pairingMethod : PairingMethod.values()) {
                if (pairingMethodCode == pairingMethod.code) {
                    return pairingMethod;
                }
            }
            throw new IllegalArgumentException("not a method");
        }
    }

    /**
     * Placeholder address until setMac is called.
     */
    private String mac = "00:00:00:00:00:00";
    private String deviceName = "";
    private boolean enabled;
    private boolean discoverable;
    private boolean connectable;
    private boolean a2dpConnected = false;
    private boolean hfpConnected = false;
    private PairingState pairingState;
    private PairingMethod pairingMethod;

    /**
     * getConnectedProfiles returns this set itself, so changes made by a caller alter this
     * object's state.
     */
    private Set<BluetoothProfile2> connectedProfiles = new HashSet<BluetoothProfile2>();

    public Set<BluetoothProfile2> getConnectedProfiles() {
        return connectedProfiles;
    }

    public void addConnectedProfile(BluetoothProfile2 profile) {
        connectedProfiles.add(profile);
    }

    public boolean isProfileConnected(BluetoothProfile2 profile) {
        return connectedProfiles.contains(profile);
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Only SCAN_MODE_CONNECTABLE_DISCOVERABLE sets discoverable, and it also counts as
     * connectable; SCAN_MODE_CONNECTABLE gives connectable only, printed as "_C", and any other
     * mode clears both.
     */
    public void setScanMode(int scanMode) {
        this.discoverable = (scanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        this.connectable = this.discoverable || (scanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE);
    }

    public void setConnectionStates(int a2dpConnectionState, int hfpConnectionState) {

        // Only STATE_CONNECTED counts; connecting or disconnecting states read as not connected.
        a2dpConnected = (a2dpConnectionState == BluetoothProfile.STATE_CONNECTED);
        hfpConnected = (hfpConnectionState == BluetoothProfile.STATE_CONNECTED);
    }

    public void setPairingState(PairingState state) {
        pairingState = state;
    }

    public void setPairingMethod(PairingMethod method) {
        pairingMethod = method;
    }

    public void setPairingStateCode(int pairingStateCode) {
        this.setPairingState(PairingState.fromCode(pairingStateCode));
    }

    public void setPairingMethodCode(int pairingMethodCode) {
        this.setPairingMethod(PairingMethod.fromCode(pairingMethodCode));
    }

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
     * Here the ordinal equals the code (DELAY is 3 both ways); throws NullPointerException if no
     * state was set.
     */
    public int getPairingStateOrdinal() {
        return pairingState.ordinal();
    }

    /**
     * Here the ordinal is one less than the code: PIN has code 4 but ordinal 3. Throws
     * NullPointerException if no method was set.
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

        StringBuilder sb = new StringBuilder();
        sb.append("BluetoothInfo=[" + (enabled ? "On" : "Off"));
        sb.append(",Mac=");
        sb.append(mac);
        sb.append(",Discoverable=");
        sb.append(discoverable);
        sb.append(",ScanMode=");
        sb.append(discoverable ? "D" : "_");
        sb.append(connectable ? "C" : "_");
        sb.append(",Pairing={State=");
        sb.append(pairingState);
        sb.append(",Method=");
        sb.append(pairingMethod);
        sb.append(",HFP=");
        // Reports the profile set, not the HFP/A2DP booleans printed in the Connection block.
        sb.append(this.isProfileConnected(BluetoothProfile2.HEADSET));
        sb.append(",A2DP=");
        sb.append(this.isProfileConnected(BluetoothProfile2.A2DP));
        sb.append("}, ");
        sb.append("Connection={HFP=");
        sb.append(hfpConnected ? "O" : "X");
        sb.append(",A2DP=");
        sb.append(a2dpConnected ? "O" : "X");
        sb.append("}]");

        return sb.toString();
    }
}
