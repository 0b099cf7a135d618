/*
 * Coordinates a media share session. startMediaShare fills the share info from the sink's
 * preferences and starts a time sync server, then startShareInternal chooses local or remote
 * handling, builds the share objects and starts the share server. Control calls such as block,
 * enable and info updates go to both currentMediaShare and subMediaShare. Callbacks from
 * ConnectionManager and the share objects come back into this object and end in the
 * MediaShareListener or EncoderListener given to initialize. release expects initialize to have
 * stored a ConnectionManager, and stopMediaShare tears a session down in the reverse order of
 * start.
 */
package com.dornero.uvs.core.mediashare;

import android.content.Context;

import com.dornero.uvs.core.SourceScreenManager;
import com.dornero.uvs.core.connection.DisplayTarget;
import com.dornero.uvs.core.connection2.ConnectionManager;
import com.dornero.uvs.core.sink.SinkInfo;
import com.dornero.uvs.core.connection3.ConnectionSource;
import com.dornero.uvs.core.debug.DebugState;
import com.dornero.uvs.core.log.CrashLogger;
import com.dornero.uvs.core.mediashare.audio.as;
import com.dornero.uvs.core.mediashare.connection.Connection;
import com.dornero.uvs.core.mediashare.timesync.SyncServer;
import com.dornero.uvs.core.mediashare.timesync.UdpTimeSyncServer;
import com.dornero.uvs.core.mediashare.timesync.UsbTimeSyncServer;
import com.dornero.uvs.core.mediashare.videoencoder.EncoderListener;
import com.dornero.uvs.core.mediashare.videoencoder.FrameProcessor;
import com.dornero.uvs.core.mediashare.videoencoder.MediaEvent;
import com.dornero.uvs.core.transport.UsbAoaManager;
import com.dornero.uvs.core.utils.DeviceUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaShareManager implements ConnectionManager.HelperListener, MediaShare.MediaShareListener, EncoderListener, SourceScreenManager.MediaShareListener {

    /**
     * Captured once at construction. The same value becomes the share info's base time and the
     * time sync server's start origin, so both measure from one point.
     */
    private final long startTimeNanos = System.nanoTime();

    /**
     * Main share object: a MediaShareImpl in local mode, a RemoteMediaShare in remote mode.
     */
    MediaShare currentMediaShare;
    /**
     * Driven with the aux info in sub mode. It is only created in local mode and is null in remote
     * mode, which is why every call on it checks for null first.
     */
    MediaShare subMediaShare;
    SyncServer timeSync;
    MediaShareListener listener;
    Context context;

    EncoderListener videoUpdateHandler;
    ConnectionManager connectionManager;

    /**
     * Registers this manager as the ConnectionManager's helper listener, which is how
     * onMediaShareServerStarted and onMediaShareConnection reach it.
     */
    public void initialize(Context context, MediaShareListener listener, EncoderListener ehandler, ConnectionManager cm) {
        this.listener = listener;
        this.context = context;
        this.videoUpdateHandler = ehandler;
        connectionManager = cm;

        connectionManager.setHelperListener(this);
    }

    /**
     * Unregisters from the ConnectionManager before dropping the references. Afterwards, server
     * start and stop only log, because the stored manager is null.
     */
    public void release() {
        connectionManager.setHelperListener(null);

        this.listener = null;
        this.context = null;
        this.videoUpdateHandler = null;
        connectionManager = null;
    }

    /**
     * The two flags give three cases. Wi-Fi on a normal model gives toLocal false, which takes the
     * remote branch. USB on a normal model sets both toLocal and toRemote. A blacklisted model
     * sets toLocal and leaves toRemote false, whatever the transport. The method returns false,
     * without starting the server, when either share object fails to start.
     */
    private boolean startShareInternal(MediaShareInfo info, boolean earlyDevice, FrameProcessor evs) {
        boolean toLocal = false;
        boolean toRemote = false;

        boolean blacklistedModel = DeviceUtil.DeviceQuirks.isBlacklistedModel();
        boolean isUSB = info.isSocketMode();

        // the server runs locally for USB or on blacklisted models
        if (blacklistedModel || isUSB) {
            toLocal = true;
        }

        if (isUSB && !blacklistedModel) {
            toRemote = true;
        }

        CrashLogger.logVerbose("ms-manager",
                "+ startMediaShareInternal : Mode=" + (info.isSocketMode() ? "USB" : "WIFI")
                        + ", Server=" + (toLocal ? "Local" : "Remote")
                        + ", Video=" + (toRemote ? "Remote" : "Local")
                        + ", EVS=" + evs);

        // USB sessions get a latency setting of 200 on the default audio, Wi-Fi sessions 400.
        if (isUSB) {
            info.getDefAudios().setLatency(200);
        } else {
            info.getDefAudios().setLatency(400);
        }

        info.getDefVideo().getBitrateInfo().setTime(100);
        info.setBaseTime(startTimeNanos);

        // duplicate to make sub
        MediaShareInfo pinfo = info.duplicate(); // parent info
        // Both copies are taken after the latency, bitrate time and base time are set, so they
        // inherit those values. pinfo then configures the main share and ainfo the sub share, each
        // changed independently below.
        MediaShareInfo ainfo = info.duplicate(); // aux info

        // Audio follows hook support, and video follows whether the share is audio-only; both
        // flags steer the pinfo and ainfo settings in either branch.
        boolean audioEnabled = info.getDefAudios().isAudioHookSupported();
        boolean videoEnabled = !info.isAudioOnly();

        if (toLocal) {
            CrashLogger.logVerbose("ms-manager", "  startMediaShareInternal in local");

            // A share from an earlier start is stopped before it is replaced, so a second start
            // does not leave two shares running.
            if (currentMediaShare != null) {
                CrashLogger.logVerbose("ms-manager", "startMediaShareInternal : stop previous MediaShare");
                currentMediaShare.stop();
                currentMediaShare = null;
            }

            // Local mode pairs a MediaShareImpl as the main share with a RemoteMediaShare as the
            // sub share.
            currentMediaShare = new MediaShareImpl(null, this, null, "(L)", false, context);
            currentMediaShare.setListener(this);    // for responding MediaShareImpl server is ready

            if (subMediaShare != null) {
                CrashLogger.logVerbose("ms-manager", "startMediaShareInternal : stop previous MediaShareSub");
                subMediaShare.stop();
                subMediaShare = null;
            }

            subMediaShare = new RemoteMediaShare();

            CrashLogger.logVerbose("ms-manager", "startMediaShareInternal : audio support - " + audioEnabled);
            // With audio, the sub share gets encoder 104 and the caller's requested source. The
            // main share is prepared first and then switched to the AV channel source.
            if (audioEnabled) { // local with audio
                pinfo.getDefAudios().setEnabled(true);
                ainfo.getDefAudios().setEnabled(true);
                ainfo.getDefAudios().setEncoder(104);
                ainfo.getDefAudios().setSource(info.getDefAudios().getRequestedSource());

                // only work in the main mode
                pinfo.getDefAudios().prepare();
                pinfo.getDefAudios().setSource(AudioUtils.SOURCE_AVCHANNEL);
            } else { // local without audio
                pinfo.getDefAudios().setEnabled(false);
                ainfo.getDefAudios().setEnabled(false);
            }

            CrashLogger.logVerbose("ms-manager", "startMediaShareInternal : video support - " + videoEnabled);
            if (videoEnabled) {
                pinfo.getDefVideo().setActive(true);
                ainfo.getDefVideo().setActive(false);

                // Blacklisted models encode video only in the main share. Codec 1 picks encoder
                // 101 when earlyDevice is true and 102 otherwise, codec 3 picks 103, and any other
                // id keeps the encoder the info already had.
                if (!toRemote) {
                    int codecId = pinfo.getDefVideo().getCodecId();

                    switch (codecId) {
                        case 1:
                            if (earlyDevice) {
                                pinfo.getDefVideo().setEncoder(101);
                            } else {
                                pinfo.getDefVideo().setEncoder(102);
                            }
                            break;
                        case 3:
                            pinfo.getDefVideo().setEncoder(103);
                            break;
                        default:
                            break;
                    }

                } else {
                    ainfo.getDefVideo().setActive(true); // turn on!

                    // On USB with a normal model the sub share also carries video. Codec 1 gives
                    // encoder 104 to the main share and 105 to the sub share, codec 3 throws
                    // IllegalArgumentException, and other ids leave both encoders unchanged.
                    int codecId = pinfo.getDefVideo().getCodecId();

                    switch (codecId) {
                        case 1:
                            pinfo.getDefVideo().setEncoder(104);
                            ainfo.getDefVideo().setEncoder(105);
                            break;
                        case 3:
                            throw new IllegalArgumentException("???");
                    }
                }

            } else {
                // turn off
                pinfo.getDefVideo().setActive(false);
                ainfo.getDefVideo().setActive(false);
            }

        } else { // remote
            // Remote mode uses a RemoteMediaShare as the main share with the requested audio
            // source as is. For video, codec 1 gets encoder 100 and codec 3 throws.
            CrashLogger.logVerbose("ms-manager", "  startMediaShareInternal in remote");

            if (currentMediaShare == null) {
                currentMediaShare = new RemoteMediaShare();
            } else {
                currentMediaShare.stop();
                currentMediaShare = new RemoteMediaShare();
            }
            currentMediaShare.setListener(this);

            // main mode
            pinfo.getDefAudios().setEnabled(audioEnabled);

            pinfo.getDefVideo().setActive(true);

            // only work in the main mode
            pinfo.getDefAudios().prepare();
            pinfo.getDefAudios().setSource(info.getDefAudios().getRequestedSource());

            if (videoEnabled) {
                int codecId = pinfo.getDefVideo().getCodecId();

                switch (codecId) {
                    case 1:
                        pinfo.getDefVideo().setEncoder(100);
                        break;
                    case 3:
                        throw new IllegalArgumentException("???");
                    default:
                        break;
                }
            } else {
                pinfo.getDefVideo().setActive(false);
            }

            // Remote mode has no sub share, so one left over from a previous local start is
            // stopped and cleared.
            if (subMediaShare != null) {
                subMediaShare.stop();
            }
            subMediaShare = null;
        }

        // stopMediaShare removes this registration.
        SourceScreenManager.getInstance().addListener(this, true);

        // set evs handler in VideoInfo
        pinfo.getDefVideo().setExtraSettings(evs);

        // The main share starts first. The sub share starts only after the main share succeeds,
        // with ainfo flagged as sub mode just before.
        if (currentMediaShare.start(pinfo)) {
            if (subMediaShare != null) {
                CrashLogger.logVerbose("ms-manager", "  startMediaShareInternal - start sub mode");
                ainfo.setSubMode(true); // sub mode
                if (!subMediaShare.start(ainfo)) {
                    CrashLogger.logError("ms-manager", "  startMediaShareInternal failed... from remote");
                    return false;
                }
            }
        } else {
            CrashLogger.logError("ms-manager", "  startMediaShareInternal failed...");
            return false;
        }

        // When the server is not local, it is hosted by the remote share object. Otherwise
        // ConnectionManager starts it, and the port comes back through
        // onMediaShareServerStarted.
        startMediaShareServer(isUSB, !toLocal);

        CrashLogger.logVerbose("ms-manager", "- startMediaShareInternal");

        return true;
    }

    /**
     * Must run before a share starts with this info. It fills the default audio track infos and
     * the default video codec, and it throws IllegalStateException when no usable codec is
     * offered.
     */
    public static void prepareCodecs(MediaShareInfo info) {
        determineAudioCodec(info);

        // initialize video info
        determineVideoCodec(info);
    }

    /**
     * For each of tracks 0, 1 and 2 that has offered entries, stores the first entry whose codec
     * id is not 3, or simply the first entry on KitKat or later. For example, a track offering
     * [codec 3, codec 1] before KitKat selects the codec 1 entry, while a track offering only
     * codec 3 there throws. Tracks with no entries are left unset.
     */
    public static void determineAudioCodec(MediaShareInfo info) {
        if (info.hasChannels() == false) {
            throw new IllegalStateException("A?????????????");
        }

        // select ai
        AudioInfo ai = null;

        for (int i = 0; i < 3; i++) {
            ArrayList<AudioInfo> tlist = info.getChannels(i);

            if (tlist.size() > 0) {
                // Reset for each track so that a choice from an earlier track cannot carry over.
                ai = null;
                CrashLogger.logVerbose("ms-manager", "determineAudioCodec : for track " + i + ", " + tlist);
                for (AudioInfo aii : tlist) {
                    CrashLogger.logVerbose("ms-manager", "determineAudioCodec : for track " + i + ", " + aii);

                    if (aii.getCodecId() != 3 || DeviceUtil.DeviceQuirks.isKitKatOrLater()) {
                        ai = aii;
                        break;
                    }
                }
                CrashLogger.logVerbose("ms-manager", "determineAudioCodec : track " + i + ", " + "SELECT -> " + ai);

                // sanity check
                if (ai == null) {
                    throw new IllegalStateException("ai is wrong");
                }

                info.getDefAudios().setTrackInfo(i, ai);
            } else {
                CrashLogger.logTrace("ms-manager", "determineAudioCodec : track " + i + " -> no infos");
            }
        }
    }

    /**
     * Applies the same first-acceptable rule to the offered video infos, except that codec 3 is
     * accepted only when isLegacyDevice is true. The chosen entry's codec data is copied into the
     * default video info. An empty offer, or one with no acceptable entry, throws
     * IllegalStateException.
     */
    private static void determineVideoCodec(MediaShareInfo info) {
        ArrayList<VideoInfo> rvis = info.getRvis();
        CrashLogger.logVerbose("ms-manager", "determineVideoCodec : " + rvis);

        if (rvis.size() > 0) {
            // select vi
            VideoInfo vi = null;
            for (VideoInfo vii : rvis) {
                if (vii.getCodecId() != 3 || DeviceUtil.DeviceQuirks.isLegacyDevice()) {
                    vi = vii;
                    break;
                }
            }

            CrashLogger.logVerbose("ms-manager", "determineVideoCodec : SELECT -> " + vi);

            // sanity check
            if (vi == null) {
                throw new IllegalStateException("vi is wrong");
            }

            // copy codec related data
            info.getDefVideo().copyFrom(vi);
        } else {
            throw new IllegalStateException("V?????????????????");
        }
    }

    /**
     * Order matters here: the audio source must be resolved before startShareInternal reads it,
     * and the time sync server must exist before its port goes into the extras.
     * isProtocolAtLeast30 is passed as earlyDevice. Audio always gets an explicit block state,
     * false when the info has none, while video blocking is applied only when the info carries an
     * initial value.
     */
    public void startMediaShare(final MediaShareInfo info, DisplayTarget target, FrameProcessor evs) {
        CrashLogger.logVerbose("ms-manager", "startMediaShare +");

        SinkInfo sinkInfo = target.getSinkInfo();

        info.getDefAudios().setRequestedSource(sinkInfo.getAudioPref());
        info.getDefAudios().setSilenceConfig(sinkInfo.isSilenceTransfer(), sinkInfo.getSilenceTimeout());
        updateAudioSourceInfo(info);

        startTimeSyncConnection(info);
        // timeSync cannot be null here, because startTimeSyncConnection has just built or reused
        // it.
        info.getExtras().setPort(timeSync.getPort());
        info.getExtras().setInterval(500);
        info.getExtras().setMaxInterval(5000);        // 500 x 10
        info.getExtras().setStableCount(10);
        info.getExtras().setLatencyLimit(10);

        startShareInternal(info, sinkInfo.isProtocolAtLeast30(), evs);

        if (info.getDefAudios().isBlockAudioSet()) {
            boolean blockAudio = info.getDefAudios().isBlockAudio();
            CrashLogger.logVerbose("ms-manager", "startMediaShare : blockAudio " + blockAudio);
            blockAudio(blockAudio);
        } else {
            CrashLogger.logVerbose("ms-manager", "startMediaShare : no blockAudio, force to no block ");
            blockAudio(false);
        }

        if (info.getDefVideo().isInitialBlockingSet()) {
            boolean blockVideo = info.getDefVideo().isInitialBlocking();
            CrashLogger.logVerbose("ms-manager", "startMediaShare : blockVideo " + blockVideo);
            blockVideo(blockVideo);
        }

        CrashLogger.logVerbose("ms-manager", "startMediaShare -");
    }

    /**
     * On the local path after release, this only logs, so no server starts and
     * onMediaShareServerStarted never fires.
     */
    private void startMediaShareServer(boolean isUSB, boolean toRemote) {
        CrashLogger.logAssert("ms-manager", "startMediaShareServer : Server In Remote MediaShareObject " + toRemote);
        if (toRemote) {
            currentMediaShare.startServer();
        } else {
            if (connectionManager != null) {
                connectionManager.startMediaShareServer(isUSB);
            } else {
                CrashLogger.logTrace("ms-manager", "startMediaShareServer : cm is null");
            }
        }
    }

    private void stopMediaShareServer() {
        CrashLogger.logAssert("ms-manager", "stopMediaShareServer +");
        if (connectionManager != null) {
            connectionManager.stopMediaShareServer();
        } else {
            CrashLogger.logTrace("ms-manager", "stopMediaShareServer : cm is null");
        }
        CrashLogger.logAssert("ms-manager", "stopMediaShareServer -");
    }

    /**
     * Runs the steps of start in reverse: stop listening, stop the server, stop both shares, then
     * stop time sync. The share and time sync steps check for null, so with nothing running they
     * do nothing.
     */
    public void stopMediaShare() {
        CrashLogger.logVerbose("ms-manager", "stopMediaShare +");

        SourceScreenManager.getInstance().removeListener(this);

        stopMediaShareServer();

        if (currentMediaShare != null) {
            currentMediaShare.stop();
            currentMediaShare = null;
        }

        if (subMediaShare != null) {
            subMediaShare.stop();
            subMediaShare = null;
        }

        stopTimeSyncConnection();

        CrashLogger.logVerbose("ms-manager", "stopMediaShare -");
    }

    /**
     * Only the sub share is refreshed. In remote mode there is none, so a connection change only
     * logs.
     */
    private void refreshMediaShare() {
        CrashLogger.logVerbose("ms-manager", "refreshMediaShare");
        if (subMediaShare != null) {
            subMediaShare.refresh();
        } else {
            CrashLogger.logTrace("ms-manager", "*** refreshMediaShare - mediashare is null");
        }
    }

    /**
     * An existing timeSync is reused as is. A new one is built only after stopTimeSyncConnection
     * has cleared it, using the USB AOA helper in socket mode and UDP otherwise.
     */
    private void startTimeSyncConnection(MediaShareInfo info) {
        CrashLogger.logVerbose("ms-manager", "startTimeSyncConnection  + : msi-" + info);

        // build the time sync server
        if (timeSync == null) {
            if (info.isSocketMode()) {
                timeSync = new UsbTimeSyncServer(UsbAoaManager.getInstance().getHelper());
            } else {
                timeSync = new UdpTimeSyncServer();
            }
        }

        timeSync.start(startTimeNanos);

        CrashLogger.logVerbose("ms-manager", "startTimeSyncConnection -");
    }

    private void stopTimeSyncConnection() {
        CrashLogger.logVerbose("ms-manager", "stopTimeSyncConnection +");

        if (timeSync != null) {
            timeSync.stop();
        }
        // Cleared so that the next start builds a server for the transport that session uses.
        timeSync = null;

        CrashLogger.logVerbose("ms-manager", "stopTimeSyncConnection -");
    }

    /**
     * Sent to both shares. A missing main share is logged, while a missing sub share is silently
     * skipped.
     */
    public void enableAudio(boolean enable) {
        CrashLogger.logVerbose("ms-manager", "enableAudio");
        if (currentMediaShare != null) {
            currentMediaShare.enableAudio(enable);
        } else {
            CrashLogger.logTrace("ms-manager", "*** enableAudio - mediashare is null");
        }

        if (subMediaShare != null) {
            subMediaShare.enableAudio(enable);
        }
    }

    /**
     * Besides reaching both shares, passes the block flag to DebugState.setConnected.
     */
    public void blockAudio(boolean block) {
        CrashLogger.logVerbose("ms-manager", "blockAudio");
        DebugState.getInstance().setConnected(block);
        if (currentMediaShare != null) {
            currentMediaShare.blockAudio(block);
        } else {
            CrashLogger.logTrace("ms-manager", "*** blockAudio - mediashare is null");
        }

        if (subMediaShare != null) {
            subMediaShare.blockAudio(block);
        }
    }

    /**
     * Only the main share receives the hint. A RemoteMediaShare acts on it only if its last start
     * had active video.
     */
    public void hintVideoUpdate(boolean fastHint) {
        if (currentMediaShare != null) {
            currentMediaShare.setTimeSyncSpeed(fastHint);
        } else {
            CrashLogger.logTrace("ms-manager", "*** hintVideoUpdate - mediashare is null");
        }
    }

    public void setMirroringShotInfo(MirroringInfo msi) {
        CrashLogger.logVerbose("ms-manager", "setMirroringShotInfo + : " + msi);

        if (currentMediaShare != null) {
            currentMediaShare.setInfo(msi);
        } else {
            CrashLogger.logTrace("ms-manager", "  setMirroringShotInfo : mediashare is null");
        }

        if (subMediaShare != null) {
            subMediaShare.setInfo(msi);
        }

        CrashLogger.logVerbose("ms-manager", "setMirroringShotInfo -");
    }

    /**
     * Besides reaching both shares, passes the block flag to DebugState.setReady.
     */
    public void blockVideo(boolean block) {
        CrashLogger.logVerbose("ms-manager", "blockVideo");

        DebugState.getInstance().setReady(block);

        if (currentMediaShare != null) {
            currentMediaShare.blockVideo(block);
        } else {
            CrashLogger.logTrace("ms-manager", "*** blockVideo - mediashare is null");
        }

        if (subMediaShare != null) {
            subMediaShare.blockVideo(block);
        }

        CrashLogger.logVerbose("ms-manager", "blockVideoInMediaShare - " + block);
    }

    /**
     * Resolves the requested audio source and writes the result into both requested and source, so
     * a later call starts from the resolved value. ALL becomes the audio hook, or remote submix on
     * devices needing the workaround. REMOTE_SUBMIX stays only on such devices and otherwise
     * becomes -1. MEDIA_PROJECTION is kept, and anything else becomes the audio hook. A hook
     * result becomes -1 when as.isSupported() is false, and -1 turns audio off. For example,
     * REMOTE_SUBMIX on a device without the workaround gives -1, so audio is disabled.
     */
    public void updateAudioSourceInfo(MediaShareInfo info) {
        int src = -1;

        int requested = info.getDefAudios().getRequestedSource();

        if (requested == AudioUtils.SOURCE_ALL) {
            src = AudioUtils.SOURCE_AUDIO_HOOK;
            if (DeviceUtil.DeviceQuirks.needsDeviceWorkaround()) {
                src = AudioUtils.SOURCE_REMOTE_SUBMIX;
            }
        } else if (requested == AudioUtils.SOURCE_REMOTE_SUBMIX) {
            if (DeviceUtil.DeviceQuirks.needsDeviceWorkaround()) {
                src = AudioUtils.SOURCE_REMOTE_SUBMIX;
            }
        } else if (requested == AudioUtils.SOURCE_MEDIA_PROJECTION) {
            src = AudioUtils.SOURCE_MEDIA_PROJECTION;
        } else {
            src = AudioUtils.SOURCE_AUDIO_HOOK;
        }

        if (src == AudioUtils.SOURCE_AUDIO_HOOK) {
            if (!as.isSupported()) {
                src = -1;
            }
        }

        info.getDefAudios().setRequestedSource(src);
        info.getDefAudios().setSource(src);

        CrashLogger.logVerbose("ms-manager", "updateAudioSourceInfo : requested " + requested + " -> updated " + src);
        if (src == -1) {
            info.getDefAudios().setAudioEnabled(false);
        } else {
            info.getDefAudios().setAudioEnabled(true);
        }
        info.getDefAudios().apply();
    }

    /**
     * Only the main share gets the speed setting.
     */
    public void setMirroringFullSpeed(boolean enabled) {
        CrashLogger.logVerbose("ms-manager", "setMirroringFullSpeed - " + enabled);

        if (currentMediaShare != null) {
            currentMediaShare.setSpeed(enabled);
        } else {
            CrashLogger.logTrace("ms-manager", "*** setMirroringFullSpeed - mediashare is null");
        }
    }

    /**
     * The reported port is written into the info before the listener is called, so onShareStarted
     * sees it on the info.
     */
    @Override
    // MediaShare Listener Method
    public void onMediaShareStarted(MediaShareInfo info, int port) {
        info.setPort(port);
        listener.onShareStarted(info);
    }

    /**
     * Left empty; this manager tears down only through stopMediaShare.
     */
    @Override
    public void onSharingStopped() {
    }

    /**
     * A connection change only refreshes the sub share.
     */
    @Override
    // The wifi/usb connection has been changed
    public void onConnectionChanged(Connection connection) {
        refreshMediaShare();
    }

    /**
     * Acts only on a "start" response, decoding the base64 share info and reporting it as started
     * with the port it carries. Other responses are ignored. An undecodable info throws
     * IllegalArgumentException, and a missing key makes getString throw JSONException.
     */
    public void onRemoteCommand(JSONObject data) throws JSONException {
        String command = data.getString("response");

        if (command.equals("start")) {

            String msiStr = data.getString("media_share_info");
            MediaShareInfo info = MediaShareInfo.fromBase64(msiStr);

            if (info == null) {
                throw new IllegalArgumentException("cannot get msi");
            }

            onMediaShareStarted(info, info.getPort());
        }
    }

    /**
     * Passes a mirroring scene change to both shares through setMirroringShotInfo.
     */
    @Override // MediaShareImpl callback
    public void onMediaShareChanged(MirroringInfo msi) {
        CrashLogger.logVerbose("ms-manager", "onMirroringSceneChanged + : " + msi);

        setMirroringShotInfo(msi);

        CrashLogger.logVerbose("ms-manager", "onMirroringSceneChanged -");
    }

    /**
     * Both encoder callbacks go straight to the EncoderListener given to initialize.
     */
    @Override
    public void onMediaEvent(MediaEvent event) {
        CrashLogger.logVerbose("ms-manager", "onVideoUpdateRequested from " + event);

        videoUpdateHandler.onMediaEvent(event);
    }

    @Override
    public void onVideoUpdate(MediaEvent event, boolean updateProfile) {
        videoUpdateHandler.onVideoUpdate(event, updateProfile);
    }

    /**
     * Reached after ConnectionManager starts the local server. Only a MediaShareImpl main share is
     * handled, since RemoteMediaShare.getInfo throws. Its info is marked as supported and reported
     * with the new port.
     */
    @Override
    public void onMediaShareServerStarted(int port) {
        CrashLogger.logAssert("ms-manager", "onCMMediaShareServerStarted : " + port);

        if (currentMediaShare != null) {
            if (currentMediaShare instanceof MediaShareImpl) {
                MediaShareInfo info = currentMediaShare.getInfo();
                info.setSupport(true);
                onMediaShareStarted(info, port);
            } else {
                CrashLogger.logError("ms-manager", "onCMMediaShareServerStarted : not ms");
            }
        } else {
            CrashLogger.logError("ms-manager", "onCMMediaShareServerStarted : ms is null ");
        }
    }

    /**
     * The connection is handed on only when the main share is a MediaShareImpl.
     */
    @Override
    public void onMediaShareConnection(ConnectionSource source) {
        CrashLogger.logAssert("ms-manager", "onCMMediaShareConnectionStarted : " + currentMediaShare);

        if (currentMediaShare != null) {
            if (currentMediaShare instanceof MediaShareImpl) {
                currentMediaShare.onConnectionStarted(source);
            } else {
                CrashLogger.logError("ms-manager", "onMediaShareNewConnection : not ms");
            }
        } else {
            CrashLogger.logError("ms-manager", "onMediaShareNewConnection : ms is null ");
        }
    }

    /**
     * Receives the share info once a server port is known and set on it.
     */
    public interface MediaShareListener {
        void onShareStarted(MediaShareInfo msi);
    }
}
