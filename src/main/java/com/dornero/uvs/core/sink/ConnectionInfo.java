/*
 * Holds per-connection state for one sink: its MAC address, a type code, whether this side acts as
 * server or client, a retry count and a reconnection count. Identity rests on the MAC address
 * alone: equals and hashCode both use it, so two infos with the same MAC are equal whatever their
 * counters or roles say.
 */
package com.dornero.uvs.core.sink;

import java.util.Objects;

public class ConnectionInfo {
    private String macAddress = "";
    private int type = -1;
    private boolean server = false;
    private int retryCount = 0;
    private int reconnectionCount = 0;
    
    /**
     * Takes the MAC from a SinkInfo so both describe the same sink; since hashCode depends on the
     * MAC, set it before the info goes into a hashed collection.
     */
    public void copyMacFrom(SinkInfo sinkInfo) {
        this.macAddress = sinkInfo.getMac();
    }
    
    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }
    
    public void setServer(boolean server) {
        this.server = server;
    }
    
    public boolean isServer() {
        return this.server;
    }
    
    public void setRetryCount(int count) {
        this.retryCount = count;
    }
    
    public int getRetryCount() {
        return this.retryCount;
    }
    
    public void incrementReconnectionCount() {
        ++reconnectionCount;
    }
    
    /**
     * True once incrementReconnectionCount has run at least once; nothing in this class lowers the
     * count again.
     */
    public boolean hasReconnected() {
        return reconnectionCount > 0;
    }
    
    public void setType(int type) {
        this.type = type;
    }
    
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        
        if (!(o instanceof ConnectionInfo)) {
            return false;
        }
        
        ConnectionInfo info = (ConnectionInfo)o;
        if (info.equals("")) {
            return false;
        }
        return macAddress.equals(info.macAddress);
    }
    
    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null MAC, which setMacAddress is able to store.
        return Objects.hashCode(macAddress);
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ci=[");
        builder.append("Type = ").append(type).append(", ");
        builder.append((server ? "(Server)" : "(Client)")).append(", ");
        builder.append("MAC = ").append(macAddress).append(", ");
        builder.append("Retry Count = ").append(getRetryCount()).append(", ");
        builder.append("Reconnection = ").append(reconnectionCount).append(" ");
        builder.append("]");
        return builder.toString();
    }
}
