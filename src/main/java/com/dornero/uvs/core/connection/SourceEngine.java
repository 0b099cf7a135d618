/*
 * Runs the phone-side engine that serves a screen to one or more connected sinks. startServer or
 * connect must come first, because both call init, which registers the XML handlers and listeners
 * and creates the MediaShareManager; stop undoes this through releaseResources and deinit. Each
 * accepted socket becomes a UvsConnection in startConnection. onSinkInfo then runs the handshake
 * and picks either framebuffer streaming or media share for that sink. Incoming frames are routed
 * by type, XML goes through parserMap to the three handler fields, and remote input is passed to
 * inputSender. Outbound state goes to sinks through the RequestDispatcher.
 */
package com.dornero.uvs.core.connection;

import android.content.Context;
import android.view.KeyEvent;

import com.dornero.uvs.carlink.launcher.SlotInfo;
import com.dornero.uvs.carlink.engine.CarLinkWiFiHotspotService;
import com.dornero.uvs.carlink.util.CrashReporter;
import com.dornero.uvs.core.MediaControl;
import com.dornero.uvs.core.QoSMonitor;
import com.dornero.uvs.core.AppSettings;
import com.dornero.uvs.core.EngineStatus;
import com.dornero.uvs.core.SystemFactory;
import com.dornero.uvs.core.SourceScreenConfig;
import com.dornero.uvs.core.SourceScreenManager;
import com.dornero.uvs.core.connection2.ConnectionManager;
import com.dornero.uvs.core.debug.DebugState;
import com.dornero.uvs.core.display.HidDevice;
import com.dornero.uvs.core.display.TouchData2;
import com.dornero.uvs.core.display.UVSInputManager;
import com.dornero.uvs.core.framebuffer.FrameBuffer;
import com.dornero.uvs.core.framebuffer.FrameBufferUpdater;
import com.dornero.uvs.core.hid.input.HidBuffer;
import com.dornero.uvs.core.log.CrashLogger;
import com.dornero.uvs.core.mediashare.MediaShareInfo;
import com.dornero.uvs.core.mediashare.MediaShareManager;
import com.dornero.uvs.core.mediashare.videoencoder.EncoderListener;
import com.dornero.uvs.core.mediashare.videoencoder.FrameProcessor;
import com.dornero.uvs.core.mediashare.videoencoder.MediaEvent;
import com.dornero.uvs.core.protocol.messages.ActionEventHandler;
import com.dornero.uvs.core.protocol.messages.AppStateHandler;
import com.dornero.uvs.core.message.BufferedMessage;
import com.dornero.uvs.core.protocol.messages.MediaShareControlParser;
import com.dornero.uvs.core.protocol.messages.MirroringXmlManager;
import com.dornero.uvs.core.remote.RemoteEngineManager;
import com.dornero.uvs.core.sink.ConnectionInfo;
import com.dornero.uvs.core.sink.SinkInfo;
import com.dornero.uvs.core.connection3.ConnectionSource;
import com.dornero.uvs.core.utils.DeviceUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Each implemented callback is turned into a call on uiCallback, on the dispatcher, or on the
 * media share manager, so this class mostly routes events and holds little logic of its own.
 */
