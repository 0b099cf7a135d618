/*
 * Holds the settings for one media share: audio and video defaults, time settings, transport,
 * port, packetization, connection mode and the sub-mode flag, with getters and setters. copyFrom
 * builds copies, and toBase64 and fromBase64 turn an instance into Java-serialized Base64 text and
 * back, with fromBase64 limiting which classes may be read. MediaShareImpl reads it in start and
 * writes the bound port back through setPort.
 */
package com.dornero.uvs.core.mediashare;

import android.util.Base64;

import com.dornero.uvs.core.mediashare.videoencoder.FrameProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Objects;

/**
 * The info is serialized through toBase64/fromBase64. rviList and channels are transient. Field
 * initializers do not run on deserialization, so readObject recreates both empty in a decoded instance.
 */
public class MediaShareInfo implements Serializable {
    /**
     * defVideo, defAudios and extras are each copied through their own copy method in copyFrom.
     */
    private VideoInfo defVideo = new VideoInfo();
    private MultiTrackAudioInfo defAudios = new MultiTrackAudioInfo();
    private TimeSettings extras = new TimeSettings();

    private transient ArrayList<VideoInfo> rviList = new ArrayList<>();
    private transient CodecInfoList channels = new CodecInfoList();

    /**
     * copyFrom does not take this over, so every copy starts with false.
     */
    boolean support = false;
    boolean activation;
    String transport = null;
    int port = 0;
    boolean packetized = false;
    int packetizationLevel = 0;
    String modeName = "SOCKET";
    int modeId = 1;
    boolean audioOnly = true;
    boolean subMode = false;
    /**
     * Stays 0 unless setBaseTime is called; MediaShareImpl stamps it on every forwarded buffer.
     */
    long baseTime;

    public MediaShareInfo() {
    }

    private MediaShareInfo(MediaShareInfo source) {
        copyFrom(source);
    }

    private void copyFrom(MediaShareInfo source) {

        // Copying onto itself does nothing.
        if (source == this) {
            return;
        }

        // rviList and channels are not copied either, so a copy keeps the empty lists from its own
        // initializers.
        this.activation = source.activation;
        this.transport = source.transport;
        this.port = source.port;
        this.packetized = source.packetized;
        this.packetizationLevel = source.packetizationLevel;
        this.modeName = source.modeName;
        this.modeId = source.modeId;
        this.audioOnly = source.audioOnly;
        this.subMode = source.subMode;

        this.baseTime = source.baseTime;
        this.defAudios = source.defAudios.copy();
        this.defVideo = source.defVideo.copy();

        this.extras = source.extras.copy();
    }

    public static MediaShareInfo copyOf(MediaShareInfo src) {
        return new MediaShareInfo(src);
    }

    public MediaShareInfo duplicate() {
        return MediaShareInfo.copyOf(this);
    }

    // Getters

    public boolean getSupport() {
        return this.support;
    }

    public boolean getActivation() {
        return this.activation;
    }

    public String getTransport() {
        return this.transport;
    }

    public int getPort() {
        return this.port;
    }

    public boolean isPacketized() {
        return this.packetized;
    }

    public int getPacketizationLevel() {
        return this.packetizationLevel;
    }

    public String getModeName() {
        return this.modeName;
    }

    public boolean isSocketMode() {
        // Only modeId 2 counts, so the default id of 1 gives false.
        if (this.modeId == 2) {
            return true;
        }

        return false;
    }

    public boolean isAudioOnly() {
        return this.audioOnly;
    }

    public boolean isSubMode() {
        return this.subMode;
    }

    public long getBaseTime() {
        return this.baseTime;
    }

    // Setters

    public void setSupport(boolean support) {
        this.support = support;
    }

    public void setActivation(boolean activation) {
        this.activation = activation;
    }

