/*
 * Holds a slot's node, provider and source types, each PROJECTION, NATIVE or UNKNOWN. toString
 * prints them as "asi=[n=...,p=...,s=...]".
 */
package com.dornero.uvs.carlink.launcher;

public class SlotInfo {
    public enum SlotKind {
        NAVIGATION, SPEECH, CALL
    }

    private NodeType node;
    private ProviderType provider;
    private SourceType source;

    public enum NodeType {
        PROJECTION, NATIVE, UNKNOWN
    }

    public enum ProviderType {
        PROJECTION, NATIVE, UNKNOWN
    }

    public enum SourceType {
        PROJECTION, NATIVE, UNKNOWN
    }

    public String toString() {
        return "asi=[n=" + node + ",p=" + provider + ",s=" + source + "]";
    }

}