public class SourceEngine implements ConnectionManager.EventListener,
        UvsConnection.ConnectionHandler,
        QoSMonitor.QoSListener,
        UVSInputManager.HidListener,
        MediaShareManager.MediaShareListener, EncoderListener, SourceScreenConfig.OrientationListener, RemoteEngineManager.EngineListener, EngineStatus.StatusListener {
    /**
     * Used by init to set up media share, by onSinkInfo to set up the input manager, and to switch
     * on the hotspot.
     */
    private Context context;
    /**
     * Comes from the factory in init. onSinkInfo replaces it for older sinks and drops it for
     * protocol 3.0 or media share sinks, and releaseResources drops it too. Every user checks it
     * for null.
     */
    public FrameBuffer framebuffer;
    private ConnectionManager connectionManager;
    /**
     * Makes init and deinit run only once each. Those two are only called from startServer,
     * connect and stop, which all hold lock.
     */
    private boolean initialized = false;

    /**
     * Serializes startServer, connect, stop and isInitialized. The connection callbacks do not
     * take it.
     */
    private Object lock = new Object();

    private SinkEventListener uiCallback = null;

    /**
     * Only told when a navigation app state arrives through appStateParser.
     */
    private SourceCallback appController = null;
    /**
     * Receives the pre-initialize, info-updated and post-initialize points of the sink handshake
     * in onSinkInfo.
     */
    private SinkLifecycleListener sinkLifecycle = null;
    /**
     * Its listener is set to this engine in init and cleared in deinit. updateListener is called
     * once for each sink handshake.
     */
    private QoSMonitor connectionListener;

    /**
     * Holds the three handler fields from init until deinit. parse handles XML carried in frames;
     * parseElement handles a parser that is already positioned.
     */
    private MirroringXmlManager parserMap;

    /**
     * Sends outbound state messages. It is created once per engine and is never replaced, so it
     * stays valid across stop and restart.
     */
    private RequestDispatcher messenger;

    /**
     * Stays null until init assigns the UVSInputManager singleton. keyAction and inputForwarder
     * call it without a null check, so they depend on init having run.
     */
    public HidDevice inputSender = null;

    /**
     * Null until the first init. Each init builds a new manager, and deinit releases it.
     */
    private MediaShareManager mediaShare;

    /**
     * Only stores the collaborators. No listener or handler is registered until init runs, so no
     * callbacks reach this engine before startServer or connect.
     */
    public SourceEngine(Context context, SinkEventListener uiCallback, SourceCallback appController, SinkLifecycleListener sinkLifecycle, MirroringXmlManager parserMap, QoSMonitor connectionListener, ConnectionManager connectionManager) {
        this.framebuffer = null;
        this.inputSender = null;

        this.context = null;
        // The dispatcher gets a reference to this engine before the other fields are assigned.
        this.messenger = new RequestDispatcher(this);

        this.context = context;
        this.uiCallback = uiCallback;
        this.appController = appController;
        this.sinkLifecycle = sinkLifecycle;
        this.connectionListener = connectionListener;
        this.parserMap = parserMap;
        this.connectionManager = connectionManager;
    }

    public RequestDispatcher getMessenger() {
        return messenger;
    }

    /**
     * A second call while initialized only logs. Handlers are registered before the QoS and
     * connection listeners are set, so anything that arrives through those listeners finds the
     * parsers already in place. The media share manager is created last and receives this engine
     * for two of its listener arguments.
     */
    private void init() {
        CrashLogger.logVerbose("eng-source", "init ++ ");

        if (!initialized) {
            CrashLogger.logVerbose("eng-source", "init : createFrameBuffer ");
            framebuffer = SystemFactory.getInstance().getOrCreateFrameBuffer();
            inputSender = UVSInputManager.getInstance();

            parserMap.addHandler(mediaShareControlParser);
            parserMap.addHandler(uiActionParser);
            parserMap.addHandler(appStateParser);
            CrashLogger.logVerbose("eng-source", "init : ParserMap " + parserMap);

            connectionListener.setListener(this);

            initialized = true;

            connectionManager.setEventListener(this);

            mediaShare = new MediaShareManager();
            mediaShare.initialize(context, this, this, connectionManager);
        } else {
            CrashLogger.logTrace("eng-source", "ALREADY initialized...");
        }

        CrashLogger.logVerbose("eng-source", "init -- ");
    }

    /**
     * Tears down roughly in reverse order of init. Media share is released first, then both
     * listeners are cleared so no further callbacks arrive, then the handlers are removed, and
     * finally the factory releases the framebuffer. It does nothing when not initialized.
     */
    private void deinit() {
        CrashLogger.logVerbose("eng-source", "deinit ++ " + initialized);

        if (initialized) {
            mediaShare.release();

            connectionManager.setEventListener(null);

            connectionListener.setListener(null);

            parserMap.removeHandler(mediaShareControlParser);
            parserMap.removeHandler(uiActionParser);
            parserMap.removeHandler(appStateParser);
            CrashLogger.logVerbose("eng-source", "deinit : ParserMap " + parserMap);

            SystemFactory.getInstance().releaseFrameBuffer();

            initialized = false;
        }

        CrashLogger.logVerbose("eng-source", "deinit -- " + initialized);
    }

    /**
     * If the connection manager fails to start, this returns false but leaves the engine
     * initialized, so stop is still needed to tear it down.
     */
    public boolean startServer(int port) {
        CrashLogger.logVerbose("eng-source", "startServer ++");

        synchronized (lock) {
            init();

            if (!connectionManager.startServer(port)) {
                CrashLogger.logTrace("eng-source", "startServer - ConnectionManagement::startServer fail!!");
                return false;
            }
        }

        CrashLogger.logFatal("eng-source", "startServer --");
        return true;
    }

    /**
     * Always returns true once the request has been handed to the connection manager, whatever the
     * connection manager does with it.
     */
    public boolean connect(String ip, int port, int type) {
        synchronized (lock) {
            CrashLogger.logVerbose("eng-source", "try to connect : " + ip);

            init();
            connectionManager.connect(ip, port, type);

            return true;
        }
    }

    /**
     * Clears the input listener first, so no input is injected while connections close. Then it
     * stops connections, drops the framebuffer and media share, and runs deinit last, because
     * deinit unregisters listeners and releases the factory framebuffer.
     */
    public void stop(boolean no_reason) {
        synchronized (lock) {
            CrashLogger.logVerbose("eng-source", "stop ++ : no reason ? " + no_reason);

            UVSInputManager.getInstance().clearListener();

            connectionManager.stop(no_reason);

            releaseResources();

            deinit();

            CrashLogger.logVerbose("eng-source", "stop --");
        }
    }

    /**
     * Closes the connection of the given sink with code cmd. onSinkInfo uses it with code 8 to
     * drop a sink.
     */
    public void sendCommand(SinkInfo sinkInfo, int cmd) {
        connectionManager.closeConnection(sinkInfo, cmd);
    }

    public void setMode(int mode) {
        connectionManager.closeAllConnections(mode);
    }

    /**
     * Does nothing before the first init. Activation starts sharing and then sets the audio mode
     * through checkMediaShare; deactivation only stops sharing.
     */
    public void handleMediaShare(MediaShareInfo mediaShareInfo, DisplayTarget connection, FrameProcessor frameProcessor) {
        if (mediaShare != null) {
            if (mediaShareInfo.getActivation()) {
                mediaShare.startMediaShare(mediaShareInfo, connection, frameProcessor);
                checkMediaShare();
            } else {
                mediaShare.stopMediaShare();
            }
        }
    }

    /**
     * PCM audio is enabled exactly when EngineStatus is not locked. For example, isLocked true
     * gives enableAudio(false). The log labels isLocked as A2DP and isActive as HFP. It is also
     * run from onLockedChanged.
     */
    private void checkMediaShare() {
        boolean a2dp = EngineStatus.getInstance().isLocked();

        CrashLogger.logVerbose("eng-source", "checkMediaShare : A2DP(" + a2dp
                + "), HFP(" + EngineStatus.getInstance().isActive() + ")");

        boolean pcm = !a2dp;

        if (mediaShare != null) {
            mediaShare.enableAudio(pcm);
        }
    }


    public boolean isInitialized() {
        synchronized (lock) {
            return initialized;
        }
    }


    /**
     * Stops framebuffer updates and drops the reference, but the factory release happens only in
     * deinit. It runs on stop and when the last sink goes away.
     */
    private void releaseResources() {
        if (framebuffer != null) {
            framebuffer.stopUpdates();
            framebuffer = null;
        }
        if (mediaShare != null)
            mediaShare.stopMediaShare();
    }

    public boolean hasConnection() {
        return connectionManager.hasConnections();
    }

    public int getConnectionCount() {
        return connectionManager.connectionCount();
    }

    @Override
    public void onConnectionEvent(ConnectionSource socket, boolean success, int reason) {
        startConnection(socket, success, reason);
    }

    /**
     * Refreshes the sink count. The UI is told and resources are released only when no connection
     * is left; if other sinks are still connected, the framebuffer and media share keep running
     * for them.
     */
    @Override
    public void onSinkConnectFailed(UvsConnection connection) {
        CrashLogger.logVerbose("eng-source", "Sink was disconnected - finally");
        EngineStatus.getInstance().setSinkCount(getConnectionCount());

        if (!connectionManager.hasConnections()) {
            uiCallback.onSinkDisconnected(connection);
            releaseResources();
        } else {
            CrashLogger.logError("eng-source","BUT, there is connections");
        }
    }

    @Override
    public void onServerError() {
        int port = 0;
        uiCallback.onEngineSinkConnectFail(port);
    }

    /**
     * A true server flag is reported to the UI as a reconnection together with type; otherwise it
     * is reported as a new connection.
     */
    @Override
    public void onSinkConnectionEvent(UvsConnection connection, boolean server, int type) {
        CrashLogger.logVerbose("eng-source", "Sink was connected");
        EngineStatus.getInstance().setSinkCount(getConnectionCount());
        if (server)
            uiCallback.onSinkReconnected(connection, type);
        else
            uiCallback.onSinkConnected(connection);
    }

    @Override
    public void onFrame(UvsConnection connection, ExtendedMessage.Frame frame) {
        // Frame types that are not listed here are ignored without a log entry.
        switch (frame.type) {
            // XML message
            case -128: {
                // The cast requires the connection object to also be a DisplayTarget; otherwise it
                // throws ClassCastException.
                DisplayTarget requester = (DisplayTarget) connection;
                processXmlMessage(requester, frame);
                break;
            }
            // registry dump
            case 95:
                processRegistryDump(frame);
                break;
            // server control
            case 86:
                processServerControl(frame);
                break;
            // safe driving policy setting
            case 92:
                processSafeDrivingSetting(frame);
                break;
            // safe driving device state
            case 96:
                processSafeDrivingDeviceState(frame);
                break;
        }
    }

    @Override
    public void onSinkXml(UvsConnection connection, XmlPullParser parser) {
        CrashLogger.logVerbose("eng-source", "onSinkAdditionalInfo");
        // Parse errors are printed and swallowed, so one malformed element does not end the
        // connection.
        try {
            parserMap.parseElement(parser, connection);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSinkInfo(UvsConnection connection, SinkInfo sinkInfo) {
        CrashLogger.logVerbose("eng-source", "onSinkInitialize : " + sinkInfo);

        // The return value says whether the input manager can serve this sink over protocol 3.0,
        // and it decides how the handshake ends.
        boolean protocol30Support = UVSInputManager.getInstance().initialize(context, connection, sinkInfo.isHid(), this);

        // A protocol 3.0 or later sink that the input manager cannot serve is closed with command
        // 8 at once, before any screen configuration, framebuffer or handshake message.
        if (!protocol30Support && sinkInfo.isProtocolAtLeast30()) {
            CrashLogger.logTrace("eng-source", "onSinkInitialize : not support in Protocol 3.0");
            sendCommand(sinkInfo, 8);
            return;
        }

        SourceScreenManager.getInstance().applyScreenConfig(sinkInfo);

        // These sinks are streamed through media share. Framebuffer updates are therefore stopped
        // and the connection's updater is cleared.
        if (sinkInfo.isProtocolAtLeast30() || sinkInfo.isMediaShare()) {
            CrashLogger.logVerbose("eng-source", "onSinkInitialize : not use framebuffer");

            if (framebuffer != null) {
                framebuffer.stopUpdates();
                framebuffer = null;
            }

            connection.setFrameBufferUpdater((FrameBufferUpdater) null);
        } else {
            CrashLogger.logVerbose("eng-source", "onSinkInitialize : use framebuffer");

            String fbDriver;
            // A positive protocol code picks the Dynamic driver and zero or less picks the
            // Advanced one; blacklisted models use the MediaProjection variant of either. For
            // example, protocol code 0 on a blacklisted model gives
            // "AdvancedMediaProjectionFrameBuffer".
            if (sinkInfo.getProtocolCode() > 0) {
                if (DeviceUtil.DeviceQuirks.isBlacklistedModel()) {
                    fbDriver = "MediaProjectionFramebuffer";
                } else {
                    fbDriver = "DynamicFramebuffer";
                }
            } else {
                if (DeviceUtil.DeviceQuirks.isBlacklistedModel()) {
                    fbDriver = "AdvancedMediaProjectionFrameBuffer";
                } else {
                    fbDriver = "AdvancedFramebuffer";
                }
            }

            // The factory swaps in the chosen driver. A new updater, with this engine as its
            // listener, wraps it and is handed to this connection only.
            framebuffer = SystemFactory.getInstance().changeFrameBuffer(fbDriver);
            FrameBufferUpdater fb = new FrameBufferUpdater(this);
            fb.attachBuffer(framebuffer);

            connection.setFrameBufferUpdater(fb);
        }

        connectionListener.updateListener();

        // Order of the handshake: onSinkPreInitialize, init state 0, onSinkInfoUpdated, flag, status, info,
        // dispatch, hotspot, onSinkPostInitialize, then init state 1.
        sinkLifecycle.onSinkPreInitialize(connection);

        messenger.dispatch(connection, 0);

        sinkLifecycle.onSinkInfoUpdated(connection);

        messenger.dispatchWithFlag(connection, false);

        // synchronize current state
        if (!EngineStatus.getInstance().isStatusValid() || AppSettings.getInstance().isPrivacyMode()) {
            messenger.dispatchWithCode((DisplayTarget) connection, EngineStatus.getInstance().getStatus());
        }

        messenger.dispatchWithArgs(connection, EngineStatus.getInstance().getStatus(), EngineStatus.getInstance().getLabel(), EngineStatus.getInstance().getDescription(), AppSettings.getInstance().isPrivacyMode(), EngineStatus.getInstance().isActive());

        messenger.dispatch(connection);

        // execute hotspot latter after connection established.
        CarLinkWiFiHotspotService.setHotspotControl(context, true);

        sinkLifecycle.onSinkPostInitialize(connection);

        // A supported sink gets init state 1. Otherwise the calling thread sleeps 500 ms and then
        // closes the sink with command 8, so the state messages above still go out first. If the
        // sleep is interrupted, the close is skipped.
        if (protocol30Support) {
            messenger.dispatch(connection, 1);
        } else {
            try {
                Thread.sleep(500);
                sendCommand(sinkInfo, 8);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFramebufferRequest(boolean hint) {
        if (mediaShare != null) {
            mediaShare.hintVideoUpdate(hint);
        }
    }

    @Override
    public void onBlockingRequest(boolean block) {
        if (mediaShare != null) {
            mediaShare.blockVideo(block);
        }
    }


    @Override
    public void onDisplaySize(int width, int height, int density, int orientation) {
        CrashLogger.logVerbose("eng-source", "onSinkRepeatDesktopSize - (" + width + "," + height + "), q=" + density + ", rot=" + orientation);

        SourceScreenManager.getInstance().updateScreen(width, height, density, orientation);
    }

    /**
     * With no connection, the message is released and dropped, and a failed release is logged.
     * Otherwise the same message object is sent on every connected connection with the same isCmd
     * flag.
     */
    public void postUEM(final BufferedMessage message, final boolean isCmd) {
        if (!connectionManager.hasConnections()) {
            CrashLogger.logInfo("eng-source", "postUEM : no connection " +message.toString());

            if (!message.release()) {
                CrashLogger.logError("eng-source", "try to recycle UVSExtMessage, but cannot recycled.... UEM " + message);
            }
            return;
        }

        connectionManager.forEachConnected(new ConnectionManager.ConnectionConsumer() {
            @Override
            public void accept(UvsConnection connection) {
                connection.sendMessage(message, isCmd);
            }
        });
    }

    /**
     * The consumer is never invoked when there is no connection.
     */
    public void batchAction(ConnectionManager.ConnectionConsumer consumer) {
        if (!connectionManager.hasConnections()) {
            CrashLogger.logInfo("eng-source", "batchActionInConnectedList : no connection ");
        } else {
            connectionManager.forEachConnected(consumer);
        }
    }

    @Override
    public void onVisibility(boolean visible) {
        if (framebuffer != null) {
            framebuffer.setEnabled(!visible);
        }

        if (visible) {
            disconnectAll();
        }
    }

    @Override
    public void onMessage(String message) {
        try {
            JSONObject root = new JSONObject(message);

            if (root.has("media_share")) {
                JSONObject mediaShare = root.getJSONObject("media_share");

                if (this.mediaShare != null) {
                    this.mediaShare.onRemoteCommand(mediaShare);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSize(int width, int height) {

    }

    @Override
    public void onScreenChanged(int reason, int newWidth, int newHeight) {
        CrashLogger.logVerbose("eng-source", "onUVSScreenConfigChanged - " + SourceScreenManager.getInstance().getSourceScreenConfig());
        this.messenger.dispatchAllWithFlag(true);

        onMediaEvent((MediaEvent) null);
    }

    @Override
    public void onLockStateChanged(int locktype) {
        CrashLogger.logVerbose("eng-source", "onUVSScreenLockChanged - " + SourceScreenManager.getInstance().getSourceScreenConfig());
        // A lock state change resends the state message to all sinks.
        messenger.dispatchAll();
    }

    @Override
    public void onLockModeChanged(int flag) {
        CrashLogger.logVerbose("eng-source", "onScreenLockStateChangedNew - not used ");
    }

    @Override
    public void onActiveChanged(boolean focus) {

    }

    @Override
    public void onReady() {

    }

    @Override
    public void onLockedChanged(boolean locked) {
        // The locked state decides whether media share sends PCM audio, so it is recomputed here.
        checkMediaShare();
    }

    @Override
    public void onInfoChanged(int status, String label, String description) {
        // Broadcasts the new status together with the current privacy mode and active flag, which
        // are read at the time of the call.
        messenger.dispatchAllWithArgs(status, label, description, AppSettings.getInstance().isPrivacyMode(), EngineStatus.getInstance().isActive());
    }

    @Override
    public void onQualityChanged(boolean fullSpeed) {
        // Applied to both paths, because a given sink uses either media share or the framebuffer.
        CrashLogger.logVerbose("eng-source", "onMirroringSpeedChanged - " + fullSpeed);

        if (mediaShare != null)
            mediaShare.setMirroringFullSpeed(fullSpeed);

        if (framebuffer != null) {
            framebuffer.setFastUpdate(fullSpeed);
        }
    }

    @Override
    public void onMediaEvent(MediaEvent event) {
        uiCallback.onSinkLost();
    }

    @Override
    public void onVideoUpdate(MediaEvent event, boolean update) {
        uiCallback.onSinkRequestVideoPeriodicUpdate(update);
    }

    @Override
    public void onShareStarted(MediaShareInfo mediaShareInfo) {
        CrashLogger.logWarning("eng-source", "onMediaShareInfoReady : " + mediaShareInfo);

        DebugState.getInstance().setMedia(mediaShareInfo.copyAudioOnly());
        CrashReporter.getInstance().recordMediaShare(mediaShareInfo);

        messenger.dispatchAllWithMedia(mediaShareInfo);
    }

    @Override
    public void onHidEvent(DisplayTarget target, HidBuffer hidBuffer) {
        messenger.dispatchWithResult(target, hidBuffer);
    }

    /**
     * Decodes the whole backing array of the frame buffer as UTF-8 and parses it with the
     * requesting connection as context.
     */
    private void processXmlMessage(DisplayTarget requester, ExtendedMessage.Frame frame) {
        int dataSize = frame.size;

        try {
            String xmlMessage = new String(frame.buffer.array(), "UTF-8");

            parserMap.parse(xmlMessage, requester);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the id and the length as ints, then checks the length against what is left. For
     * example, length 10 with 6 bytes remaining is logged and dropped. The payload is copied at
     * offset 2 so that the two leading bytes can hold the big-endian byte order mark, which makes
     * the UTF-16 decode read big-endian.
     */
    private void processRegistryDump(ExtendedMessage.Frame frame) {
        int id = frame.buffer.getInt();
        int length = frame.buffer.getInt();

        if (length < 0 || length > frame.buffer.remaining()) {
            CrashLogger.logError("eng-source", "processRegistryDumpResult : id(" + id + "), invalid size(" + length + ")");
            return;
        }

        byte data[] = new byte[length + 2];

        frame.buffer.get(data, 2, length);
        // UTF-16 byte order mark
        data[0] = (byte) 0xFE;
        data[1] = (byte) 0xFF;

        CrashLogger.logFatal("eng-source", "processRegistryDumpResult : id(" + id + "), size(" + length + ")");
        try {
            CrashLogger.logTrace("eng-source", new String(data, "UTF-16"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * The layout is a support byte, an activation byte, two skipped bytes and a short policy; the
     * policy is only logged. Support must be exactly 1, otherwise false is reported. For example,
     * support 1 with activation 2 reports true, and support 2 with activation 1 reports false.
     */
    private void processSafeDrivingSetting(ExtendedMessage.Frame frame) {
        byte support = frame.buffer.get();
        byte activation = frame.buffer.get();
        frame.buffer.get();
        frame.buffer.get();
        short policy = frame.buffer.getShort();


        CrashLogger.logFatal("eng-source", "processClientExtMessageSafeDrivingSetting : support(" + (support == 1) + ") activation(" + (activation != 0) + ") policy(" + policy + ")");
        if (support == 1) {
            boolean isActivation = activation != 0;
            uiCallback.onSafeDrivingSettingChanged(isActivation);
        } else
            uiCallback.onSafeDrivingSettingChanged(false);


    }

    /**
     * Only an on/off byte equal to 1 counts as active; act and speed are only logged.
     */
    private void processSafeDrivingDeviceState(ExtendedMessage.Frame frame) {
        byte frame_act = frame.buffer.get();
        byte frame_onoff = frame.buffer.get();
        byte frame_speed = frame.buffer.get();

        CrashLogger.logFatal("eng-source", String.format("processSafeDrivingDeviceState : act %d, on/off %d, speed %d", frame_act, frame_onoff, frame_speed));

        boolean isActivation = frame_onoff == 1;
        uiCallback.onSafeDrivingStateChanged(isActivation);

    }

    private void processServerControl(ExtendedMessage.Frame frame) {
        // Any nonzero int turns quick on, and the result goes to the UI as the hotspot state.
        boolean quick = frame.buffer.getInt() != 0;

        CrashLogger.logFatal("eng-source", "ServerControl : quick " + quick);

        uiCallback.onHotspotEnabledChanged(quick);
    }

    /**
     * Field initializers run before the constructor body, but appController is read only when a
     * callback fires. Only an app type equal to the ordinal of NAVIGATION reaches onSourceEvent.
     */
    AppStateHandler appStateParser = new AppStateHandler(new AppStateHandler.AppStateListener() {
        @Override
        public void onAppState(AppStateHandler.AppStateData appStateData) {
            CrashLogger.logDebug("eng-source", "NavigationAppState : " + appStateData.getNavigationState()
                    + " SpeechAppState : " + appStateData.getSpeechState()
                    + " PhoneAppState : " + appStateData.getPhoneState()
                    + " AppExit : " + appStateData.getAppType());

            if (appStateData.getAppType() == SlotInfo.SlotKind.NAVIGATION.ordinal())
                appController.onSourceEvent();
        }
    });

    /**
     * Blocking flags go to the media share manager only once it exists. Parse errors are ignored.
     */
    MediaShareControlParser mediaShareControlParser = new MediaShareControlParser(new MediaShareControlParser.MediaShareControlListener() {
        @Override
        public void onVideoControl(boolean isBlocking) {
            CrashLogger.logVerbose("eng-source", "onParseMediaShareControlVideoBlocking : " + isBlocking);
            if (mediaShare != null) {
                mediaShare.blockVideo(isBlocking);
            }
        }

        @Override
        public void onAudioControl(boolean isBlocking) {
            CrashLogger.logVerbose("eng-source", "onParseMediaShareControlAudioBlocking : " + isBlocking);
            if (mediaShare != null) {
                mediaShare.blockAudio(isBlocking);
            }
        }

        @Override
        public void onError() {

        }
    });

    ActionEventHandler uiActionParser = new ActionEventHandler(new ActionEventHandler.ActionListener() {
        @Override
        public void uiAction(String action) {
            CrashLogger.logVerbose("eng-source", "onSinkUIAction : " + action);

        }

        // Matching is case-sensitive and only "Next" and "Previous" map to commands, which
        // MediaControl parses before they are passed to onSinkPaused. Anything else is logged and
        // dropped.
        @Override
        public void mediaAction(String action) {
            CrashLogger.logVerbose("eng-source", "onMediaAction - action : [" + action + "]");

            String cmd = null;

            if (action.equals("Next")) {
                cmd = "MEDIA_NEXT";
            } else if (action.equals("Previous")) {
                cmd = "MEDIA_PREVIOUS";
            } else {
                CrashLogger.logTrace("eng-source", "onMediaAction - Unknown command : " + action);
            }

            if (cmd != null)
                uiCallback.onSinkPaused(MediaControl.parseCommand(cmd));


        }

        @Override
        public void keyAction(String action) {
            CrashLogger.logVerbose("eng-source", "onSourceKeyAction : " + action);
            // Back and Menu are injected as a down report followed by an up report, with the last
            // flag true. Home stops the sink, HotKey reports ready, and other actions are ignored.
            switch (action) {
                case "Back":
                    inputSender.onReport((short) KeyEvent.KEYCODE_BACK, true, 0, 0, 0, true);
                    inputSender.onReport((short) KeyEvent.KEYCODE_BACK, false, 0, 0, 0, true);
                    break;
                case "Home":
                    uiCallback.onSinkStop();
                    break;
                case "Menu":
                    inputSender.onReport((short) KeyEvent.KEYCODE_MENU, true, 0, 0, 0, true);
                    inputSender.onReport((short) KeyEvent.KEYCODE_MENU, false, 0, 0, 0, true);
                    break;
                case "HotKey":
                    uiCallback.onSinkReady();
                    break;
            }
        }

        @Override
        public void keyActionEx(String action, boolean down) {
            CrashLogger.logVerbose("eng-source", "onKeyActionEx - action=" + action + ", down=" + down);
        }

        @Override
        public void relativeActionEx(String action, int offset) {
            CrashLogger.logVerbose("eng-source", "onRelativeActionEx - action=" + action + ", delta=" + offset);
            uiCallback.onRemoteEvent(action, offset);
        }
    });


    /**
     * The success flag is stored as the server flag and the reason as the type. The connection
     * uses the current scaled resolution and sends its input to inputForwarder and its events to
     * this engine. It is then queued with the connection manager, which reports back through the
     * sink callbacks.
     */
    public void startConnection(ConnectionSource socket, boolean success, int reson) {
        ConnectionInfo connectionInfo = new ConnectionInfo();
        connectionInfo.setServer(success);
        connectionInfo.setType(reson);
        connectionInfo.setMacAddress(socket.getMac());

        UvsConnection connection = new UvsConnection(socket, this.inputForwarder, SourceScreenManager.getInstance().getSourceScreenConfig().getScaledResolution(), this, connectionInfo);
        CrashLogger.logInfo("eng-source", "Start new connection - " + socket);

        connectionManager.queueConnection(connection);
    }

    /**
     * Passes each protocol input callback straight to inputSender. Pointer reports pass false as
     * the last flag, unlike the true that keyAction uses. Multi-touch points go to onPointerUp
     * with the same arguments, and cut text is dropped.
     */
    ProtocolEventListener inputForwarder = new ProtocolEventListener() {
        @Override
        public void onKeyEvent(int i, boolean down) {
            inputSender.onKey(i, down);
        }

        @Override
        public void onPointerEvent(short id, boolean down, int x, int y, int velocity) {
            inputSender.onReport(id, down, x, y, velocity, false);
        }

        @Override
        public void onTripleEvent(int x, int y, int scale) {
            inputSender.onMove(x, y, scale);
        }

        @Override
        public void onTouchEvent(int downId, int upId, int cancelId, int pointerDownId, int pointerUpId) {
            inputSender.onPointerDown(downId, upId, cancelId, pointerDownId, pointerUpId);
        }

        @Override
        public void onSync() {
            inputSender.onSync();
        }

        @Override
        public void onTouch(TouchData2 touchData) {
            inputSender.onTouch(touchData);
        }

        @Override
        public void onBufferData(ByteBuffer buffer) {
            inputSender.onBuffer(buffer);
        }

        @Override
        public void onMultiTouchPoint(int index, int id, int x, int y, int pressure) {
            inputSender.onPointerUp(index, id, x, y, pressure);
        }

        @Override
        public void onCutText(String text) {

        }
    };

    /**
     * Resets every connection through the manager; onVisibility calls it when the screen becomes
     * visible.
     */
    public void disconnectAll() {
        connectionManager.resetAllConnections();
    }
}
