/*
 * Static lookups that turn the string names used in configuration into the integer ids used in
 * audio setup, and back again for logging.
 */
package com.dornero.uvs.core.mediashare;

public final class AudioUtils {

    /**
     * Only the exact string "AOAP" gives 2; anything else gives 1, and null throws.
     */
    public static int toConnectionType(String str) {

        int value = 1;

        if (str.equals("AOAP")) {
            value = 2;
        }

        return value;
    }

    /**
     * Gives the encoder id that AudioInfo.setEncoder and the switch in AudioWrapper.resolveHandler
     * expect; for example AAC, id 3, becomes 103.
     */
    public static final int toExtendedId(int codecId) {
        return codecId + 100;
    }

    /**
     * Maps a codec name to its codec id, 0 if unknown.
     */
    public static int getCodecId(String codec) {

        int id = 0;

        // Names are case-sensitive, and a null codec throws a NullPointerException from equals.
        if (codec.equals("OGG")) {
            id = 1;
        } else if (codec.equals("ADPCM")) {
            id = 2;
        } else if (codec.equals("AAC")) {
            id = 3;
        } else if (codec.equals("RAW")) {
            id = 4;
        }

        return id;
    }


    public static String getCodecName(int codecId) {
        String ret = "AUDIO_Unknown";

        if (codecId == 1) {
            ret = "OGG";
        } else if (codecId == 2) {
            ret = "ADPCM";
        } else if (codecId == 3) {
            ret = "AAC";
        } else if (codecId == 4) {
            ret = "RAW";
        }

        return ret;
    }

    enum AudioSourceType {
        ALL,
        AUDIO_HOOK,
        REMOTE_SUBMIX,
        AVCHANNEL,
        MEDIA_PROJECTION
    }

    /**
     * Source ids are enum ordinals, from 0 for ALL up to 4 for MEDIA_PROJECTION, so reordering the
     * enum changes every stored id.
     */
    public static final int SOURCE_ALL = AudioSourceType.ALL.ordinal();
    public static final int SOURCE_AUDIO_HOOK = AudioSourceType.AUDIO_HOOK.ordinal();
    public static final int SOURCE_REMOTE_SUBMIX = AudioSourceType.REMOTE_SUBMIX.ordinal();
    public static final int SOURCE_AVCHANNEL = AudioSourceType.AVCHANNEL.ordinal();
    public static final int SOURCE_MEDIA_PROJECTION = AudioSourceType.MEDIA_PROJECTION.ordinal();

    /**
     * valueOf throws IllegalArgumentException for a name that is not one of the enum constants.
     */
    public static int getSourceOrdinal(String src) {
        return AudioSourceType.valueOf(src).ordinal();
    }

    public static String getSourceName(int src) {

        String ret = "AUDIO_Unknown";

        // -1 is the "no source" value that MultiTrackAudioInfo uses as the default rSrc and that
        // AudioWrapper rejects as src.
        if (src == -1) {
            ret = "as_none";
        } else if (src == SOURCE_ALL) {
            ret = "ALL";
        } else if (src == SOURCE_AUDIO_HOOK) {
            ret = "AudioHook";
        } else if (src == SOURCE_REMOTE_SUBMIX) {
            ret = "r_submix";
        } else if (src == SOURCE_AVCHANNEL) {
            ret = "av_ch";
        } else if (src == SOURCE_MEDIA_PROJECTION) {
            ret = "MediaProjection";
        }
        return ret;
    }

    public static int getProfileId(String profile) {

        // Null or unrecognised names fall back to 1, the same as "HE".
        int ev = 1; //HE
        if (profile != null) {
            if (profile.compareTo("LC") == 0) {
                ev = 0;
            } else if (profile.compareTo("HE") == 0) {
                ev = 1;
            } else if (profile.compareTo("ELD") == 0) {
                ev = 2;
            }
        }
        return ev;
    }

    public static int getVideoFormatId(String format) {
        int id = 0;

        // Only MJPEG and MPEG are known; any other name gives 0.
        if (format.equals("MJPEG")) {
            id = 1;
        } else if (format.equals("MPEG")) {
            id = 3;
        }

        return id;
    }
}
