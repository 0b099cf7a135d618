/*
 * Parcelable scenario state (name, description and an int state) sent to and from the engine by
 * setScenarioState and getScenarioState. The wire format is the two strings followed by the int,
 * in that order on both write and read.
 */
package com.dornero.uvs.core.common;

import android.os.Parcel;
import android.os.Parcelable;

public class UVSScenarioState implements Parcelable {

    /**
     * Starts as an empty string, but a parcel read can set it to null if null was written.
     */
    private String name ="";
    private String description = "";
    private int state = 0;
    public static final Creator<UVSScenarioState> CREATOR = new Creator<UVSScenarioState>() {

        @Override
        public UVSScenarioState createFromParcel(Parcel in) {
            return new UVSScenarioState(in);
        }

        @Override
        public UVSScenarioState[] newArray(int size) {
            return new UVSScenarioState[size];
        }

    };

    public UVSScenarioState(){

    }

    public UVSScenarioState(Parcel in){
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("UVSScenarioState = { StateName = ");
        builder.append(name);
        builder.append(", StateDescription = ");
        builder.append(description);
        builder.append(", State = ");
        builder.append(state);
        builder.append(" }");

        return builder.toString();
    }

    /**
     * Sets both text fields together; the int state is left unchanged.
     */
    public void setNameAndDescription(String stateName, String stateDescription){
        this.name = stateName;
        this.description = stateDescription;
    }

    public String getName() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order name, description, state must match readFromParcel exactly.
        dest.writeString(name);
        dest.writeString(description);
        dest.writeInt(state);
    }

    public void readFromParcel(Parcel in) {
        name = in.readString();
        description = in.readString();
        state = in.readInt();

    }
}
