/*
 * Static helpers that translate audio configuration strings into the integer codes used by
 * AudioInfo, MultiTrackAudioInfo and AudioWrapper, and turn codes back into names for logging.
 */
package com.dornero.uvs.core.mediashare;

public final class AudioUtils {

    /**
     * The SOURCE_ constants are these ordinals (ALL 0, AUDIO_HOOK 1, REMOTE_SUBMIX 2, AVCHANNEL 3,
     * MEDIA_PROJECTION 4), so reordering the entries changes every stored source code.
     */
    enum SourceType {
        ALL,
        AUDIO_HOOK,            // Audio Hook
        REMOTE_SUBMIX,
        AVCHANNEL,
        MEDIA_PROJECTION
    };

    public static final int SOURCE_ALL = SourceType.ALL.ordinal();
    public static final int SOURCE_AUDIO_HOOK = SourceType.AUDIO_HOOK.ordinal();            // Audio Hook
    public static final int SOURCE_REMOTE_SUBMIX = SourceType.REMOTE_SUBMIX.ordinal();
    public static final int SOURCE_AVCHANNEL = SourceType.AVCHANNEL.ordinal();

    public static final int SOURCE_MEDIA_PROJECTION = SourceType.MEDIA_PROJECTION.ordinal();

    public static int parseConnection(String connection) {
        // Any string other than "AOAP" yields 1, and a null argument throws.
        return (connection.equals("AOAP")) ? 2 : 1;
    }

    public static int parseCodec(String codec) {
        // getCodecName is the reverse mapping; unknown names give 0, which AudioInfo.isValid
        // rejects.
        return (codec.equals("OGG")) ? 1 :
                (codec.equals("ADPCM")) ? 2 :
                        (codec.equals("AAC")) ? 3 :
                                (codec.equals("RAW")) ? 4 : 0;
    }

    public static int parseSourceType(String src) {
        // The name must match an enum constant exactly, case included; otherwise Enum.valueOf
        // throws IllegalArgumentException.
        return SourceType.valueOf(src).ordinal();
    }

    public static String getSourceName(int src) {
        // -1 is the "no source" value, the default of MultiTrackAudioInfo's requested source.
        if (src == -1)
            return "as_none";
        if (src == SOURCE_ALL)
            return "ALL";
        if (src == SOURCE_AUDIO_HOOK)
            return "AudioHook";
        if (src == SOURCE_REMOTE_SUBMIX)
            return "r_submix";
        if (src == SOURCE_AVCHANNEL)
            return "av_ch";
        if (src == SOURCE_MEDIA_PROJECTION)
            return "MediaProjection";
        return "AUDIO_Unknown";
    }

    public static int parseProfile(String profile) {
        // Null and unrecognised profiles both fall back to 1, the same code as "HE".
        if (profile == null)
            return 1;

        if (profile.compareTo("LC") == 0)
            return 0;
        else if (profile.compareTo("HE") == 0)
            return 1;
        else if (profile.compareTo("ELD") == 0)
            return 2;
        else
            return 1;
    }

    public static int parseFormat(String format) {
        return (format.equals("MJPEG")) ? 1 :
                (format.equals("MPEG")) ? 3 : 0;
    }

    /**
     * Example: AAC has codecId 3, giving encoder 103, which AudioWrapper.selectHandler routes to
     * its media handler.
     */
    public static final int toEncoderId(int codecId) {
        return (codecId + 100);
    }

    public static String getCodecName(int codec) {
        return (codec == 1) ? "OGG" :
                (codec == 2) ? "ADPCM" :
                        (codec == 3) ? "AAC" :
                                (codec == 4) ? "RAW" : "AUDIO_Unknown";
    }
}