    public void setTransport(String protocol) {
        this.transport = protocol;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setPacketization(boolean packetization, int pktLvl) {
        this.packetized = packetization;
        this.packetizationLevel = pktLvl;
    }

    public void setModeName(String conMode) {
        this.modeName = conMode;
        // The id comes from AudioUtils.parseConnection, so name and id stay in step only when set
        // through here; setModeId alone changes only the id.
        setModeId(AudioUtils.parseConnection(conMode));
    }

    public void setModeId(int modeId) {
        this.modeId = modeId;
    }

    public void setAudioOnly(boolean audioOnly) {
        this.audioOnly = audioOnly;
    }

    public void setSubMode(boolean subMode) {
        this.subMode = subMode;
    }

    public void setBaseTime(long btime) {
        baseTime = btime;
    }

    public void addChannel(AudioInfo channel) {
        channels.add(channel);
    }

    public void clearRvis() {
        rviList.clear();
    }

    public void clearChannels() {
        channels.clear();
    }

    public void addRvi(VideoInfo rviVideo) {
        rviList.add(rviVideo);
    }

    public MultiTrackAudioInfo getDefAudios() {
        return defAudios;
    }

    public VideoInfo getDefVideo() {
        return defVideo;
    }

    public TimeSettings getExtras() {
        return extras;
    }


    public boolean hasChannels() {
        return channels.hasCodecs();
    }

    public ArrayList<AudioInfo> getChannels(int track) {
        return channels.getCodecsByTrack(track);
    }

    public ArrayList<VideoInfo> getRvis() {
        return rviList;
    }

    public boolean isValid() {
        // Only defAudios and transport decide validity; MediaShareImpl.start throws when this is
        // false.
        if (!defAudios.isValid() || transport == null) {
            return false;
        }

        return true;
    }

    public MediaShareInfo copyAudioOnly() {
        // The video extra settings are cleared on the duplicate's defVideo, not on this
        // instance's.
        MediaShareInfo ret = this.duplicate();
        ret.defVideo.setExtraSettings(null);
        return ret;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other == null) {
            return false;
        }

        // Exact class match, so a subclass instance never equals a base instance.
        if (other.getClass() != this.getClass()) {
            return false;
        }

        MediaShareInfo casted = (MediaShareInfo) other;
        boolean equal = true;

        // Only transport (null-safe) and defAudios are compared; port, mode and all other fields
        // are ignored.
        if (!Objects.equals(this.transport, casted.transport)) {
            return false;
        }

        if (!this.defAudios.equals(casted.defAudios)) {
            return false;
        }

        return equal;
    }

    @Override
    public String toString() {
        return ("MSI=[support= " + support + ", activation=" + activation + ", transport=" + transport + ", port=" + port + ", packetization=" + packetized + "(" + packetizationLevel + "), mode=" + modeName + "(" + modeId + "), audioOnly=" + audioOnly + ", sub_mode=" + subMode + ", b_time=" + baseTime + ", defAudios=" + defAudios + ", defVideo=" + defVideo + ", "
                + channels + ", RVIs=" + rviList + ", " + extras + "]");
    }

    /**
     * Serializes the whole object graph and encodes it without line breaks; an IOException is
     * printed and null returned.
     */
    public static String toBase64(MediaShareInfo info) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try {
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(info);
            return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static MediaShareInfo fromBase64(String encoded) {
        // Decoded with the same NO_WRAP flag that toBase64 uses.
        byte[] data = Base64.decode(encoded, Base64.NO_WRAP);

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);

        try {
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    Class<?> cls = super.resolveClass(desc);
                    if (!isDeserializable(cls)) {
                        throw new InvalidClassException(desc.getName(), "unexpected class");
                    }
                    return cls;
                }
            };
            // A stream whose top object is not a MediaShareInfo throws ClassCastException, which
            // is not caught here.
            return (MediaShareInfo) objectInputStream.readObject();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // Every caught failure ends here, so callers must check for null.
        return null;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        rviList = new ArrayList<>();
        channels = new CodecInfoList();
    }

    private static boolean isDeserializable(Class<?> cls) {
        // Arrays are unwrapped to their component type, so String[][] is judged as
        // java.lang.String and int[] as int.
        while (cls.isArray()) {
            cls = cls.getComponentType();
        }
        if (cls.isPrimitive()) {
            return true;
        }
        String name = cls.getName();
        // Only names under the project's core package, java.lang and java.util pass.
        return name.startsWith("com.dornero.uvs.core.")
                || name.startsWith("java.lang.")
                || name.startsWith("java.util.");
    }

    public enum MediaState {
        MEDIA_PAUSE,
        MEDIA_PLAY
    }
}
