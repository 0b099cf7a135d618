/*
 * Holds a flat list of AudioInfo entries that callers fill with add and clear and then query by
 * track. getCodecsByTrack returns the matching entries in insertion order, and an empty list when
 * none match.
 */
package com.dornero.uvs.core.mediashare;

import java.util.ArrayList;

public class CodecInfoList {

    private ArrayList<AudioInfo> codecs = new ArrayList<AudioInfo>();

    public void add(AudioInfo ai) {
        codecs.add(ai);
    }

    public void clear() {
        codecs.clear();
    }

    public boolean hasCodecs() {
        return codecs.size() > 0;
    }

    public ArrayList<AudioInfo> getCodecsByTrack(int track) {
        // A new list is built on each call, so adding to or removing from it leaves the stored
        // list unchanged, though the entries themselves are shared.
        ArrayList<AudioInfo> rest = new ArrayList<AudioInfo>();

        for(AudioInfo ai : codecs) {
            if(ai.getTrack() == track) {
                rest.add(ai);
            }
        }

        return rest;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("RAIs(count");
        sb.append(codecs.size());
        sb.append(")=[ ");

        for(AudioInfo ai : codecs) {
            sb.append(ai);
            sb.append(" ");
        }

        sb.append("]");

        return sb.toString();
    }
}
