/*
 * Carries the engine's state code and sink count across Binder as a Parcelable, and is returned by
 * IUVSEngine.getState. The two ints are written and read in the same order, which is the whole
 * wire format. EngineEvent separately maps event names to int codes; the plain int arguments of
 * requestTransition and isAllowed may carry these codes.
 */
package com.dornero.uvs.core.common;

import android.os.Parcel;
import android.os.Parcelable;

public final class UVSEngineState implements Parcelable {
    /**
     * Each constant has a fixed code; the codes, not the ordinals, are what map to and from ints.
     */
    public enum EngineEvent {
        UNKNOWN(-1),
        SOURCE_START(1),
        SOURCE_STOP(2),
        SINK_CONNECTING(3),
        SINK_CONNECT_FAIL(4),
        SINK_CONNECT(5),
        SINK_DISCONNECT(6),
        BT_PAIRING_START(7),
        BT_PAIRING_END(8),
        BT_CONNECTION_FAIL(9),
        SHOW_HU_UPDATE_TIMING(10),
        TIMEOUT(11),
        ;

        private int code;

        EngineEvent(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Scans all constants linearly; -1 maps to UNKNOWN, and any code with no matching constant
         * throws IllegalArgumentException.
         */
        public static EngineEvent fromCode(int code) {
            for(EngineEvent state : values()) {
                if(code == state.code) {
                    return state;
                }
            }
            throw new IllegalArgumentException("NOT a STATE");
        }
    }

    /**
     * Raw state code; stateName maps 0, 1 and 2 to names and shows any other value as Unknown.
     */
    private int state = 0;
    private int sinkCount = 0;


    public static final Creator<UVSEngineState> CREATOR = new Creator<UVSEngineState>() {

        @Override
        public UVSEngineState createFromParcel(Parcel in) {
            return new UVSEngineState(in);
        }

        @Override
        public UVSEngineState[] newArray(int size) {
            return new UVSEngineState[size];
        }

    };

    public UVSEngineState(){

    }

    public UVSEngineState(Parcel in){
        readFromParcel(in);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("UVS Engine state : ");
        builder.append(stateName(state));
        builder.append(", Sink Count : ");
        builder.append(sinkCount);

        return builder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written state then sinkCount; readFromParcel must keep this order.
        dest.writeInt(state);
        dest.writeInt(sinkCount);
    }

    public void readFromParcel(Parcel in) {
        state = in.readInt();
        sinkCount = in.readInt();

    }

    /**
     * True only for a positive count, so zero or negative counts both mean no sinks.
     */
    public boolean hasSinks(){
        return (sinkCount>0);
    }

    public void setState(int state){
        this.state = state;
    }

    public  void setSinkCount(int count){
        sinkCount = count;
    }

    private String stateName(int state) {
        if (state == 0) {
            return "Stopped";
        } else if (state == 1) {
            return "Running";
        } else if (state == 2) {
            return "Paused";
        }

        return "Unknown";
    }
}
