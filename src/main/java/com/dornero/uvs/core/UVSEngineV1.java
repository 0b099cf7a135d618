/*
 * Runs as an Android service that mirrors this device to a connected sink through a single
 * SourceEngine, reached through the IUVSEngine binder. onCreate builds the helpers, and
 * createEngine wires rotation, brightness, battery, Bluetooth, hotspot, call and USB monitors plus
 * the XML message handlers, all of which call back into this object. Binder calls start the source
 * as server or client. The source's sink lifecycle callbacks then notify engineListeners and
 * statePublisher and send state messages back through sendMessage, which drops messages while no
 * source exists. destroyEngine tears things down in a fixed order with stopSource first, and nulls
 * fields that later callbacks check, so most readers copy `source` into a local before use.
 */
package com.dornero.uvs.core;

import android.app.Service;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Surface;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.dornero.uvs.carlink.CarlinkManager;
import com.dornero.uvs.carlink.MainApplication;
import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.control_interface.CarLinkStatusReporter;
import com.dornero.uvs.carlink.engine.CarLinkFixer;
import com.dornero.uvs.carlink.engine.CarLinkNotifier;
import com.dornero.uvs.carlink.engine.CarLinkWiFiHotspotService;
import com.dornero.uvs.carlink.engine.CarlinkEngine;
import com.dornero.uvs.carlink.engine.HotspotState;
import com.dornero.uvs.carlink.engine.LocaleReasons;
import com.dornero.uvs.carlink.engine.control.CallControlHandler;
import com.dornero.uvs.carlink.engine.control.OptionControlCodec;
import com.dornero.uvs.carlink.engine.control.OptionControlHandler;
import com.dornero.uvs.carlink.preference.CarlinkPreferences;
import com.dornero.uvs.carlink.starter.ScenarioManager.ScenarioType;
import com.dornero.uvs.carlink.util.CrashReporter;
import com.dornero.uvs.carlink.util.SessionTracker;
import com.dornero.uvs.core.MediaControl.KeyAction;
import com.dornero.uvs.core.MediaControl.MediaCommand;
import com.dornero.uvs.core.accessibility.AccessibilityRecord;
import com.dornero.uvs.core.accessibility.AccessibilityTestRunner;
import com.dornero.uvs.core.accessibility.EventDispatcher;
import com.dornero.uvs.core.analyzer.LayoutAnalyzer;
import com.dornero.uvs.core.api.ApiManager;
import com.dornero.uvs.core.bluetooth.BluetoothController;
import com.dornero.uvs.core.bluetooth.BluetoothInfo;
import com.dornero.uvs.core.bluetooth.BluetoothUtils;
import com.dornero.uvs.core.callscreen.CallStateMonitor;
import com.dornero.uvs.core.capture.ScreenCaptureInfo;
import com.dornero.uvs.core.common.CommonLimits;
import com.dornero.uvs.core.common.IUVSEngine;
import com.dornero.uvs.core.common.UVSEngineState;
import com.dornero.uvs.core.common.UVSEngineState.EngineEvent;
import com.dornero.uvs.core.common.UVSScenarioState;
import com.dornero.uvs.core.connection.DisplayTarget;
import com.dornero.uvs.core.connection.SinkEventListener;
import com.dornero.uvs.core.connection.SinkLifecycleListener;
import com.dornero.uvs.core.connection.SourceCallback;
import com.dornero.uvs.core.connection.SourceEngine;
import com.dornero.uvs.core.connection2.ConnectionManager;
import com.dornero.uvs.core.connection2.UsbConnectionHelper;
import com.dornero.uvs.core.sink.SinkInfo;
import com.dornero.uvs.core.debug.DebugState;
import com.dornero.uvs.core.display.KeyDispatcher.KeyInterceptor;
import com.dornero.uvs.core.display.TouchMethodChecker;
import com.dornero.uvs.core.display.TouchMethodChecker.TouchMethod;
import com.dornero.uvs.core.display.UVSInputManager;
import com.dornero.uvs.core.display2.ScreenInfo;
import com.dornero.uvs.core.ftp.FileTransferInfo;
import com.dornero.uvs.core.ftp.FtpServer;
import com.dornero.uvs.core.auth.Authenticator;
import com.dornero.uvs.core.log.CrashLogger;
import com.dornero.uvs.core.mediashare.MediaShareInfo;
import com.dornero.uvs.core.mediashare.MediaShareManager;
import com.dornero.uvs.core.mediashare.videoencoder.FrameProcessor;
import com.dornero.uvs.core.mirror.MseManager;
import com.dornero.uvs.core.message.BufferedMessage;
import com.dornero.uvs.core.protocol.MessageFactory;
import com.dornero.uvs.core.protocol.messages.ActionEventHandler;
import com.dornero.uvs.core.protocol.messages.AudioShareHandler;
import com.dornero.uvs.core.protocol.messages.DeviceControlHandler;
import com.dornero.uvs.core.protocol.messages.DeviceStateHandler;
import com.dornero.uvs.core.protocol.messages.ElementHandler;
import com.dornero.uvs.core.protocol.messages.FileTransferParser;
import com.dornero.uvs.core.protocol.messages.LanguageSettingParser;
import com.dornero.uvs.core.protocol.messages.MediaControlParser;
import com.dornero.uvs.core.protocol.messages.MediaShareParser;
import com.dornero.uvs.core.protocol.messages.MirroringSceneParser;
import com.dornero.uvs.core.protocol.messages.MirroringXmlManager;
import com.dornero.uvs.core.protocol.messages.SafeDrivingResultParser;
import com.dornero.uvs.core.protocol.messages.SafeDrivingSettingHandler;
import com.dornero.uvs.core.protocol.messages.SafeDrivingStateHandler;
import com.dornero.uvs.core.protocol.messages.ScreenCaptureHandler;
import com.dornero.uvs.core.protocol.messages.SinkRequestHandler;
import com.dornero.uvs.core.message.uem.XmlMessage;
import com.dornero.uvs.core.remote.RemoteEngineManager;
import com.dornero.uvs.core.safedriving.BlockState;
import com.dornero.uvs.core.transport.UsbAoaManager;
import com.dornero.uvs.core.utils.DeviceUtil;
import com.dornero.uvs.core.utils.Dimension;
import com.dornero.uvs.core.utils.packages.PackageChecker;
import com.dornero.uvs.core.utils.packages.PackageChecker.PackageEntry;
import com.dornero.uvs.core.wifi.HotspotInfo;
import com.dornero.uvs.core.wifi.HotspotManager;
import com.dornero.uvs.core.wifi.HotspotStateManager;

import java.util.ArrayList;
import java.util.Locale;

/**
 * One object implements every collaborator's listener interface, so the monitors built in
 * createEngine all call back here. Most callbacks forward to the current SourceEngine,
 * EngineStatus, SourceScreenManager or CarlinkManager.
 */
public class UVSEngineV1 extends Service implements
		SystemMonitor.SystemMonitorListener,
		BluetoothController.Callback,
		CallEventListener,
		UsbConnectionHelper.Callback,
		SinkEventListener,
		FtpServer.ServerListener,
		BrightnessSync.BrightnessListener,
		AutoRotationManager.AutoRotationListener,
		BatteryWarningManager.BatteryListener,
		LayoutAnalyzer.EventCallback,
		RemoteEngineManager.EngineListener,
		HelpPopupController.HelpPopupListener,
		PackageChecker.PackageCheckListener,
		HotspotStateManager.StateChangeListener,
		TimeoutTimer.TimeoutListener {
	
	/**
	 * Log tag for this class. The package-check callbacks near the end log mostly under
	 * "UVSScenario" instead.
	 */
	private static final String STG = "eng-v1";
	
	private UVSEngineBR engineReceiver;
	private TimeoutTimer timeoutTimer;
	
	private SystemMonitor systemMonitor;
	
	private BluetoothController btManager;
	private HelpPopupController helpPopup;
	private AutoRotationManager orientationController;
	private BrightnessSync brightnessSync;
	private BatteryWarningManager batteryWarningManager;

	/**
	 * Kept for the life of the service and handed to every SourceEngine that startSourceInternal
	 * builds. Its accept-new-connection flag is rewritten from firstSource each time a source is
	 * created.
	 */
	private ConnectionManager sourceOptions = new ConnectionManager();
	/**
	 * Null whenever no mirroring session exists. It is created in startSourceInternal and cleared
	 * in stopSource, so most methods read it once into a local and null-check that copy.
	 */
	private SourceEngine source = null;
	/**
	 * Stored by the binder's setScenarioState and returned unchanged by getScenarioState. A null
	 * value is accepted and only logged.
	 */
	private UVSScenarioState lastScenarioState = null;
	private RemoteEngineManager remoteEngine = null;
	private LayoutAnalyzer screenAnalyzer;
	private AccessibilityTestRunner accessibilityHandler;
	private DriveScenarioManager driveScenarioManager;
	private MediaControl mediaControl;
	/**
	 * Receives call state and headset state from the callbacks below and is shared with every
	 * SourceEngine created.
	 */
	private QoSMonitor qosMonitor = new QoSMonitor();
	
	/**
	 * Notified in insertion order for engine start and stop and for each sink event. The for-each
	 * loops iterate the live list, so a listener that adds or removes itself during dispatch would
	 * cause a ConcurrentModificationException.
	 */
	private ArrayList<EngineEventListener> engineListeners = new ArrayList<EngineEventListener>();
	private LocaleChangeReceiver localeReceiver;
	private StatePublisher statePublisher;
	private LocaleReasons localeReasons;
	private CarlinkEngine carlinkEngine;
	private SessionTracker sessionTracker;
	private Authenticator authenticator;
	private CarLinkNotifier carLinkNotifier;

	/**
	 * Created in installEventHandlers and passed to each new SourceEngine, which uses it to route
	 * incoming XML. onElementAdded and onElementRemoved change its handler set while the engine
	 * runs.
	 */
	private MirroringXmlManager parserRegistry;

	private MseManager mediaShareHandler = null;
	private FtpServer ftpServer;
	
	private PackageChecker updateChecker;
	private CarlinkPreferences preferences;
	
	
	//==========================================================
	// Lifecycle
	//==========================================================
	private boolean firstSource = true;
	/**
	 * Built with no Looper argument, so it binds to the thread that constructs the service, the
	 * main thread. Every post and postDelayed below runs there.
	 */
	private Handler handler = new Handler();
	private boolean engineStarted = false;
	/**
	 * Computed in onSinkInfoUpdated from the sink's vendor and version. It blocks sink requests
	 * for Bluetooth discoverability and hotspot control, and decides whether btManager.resume is
	 * called.
	 */
	private boolean sinkRestricted = false;
	/**
	 * Set when a restricted sink causes the hotspot to be switched on under Oreo or later. The
	 * btManager.resume call is then held back until onHotspotStateChanged or hotspotActionReceiver
	 * clears the flag.
	 */
	private boolean pendingHotspotRefresh = false;
	/**
	 * All three ports use 5901, the same port startSourceAsClient connects to. This runs before
	 * createEngine, so UIConstants holds these values when the engine starts.
	 */
	private void initConstants(){
		UIConstants.serverPort = 5901;
		UIConstants.codeB = 5901;
		UIConstants.codeC = 5901;
		UIConstants.Codes.ExtendedCodes.blockingViewLayout = R.layout.popup_blocking_view;
		UIConstants.Codes.ExtendedCodes.blockingHoleViewId = R.id.pbvHoleWindow;
		UIConstants.Codes.BasicCodes.popupFixViewLayout = R.layout.popup_fix_view;
		LocaleReasons.loadReasonStrings(this);
	}
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Returns the superclass result unchanged; the engine's work is driven through onCreate
		// and the binder, not through start commands.
		CrashLogger.logVerbose(STG, "onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		CrashLogger.logInfo(STG, "onCreate +");

		// Registered first so locale changes and mirroring-status requests are answered for the
		// whole life of the service. onDestroy unregisters it before anything else.
		localeReceiver = new LocaleChangeReceiver(this);
		localeReceiver.registerReceivers();

		initConstants();
		
		helpPopup = new HelpPopupController(this);
		
		statePublisher = StatePublisher.getInstance();
		localeReasons = new LocaleReasons(this);
		localeReasons.loadLocales();
		
		// carlinkEngine and authenticator must exist before createEngine, which connects
		// carlinkEngine. authListener is a field initializer, so it is already set when
		// Authenticator receives it.
		carlinkEngine = new CarlinkEngine(this);
		authenticator = new Authenticator(authListener);
		
		sessionTracker = new SessionTracker();
		carLinkNotifier = new CarLinkNotifier(this);
				
		// Native libraries are loaded and checked before createEngine, so the engine components
		// built there can rely on them.
		UVSNatives.loadLibraries(getApplicationContext());
		UVSNatives.checkSigning(getApplicationContext());
		
		MainApplication application = MainApplication.class.cast(getApplication());
		application.initialize();
		
		// createEngine registers carLinkNotifier and CarlinkManager as engine listeners. It
		// must run before this loop for them to receive onEngineStart.
		createEngine();
		// Runs after createEngine and only activates the license when the touch detector reports
		// the Knox method.
		activateKnoxLicense();

		for (EngineEventListener listener : engineListeners ) {
			listener.onEngineStart(this);
		}
		
		preferences = CarlinkPreferences.getInstance(); 
		updateChecker = new PackageChecker(this, this);
		ApiManager apiManager = application.getApiManager();
		apiManager.checkVersions(); 
		apiManager.subscribeCountryTopic(); 
		
		// Local broadcasts for orientation locking and for the media projection failure go to
		// orientationReceiver. onDestroy unregisters both receivers.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("orientation_lock_portrait");
		intentFilter.addAction("orientation_lock_restore");
		intentFilter.addAction("MediaProjectionCloseWorkFail");
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(orientationReceiver, intentFilter);

		IntentFilter intentFilter2 = new IntentFilter();
		intentFilter2.addAction("onSuccessManualApControl");
		intentFilter2.addAction("onFailManualApControl");
		intentFilter2.addAction("onRefreshHotspotInfo");
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(hotspotActionReceiver, intentFilter2);
		
		// Reset here and set to true only by onSize, so isSinkConnected reports false until a
		// framebuffer size arrives.
		engineStarted = false;
		CrashLogger.logVerbose(STG, "onCreate -");
	}

	@Override
	public void onDestroy() {
		CrashLogger.logInfo(STG, "onDestroy +");
		
		// Teardown order: listeners receive onEngineStop while the engine is still built, then
		// destroyEngine removes carLinkNotifier and CarlinkManager from the list and releases
		// everything.
		localeReceiver.unregisterReceivers();
		
		for (EngineEventListener listener : engineListeners ) {
			listener.onEngineStop();
		}
		
		destroyEngine();
		
		// Runs after destroyEngine, so the hotspot manager is moved to its connected state once
		// the source and all monitors have been released.
		HotspotManager.getInstance().enterConnectedState();
		
		updateChecker.stop();
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(orientationReceiver);
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(hotspotActionReceiver);
		engineStarted = false;
		CrashLogger.logVerbose(STG, "onDestroy -");
	}
	
	@Override
	public void onRebind(Intent intent) {
		CrashLogger.logVerbose(STG, "onRebind");
		super.onRebind(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		CrashLogger.logDebug(STG, "onBind....");
		// Only a bind whose action equals the IUVSEngine class name receives the binder. Any other
		// intent gets null, so that bind yields no interface.
		if (IUVSEngine.class.getName().equals(intent.getAction())) {
			return this.binder;
		}
		CrashLogger.logError(STG, "Unknown class");
		return null;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		CrashLogger.logVerbose(STG, "onUnbind");
		return super.onUnbind(intent);
	}
	
	
		
	
	//==========================================================
	// Engine Lifecycle 
	//==========================================================
	private void createEngine() {
		CrashLogger.logInfo(STG, "createEngine+");
		
		// SystemFactory receives the context before any component that uses it is built. The
		// remote engine then starts with this object as its listener.
		SystemFactory.getInstance().setContext(this);
		remoteEngine = new RemoteEngineManager(this); 
		remoteEngine.start(this, this);
		
		MainApplication application = MainApplication.class.cast(getApplication());
		
		statePublisher = StatePublisher.getInstance();
        timeoutTimer = new TimeoutTimer(this, this);
        
        // The order matters: driveScenarioManager takes screenAnalyzer as its app checker, and
        // mediaShareHandler is created with driveScenarioManager, so each must exist before the
        // next.
        screenAnalyzer = new LayoutAnalyzer();
        screenAnalyzer.attach(EventDispatcher.getInstance(), this);
        
        driveScenarioManager = new DriveScenarioManager(this, application.getApiManager());
        driveScenarioManager.setAppChecker(screenAnalyzer);
        driveScenarioManager.addListener(scenarioListener);

        CallStateMonitor.init(this);
		CallStateMonitor.getInstance().startListening();

		mediaShareHandler = new MseManager(this, this);
        mediaShareHandler.create(driveScenarioManager);
        
        orientationController = new AutoRotationManager(this, this, this);
        brightnessSync = new BrightnessSync(this, this, this);
        batteryWarningManager = new BatteryWarningManager(this, this);
        // Started and resumed here; stopSource, sink connect and disconnect, and
        // setOrientationLock apply the stored lock to it (updateOrientation).
        orientationController.start();
        orientationController.resume();
        brightnessSync.register();
        batteryWarningManager.start();
                
        mediaControl = new MediaControl(this);
        systemMonitor = new SystemMonitor(this, this);
        systemMonitor.start();

		btManager = new BluetoothController(this, this);
		btManager.start();
		
		SystemControl.getInstance().init(this);

		HotspotStateManager.getInstance().addListener((HotspotStateManager.StateChangeListener) this);
		
		// If a USB accessory detach was flagged while no callback was registered, onAoaDetached
		// runs now and this engine does not register as the USB callback. Otherwise this object
		// receives later USB events.
		if (UsbAoaManager.getInstance().consumeDetachFlag()) {
			onAoaDetached();
		} else {
			UsbAoaManager.getInstance().setCallback((UsbConnectionHelper.Callback) this);
		}
        
		// The handlers must be registered before any source starts, because startSourceInternal
		// hands parserRegistry to the new SourceEngine.
		installEventHandlers();
		helpPopup.show(this);

		// A non-null engineReceiver marks the engine as built. destroyEngine tests it, so the
		// second call made by onShutdown followed by onDestroy does nothing.
		engineReceiver = new UVSEngineBR(this);
		engineReceiver.register(broadcastListener);
		carlinkEngine.connect(this);
		carlinkEngine.requestSync();
		// Both listeners are added last, which is why onCreate notifies engineListeners only after
		// createEngine returns.
		addEngineListener(carLinkNotifier);
		
		addEngineListener(CarlinkManager.getInstance());
		CrashLogger.logVerbose(STG, "createEngine-");
	}
	
	private void destroyEngine() {
		CrashLogger.logVerbose(STG, "destroyEngine+");
		// Guard for repeated teardown. engineReceiver is nulled a few lines below, so only the
		// first call releases components.
		if (engineReceiver == null) {
			return;
		}
		
		// stopSource must run first. It uses batteryWarningManager, orientationController,
		// brightnessSync, timeoutTimer and driveScenarioManager, which are all nulled further down.
		stopSource(false);
		
		engineReceiver.unregister();
		engineReceiver = null;
		
		helpPopup.dismiss();
		
		timeoutTimer.dispose();
		timeoutTimer = null;
		
		uninstallEventHandlers();
		
		// Clearing the USB callback stops accessory events from reaching an engine whose
		// components are about to be nulled.
		UsbAoaManager.getInstance().setCallback((UsbConnectionHelper.Callback) null);

		HotspotStateManager.getInstance().removeListener(this);

		btManager.stop();
		btManager = null;

		systemMonitor.stop();
		systemMonitor = null;
		
		orientationController.release();
		brightnessSync.unregister();
		batteryWarningManager.release();
		// The call state monitor is a singleton initialized in createEngine; only its listening is
		// stopped here.
		CallStateMonitor.getInstance().stopListening();
		
		brightnessSync = null;
		orientationController = null;
		batteryWarningManager = null;
		
		mediaShareHandler.stop();
		mediaShareHandler.destroy();
		mediaShareHandler = null;
		
		driveScenarioManager.removeListener(scenarioListener);
		driveScenarioManager.deactivate();
		driveScenarioManager = null;
		
		screenAnalyzer.detach();
		screenAnalyzer = null;
        UVSInputManager.getInstance().shutdown();

		// With statePublisher null, notifyStateChanged only logs, so events raised by late
		// callbacks are not published.
		statePublisher = null;

		// carLinkNotifier and CarlinkManager are removed here. A later createEngine adds them
		// again, so skipping this would register duplicates.
		carlinkEngine.unsubscribe();
		carlinkEngine.disconnect();
		removeEngineListener(carLinkNotifier);
		removeEngineListener(CarlinkManager.getInstance());
		carLinkNotifier.stop();
		carLinkNotifier = null;
		
		remoteEngine.stop();
		remoteEngine = null;
		
		// Shared singletons are returned to their unlocked, non-recording defaults, so a later
		// engine does not inherit the last session's state.
		CarlinkManager.getInstance().setOrientationLocked(false);
		
		TouchMethodChecker.getInstance().reset();
		EngineStatus.getInstance().setLocked(false);
		EngineStatus.getInstance().setRecording(false);

		CrashLogger.logVerbose(STG, "destroyEngine-");
	}
	
	private void activateKnoxLicense() {
		// The touch method is detected on each call. Any exception from license activation is
		// printed and otherwise ignored, so startup continues.
		TouchMethod detected = TouchMethodChecker.getInstance().detect(this);
		if(detected == TouchMethod.Knox) {
			KnoxEnterpriseLicenseManager knoxLicenseManager = KnoxEnterpriseLicenseManager.getInstance(this);
			try {
				knoxLicenseManager.activateLicense("KNOX-LICENSE-KEY-PLACEHOLDER");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds the source only when none exists. It registers the source with the screen config and
	 * EngineStatus and takes a wake lock, all of which stopSource undoes. If the start or connect
	 * step fails, false is returned but the built source stays assigned; a later call reuses it
	 * and stopSource releases it.
	 */
	private boolean startSourceInternal(boolean serverMode, String clientConnectIP, int clientConnectPort, int connectionMode) {

		CrashLogger.logDebug(STG, "startSourceInternal+");
		if (source == null) {
			CrashLogger.logDebug(STG, "startSourceInternal : start UVSSource ");
			sourceOptions.setAlwaysAcceptNewConnection(firstSource);
			source = new SourceEngine(this, this, this.sourceCallback, this.sinkLifecycleListener, this.parserRegistry, this.qosMonitor, sourceOptions);
			
			SourceScreenManager.getInstance().getSourceScreenConfig().addListener(source);
			EngineStatus.getInstance().addListener(source);
			batteryWarningManager.acquireWakeLock();
		}

		if (serverMode) {
			if (!source.startServer(connectionMode)) {
				CrashLogger.logTrace(STG, "startSourceInternal - UVSSource::startServer fail!! (mode : " + connectionMode + ")");
				return false;
			}
			
			// Mode 1 is treated as USB, as its log says: connection info is broadcast and the
			// timeout is cancelled. Any other server mode arms the timer with 300000 ms, which is
			// five minutes, then restarts it so onTimeout can end an idle server.
			if (connectionMode == 1) {
				CrashLogger.logVerbose(STG, "startSourceInternal : broadcast connection info in USB mode");
				broadcastConnectionInfo();
				timeoutTimer.cancel();
			} else {
				timeoutTimer.arm(300000L);
				timeoutTimer.restart();
			}
			CrashReporter.getInstance().recordConnectionMode(connectionMode);
			
		} else {
			if (!source.connect(clientConnectIP, clientConnectPort, connectionMode)) {
				CrashLogger.logTrace(STG, "startSourceInternal - UVSSource::startAsClient fail!! (ip : " + clientConnectIP + ", port : " + clientConnectPort + ", mode : " + connectionMode + ")");
				return false;
			}
		}
		
		// Runs for both server and client starts, after the start step has succeeded.
		notifySourceStarted(connectionMode);
		
		CrashLogger.logDebug(STG, "startSourceInternal-");
		return true;
	}
	
	/**
	 * Set once the ready broadcast is scheduled and not reset in this class, so
	 * broadcastSinkConnectionInfo broadcasts at most once per service instance.
	 */
	boolean connectionInfoSent = false;
	SourceCallback sourceCallback = new SourceCallback() {

		@Override
		public void onSourceEvent() {
		}
		
	};

	/**
	 * Broadcasts only when auto-rotate is on and nothing has been sent yet. The broadcast is
	 * delayed by 400 ms on the looper of the calling thread.
	 */
	private void broadcastSinkConnectionInfo() {
		CrashLogger.logVerbose(STG, "broadcastSConnectionInfo : Sink will start connection");
		if (!connectionInfoSent && CarlinkManager.getInstance().isAutoRotate()) {
			connectionInfoSent = true;
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					UsbAoaManager.getInstance().broadcastReady();
				}
			}, 400L);
		}
	}
	
	private void broadcastConnectionInfo() {
		broadcastSinkConnectionInfo();
	}
	
	private boolean startSourceAsServer(int connectionMode) {
		CrashLogger.logDebug(STG, "startSourceAsServer ++");
		boolean started = startSourceInternal(true, null, 0, connectionMode);
		CrashLogger.logDebug(STG, "startSourceAsServer --");
		return started;
	}
	
	private boolean startSourceAsClient(String sinkAddress) {
		CrashLogger.logDebug(STG, "startSourceAsClient ++ - " + sinkAddress);
		// Client mode always dials port 5901 with connection mode 0. The port matches the values
		// set in initConstants.
		boolean started = startSourceInternal(false, sinkAddress, 5901, 0);
		CrashLogger.logDebug(STG, "startSourceAsClient --");
		return started;
	}
	
	/**
	 * Does nothing when no source exists. The source is unhooked from EngineStatus and the screen
	 * config before it stops, so it receives no more updates. The sink count is zeroed, and after
	 * the source is gone the wake lock, FTP server, orientation, brightness, timeout and drive
	 * status are reset. abnormal is passed through to source.stop.
	 */
	private void stopSource(boolean abnormal) {
		CrashLogger.logVerbose(STG, "stopSource++");
		if (source != null) {
			EngineStatus.getInstance().removeListener(source);
			EngineStatus.getInstance().setSinkCount(0);
			SourceScreenManager.getInstance().getSourceScreenConfig().removeListener(source);
			source.stop(abnormal);
			source = null;
			batteryWarningManager.releaseWakeLock();
			stopFtpServer();
			orientationController.updateOrientation();
			brightnessSync.requestImmediate();

			timeoutTimer.cancel();
			notifySourceStopped();
			
			driveScenarioManager.onDriveStatus(false);
			UsbAoaManager.getInstance().reset();
		}
	}
	
	/**
	 * Public entry for a normal, non-abnormal stop.
	 */
	public void stopSourceDefault() {
		stopSource(false);
	}
	
	//==========================================================
	// System events
	//==========================================================
	@Override
	public void onVisibilityChanged(boolean grabbed) {
		// Only a true value acts, by scheduling a delayed brightness update; false is only logged.
		CrashLogger.logVerbose(STG, "onGlobalTouchEvent - physical : " + grabbed);
		if (grabbed) {
			brightnessSync.requestDelayed();
		}
	}
	
	@Override
	public void onAoaDetached() {
		CrashLogger.logVerbose(STG, "onAoaDetached");
		// Media is paused before the source stops. The notifier is read into a local because
		// destroyEngine may already have nulled the field.
		mediaControl.sendCommand(MediaCommand.MEDIA_PAUSE);
		
		CarLinkNotifier notifier = carLinkNotifier;
		if( notifier != null ){
			notifier.stop();
		}
		stopSourceDefault();
		CarlinkManager.getInstance().exitLauncher();
	}
	
	//==========================================================
	// Hotspot state
	//==========================================================
	@Override
	public void onHotspotStateChanged(boolean enabled, HotspotInfo hi) {  
		DebugState.getInstance().setWifi(hi);
		// Because && binds tighter than ||, the device test passes on Samsung devices before
		// Android Q or on any LG device. Example: on LG with the hotspot enabled and a refresh
		// pending, the flag clears and Bluetooth resumes only if the sink is restricted.
		if (enabled && (!DeviceUtil.isQOrLater() && DeviceUtil.ManufacturerCheck.isSamsung() || DeviceUtil.ManufacturerCheck.isLg())
				&& pendingHotspotRefresh) {
			pendingHotspotRefresh = false;
			BluetoothController bt = btManager;
			if (bt != null && sinkRestricted) {
				bt.resume();
			}
		}
		// The hotspot info is sent one second later whether or not the branch above ran. hi must
		// be non-null, because postHotspotInfo calls hi.isValid().
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				postHotspotInfo(hi);
			}
		}, 1000L);
	}
		
	//==========================================================
	// Events 
	//==========================================================
	FileTransferParser fileTransferParser = new FileTransferParser(new FileTransferParser.FileTransferCallback() {
		@Override
		public void onFileTransfer(FileTransferInfo ftp) {
			CrashLogger.logVerbose(STG, ftp.toString());
		    onFileTransferChanged(ftp);
		}

		@Override
		public void onParseError() {
		}
	});
	
	SinkRequestHandler sinkRequestHandler = new SinkRequestHandler(new SinkRequestHandler.SinkRequestListener() {
		@Override
		public void onExitRequested(int type) {
			// Only exit type 0 stops the source, as an abnormal stop. Other types are ignored.
			if( 0 == type ) {
				stopSource(true);	
			}
		}

		@Override
		public void onParseError() {
		}
	});
	
	ScreenCaptureHandler screenCaptureHandler = new ScreenCaptureHandler(new ScreenCaptureHandler.ScreenCaptureListener() {
		@Override
		public void onCaptureParsed(ScreenCaptureInfo info) {
			CrashLogger.logDebug(STG, "ScreenCapture : " + info);
		}

		@Override
		public void onParseError() {
		}
	});
	
	DeviceControlHandler deviceControlHandler = new DeviceControlHandler(new DeviceControlHandler.DeviceControlListener() {
		// Sink power requests are only logged. Bluetooth on and off is applied directly, while
		// discoverability and hotspot requests are refused for restricted sinks.
		@Override
		public void onPower(boolean enable, int time) {
			CrashLogger.logTrace(STG, "DeviceControl Power : " + enable + ", time : " + time + " -> DO NOTHING");
		}

		@Override
		public void onBluetooth(boolean enable) {
			CrashLogger.logDebug(STG, "DeviceControl Bluetooth : " + enable);
			BluetoothUtils.setBluetoothEnabled(enable);
		}

		@Override
		public void onDiscoverable(int duration) {
			CrashLogger.logDebug(STG, "onDeviceControlBluetoothDiscoverable : " + duration);
			if (sinkRestricted == false) {
				btManager.requestDiscoverable(duration);
			}
		}

		@Override
		public void onHotspot(boolean enable) {
			CrashLogger.logDebug(STG, "DeviceControl WiFi : " + enable);
			if (sinkRestricted == false) {
				CarLinkWiFiHotspotService.setWifiHotspot(UVSEngineV1.this, enable);
			}
		}

		@Override
		public void onError() {
		}
	});

	MediaControlParser mediaControlParser = new MediaControlParser(new MediaControlParser.MediaControlCallback() {
		@Override
		public void onCommandWithState(MediaCommand cmd, boolean down) {
			CrashLogger.logVerbose(STG, "MediaControl - " + cmd + ", " + (down ? "down" : "up"));
			// The down flag maps to KeyAction.DOWN and false maps to KeyAction.UP, so the sink's
			// press and release reach the media key as separate actions.
			mediaControl.sendCommand(cmd, down ? KeyAction.DOWN : KeyAction.UP);
		}

		@Override
		public void onCommand(MediaCommand cmd) {
			CrashLogger.logVerbose(STG, "MediaControl - " + cmd);
			mediaControl.sendCommand(cmd);
		}

		@Override
		public void onParseError() {
		}
	});
	
	MirroringSceneParser mirroringSceneParser = new MirroringSceneParser(new MirroringSceneParser.MirroringSceneListener() {
				
		@Override
		public void onScene(MirroringScene ms, DisplayTarget target) {
			CrashLogger.logVerbose(STG, "onMirroringSceneChanged - " + ms);
			// Each scene received from the sink replaces the mirrored display rectangle.
			SourceScreenManager.getInstance().updateDisplayRect(ms);
		}
	});

	MediaShareParser mediaShareParser = new MediaShareParser(new MediaShareParser.MediaShareListener() {

		@Override
		public void onMediaShare(MediaShareInfo msInfo, DisplayTarget target) {
			CrashLogger.logVerbose(STG, "onParseMediaShare : " + msInfo);
			
			// The start listener may run after the source has stopped, so the source is re-read
			// and null-checked inside onStarted.
			mediaShareHandler.start(msInfo, target, new MseManager.StartListener() {

				@Override
				public void onStarted(MediaShareInfo msInfo,
						DisplayTarget target, FrameProcessor processor) {
					SourceEngine src = source;
					if(src != null) {
						src.handleMediaShare(msInfo, target, processor);
						// Any video codec other than 3 selects old mode. The same flag goes to
						// driveScenarioManager and the screen config so both stay in step.
						boolean oldMode = msInfo.getDefVideo().getCodecId() != 3;
						driveScenarioManager.setOldMode(oldMode);
						SourceScreenManager.getInstance().getSourceScreenConfig().setOldMode(oldMode);
					}
				}					
			});
		}

		@Override
		public void onError() {
		
		}
	});

	AudioShareHandler audioShareHandler = new AudioShareHandler(new AudioShareHandler.AudioShareListener() {

		@Override
		public void onAudioShare(MediaShareInfo msInfo, DisplayTarget target) {
			CrashLogger.logVerbose(STG, "onParseAudioShare : " + msInfo);
			// The audio codec is settled before the info reaches the source. No frame processor is
			// passed, unlike the video path.
			MediaShareManager.determineAudioCodec(msInfo);
			
			SourceEngine src = source;
			if(src != null) {
				src.handleMediaShare(msInfo, target, null);
			}
		}

		@Override
		public void onError() {
		
		}
	});
	
	LanguageSettingParser languageSettingParser = new LanguageSettingParser(new LanguageSettingParser.LanguageSettingCallback() {
				
		@Override
		public void onLanguageSetting(Locale locale, DisplayTarget target) {
			CrashLogger.logVerbose(STG, "LanguageSetting - " + locale);
			// Stores the locale string chosen by localeReasons on the sink info of the target that
			// sent the setting.
			target.getSinkInfo().setUiString(localeReasons.findLocale(locale));
		}
				
		@Override
		public void onParseError() {
					
		}
	});

	SafeDrivingSettingHandler safeDrivingSettingHandler = new SafeDrivingSettingHandler(new SafeDrivingSettingHandler.SafeDrivingSettingListener() {

		@Override
		public void onSettingChanged(boolean setting) {
			onSafeDrivingSettingChanged(setting);
		}
	});

	SafeDrivingStateHandler safeDrivingStateHandler = new SafeDrivingStateHandler(new SafeDrivingStateHandler.SafeDrivingStateListener() {
		
		@Override
		public void onStateChanged(boolean state) {
			onSafeDrivingStateChanged(state);
		}
	});
	
	CallControlHandler callControlHandler = new CallControlHandler(new CallControlHandler.CallControlListener() {
		
		@Override
		public void onAnswerCall(boolean toSpeaker) {
			// Both call control requests are only logged; neither answers nor ends a call.
			CrashLogger.logVerbose(STG, "onAnswerCallReceived : speaker " + toSpeaker);
		}
		
		@Override
		public void onEndCall() {
			CrashLogger.logTrace(STG, "onEndCallReceived : DO NOTHING");
		}
	});
	
	/**
	 * Creates a new registry holding twelve handlers. uninstallEventHandlers removes the same
	 * twelve, so both lists must change together.
	 */
	private void installEventHandlers() {
		parserRegistry = new MirroringXmlManager();
        parserRegistry.addHandler(fileTransferParser);
		parserRegistry.addHandler(sinkRequestHandler);
		parserRegistry.addHandler(screenCaptureHandler);
        parserRegistry.addHandler(deviceControlHandler);
		parserRegistry.addHandler(mediaControlParser);
		parserRegistry.addHandler(audioShareHandler);
		parserRegistry.addHandler(mediaShareParser);
		parserRegistry.addHandler(mirroringSceneParser);
		parserRegistry.addHandler(safeDrivingSettingHandler);
		parserRegistry.addHandler(safeDrivingStateHandler);
		parserRegistry.addHandler(languageSettingParser);
		parserRegistry.addHandler(callControlHandler);
	}
	
	private void uninstallEventHandlers() {
        parserRegistry.removeHandler(fileTransferParser);
		parserRegistry.removeHandler(sinkRequestHandler);
		parserRegistry.removeHandler(screenCaptureHandler);
        parserRegistry.removeHandler(deviceControlHandler);
		parserRegistry.removeHandler(mediaControlParser);
		parserRegistry.removeHandler(audioShareHandler);
		parserRegistry.removeHandler(mediaShareParser);
		parserRegistry.removeHandler(mirroringSceneParser);
		parserRegistry.removeHandler(safeDrivingSettingHandler);
		parserRegistry.removeHandler(safeDrivingStateHandler);
		parserRegistry.removeHandler(languageSettingParser);
		parserRegistry.removeHandler(callControlHandler);
	}
	
	/**
	 * Sends two messages built from the same flags. Both are released without sending when no
	 * source exists.
	 */
	private void postDeviceState(boolean safedriving, boolean safetyon) {
		sendMessage(MessageFactory.create(safedriving), false);
		sendMessage(new XmlMessage(SafeDrivingResultParser.toXml(safedriving, safetyon)), false);
	}
	
	@Override
	public void onSafeDrivingStateChanged(boolean state) {
		// A false value is also pushed by stopSource and onSinkDisconnected, so the drive state
		// resets when a session ends.
		driveScenarioManager.onDriveStatus(state);
	}
	
	
	//==========================================================
	// Battery
	//==========================================================
	@Override
	public void onBatteryCritical() {
		// Same steps as onLowBatteryYes: the source is given mode 2, a toast is shown and the
		// launcher exits.
		setMode(2);
		CarlinkManager.getInstance().showToast(R.string.noti_title_string, R.string.dlg_battery_warning_connection_end, 1);
		CarlinkManager.getInstance().exitLauncher();
	}
	
	
	//==========================================================
	// Hotspot
	//==========================================================
	@Override
	public void onHotspotEnabledChanged(boolean enable) {
		carlinkEngine.setEnabled(enable);
	}
	
	@Override
	public void onSafeDrivingSettingChanged(boolean setting) {
		CrashLogger.logDebug(STG, "onSinkSafeDrivingSettingChanged : " + setting);
		// The sink's safe-driving setting switches drive scenario blocking on or off.
		driveScenarioManager.activate(setting);
	}
	
	
	//==========================================================
	// Screen
	//==========================================================
	@Override
	public void onInitialState(int rotation, int orientation, int lockState) {
		// The rotation and orientation arguments are passed in the reverse of this callback's
		// order.
		SourceScreenManager.getInstance().setScreenRotation(orientation, rotation, lockState);
	}


	@Override
	public void onRotationChanged(int degree, int screenOrientation) {
		CrashLogger.logDebug(STG, "onDisplayRotationChanged - rotation : " + degree);
		// Only below Android R does this path update the screen orientation; on R and later the
		// change is only logged here.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
			SourceScreenManager.getInstance().setScreenOrientation(screenOrientation, degree);
	}


	@Override
	public void onScreenState(int state) {
		CrashLogger.logDebug(STG, "onDisplayLockChanged " + state);
		// The lock state is stored in the screen config, which registered sources follow.
		SourceScreenManager.getInstance().getSourceScreenConfig().setLockState(state);
	}


	//==========================================================
	// Call and message events
	//==========================================================
	@Override
	public void onCallEvent(int state, String callNum, String name) {
		CrashLogger.logDebug(STG, "onCallScenarioChanged : " + state);
		// The call state, number and name are recorded in EngineStatus before the privacy check.
		EngineStatus.getInstance().setInfo(state, callNum, name);
		CrashLogger.logVerbose(STG, "privacy mode " + AppSettings.getInstance().isPrivacyMode() + ", sink " + hasConnection());
		// Call events reach the sink only in privacy mode with a live connection. The call state
		// is recorded in EngineStatus and qosMonitor in every case.
		if (AppSettings.getInstance().isPrivacyMode() && hasConnection()) {
			SourceEngine src = source;
			if(src != null) src.getMessenger().dispatchAllWithCode(state);
		}
		this.qosMonitor.setCallState(state);
	}
	
	
	@Override
	public void onMessageEvent(String type, String contact, String content) {
		// In privacy mode code 65536 is dispatched first. The strings are then sent with the
		// privacy flag, so the receiving side can decide what to show.
		if (AppSettings.getInstance().isPrivacyMode()) {
			SourceEngine src = source;
			if(src != null) src.getMessenger().dispatchAllWithCode(65536);
		}
		SourceEngine src = source;
		if( src != null ) {
			src.getMessenger().dispatchAllWithStrings(type, contact, content, AppSettings.getInstance().isPrivacyMode(), 10000);
		}
	}

	
	//==========================================================
	// Bluetooth
	//==========================================================
	@Override
	public void onProfileStates(int deviceState, int headset, int a2dp) {
		CrashLogger.logDebug(STG, "onBTProfileStateInitialize state : " + deviceState + " headset : " + headset + " a2dp : " + a2dp);
		// Headset connection sets the active flag and the QoS Bluetooth state. A2DP connection
		// sets the locked flag.
		boolean hsConnected = headset == BluetoothProfile.STATE_CONNECTED;
		EngineStatus.getInstance().setActive(hsConnected);
		EngineStatus.getInstance().setLocked(a2dp == BluetoothProfile.STATE_CONNECTED);
		this.qosMonitor.setBluetoothOn(hsConnected);
	}

	@Override
	public void onHeadsetState(int hsState) {
		CrashLogger.logDebug(STG, "onBTHeadsetConnectionStateChanged " + hsState);
		// Only the connected and disconnected states change anything; connecting and disconnecting
		// leave the flags as they are. A disconnect also clears recording.
		if (hsState == BluetoothProfile.STATE_CONNECTED) {
			EngineStatus.getInstance().setActive(true);
			this.qosMonitor.setBluetoothOn(true);
		} else if (hsState == BluetoothProfile.STATE_DISCONNECTED) {
			EngineStatus.getInstance().setActive(false);
			this.qosMonitor.setBluetoothOn(false);
			EngineStatus.getInstance().setRecording(false);
		}
	}
	
	@Override
	public void onA2dpState(int a2dpState) {
		CrashLogger.logDebug(STG, "onBTA2dpConnectionStateChanged " + a2dpState);
		// Mirrors onHeadsetState for A2DP: connected sets locked, disconnected clears locked and
		// recording, and other states are ignored.
		if (a2dpState == BluetoothProfile.STATE_CONNECTED) {
			EngineStatus.getInstance().setLocked(true);
		} else if (a2dpState == BluetoothProfile.STATE_DISCONNECTED) {
			EngineStatus.getInstance().setLocked(false);
			EngineStatus.getInstance().setRecording(false);
		}
	}

	@Override
	public void onStateReport(BluetoothInfo btInfo) {
		CrashLogger.logDebug(STG, "onBTStateChanged : " + btInfo);
		DebugState.getInstance().setBluetoothInfo(btInfo);
		// Passing a non-null info sends the Bluetooth state XML to the sink right away.
		handleBtState(btInfo);
	}

	@Override
	public void onDiscoverableChanged(boolean discoverable) {
		CrashLogger.logVerbose(STG, "onBTPairingStarted : first - " + discoverable);
		notifyStateChanged(EngineEvent.BT_PAIRING_START, null);
	}

	@Override
	public void onPairingResult(boolean success, String remoteAddress) {
		CrashLogger.logDebug(STG, "onBTPairingStateChanged : " + (success ? "SUCCESS" : "FAIL") + " -> " + remoteAddress);
		// BT_PAIRING_END is published on every result, and BT_CONNECTION_FAIL follows only on
		// failure. The recording flag is set to the pairing outcome.
		notifyStateChanged(EngineEvent.BT_PAIRING_END, null);
		if (!success) {
			notifyStateChanged(EngineEvent.BT_CONNECTION_FAIL, null);
		} 
		EngineStatus.getInstance().setRecording(success);
	}
	
	@Override
	public void onStopped() {
		CrashLogger.logVerbose(STG, "onBTConnectionDisconnected");
	}

	@Override
	public void onShutdown() {
		CrashLogger.logTrace(STG, "onSystemShutdown----------------");
		// The engine is torn down here. When onDestroy later calls destroyEngine again, the
		// engineReceiver guard makes that call return at once.
		destroyEngine();
	}
	
	@Override
	public void onAccessibilityChanged(boolean enabled) {
		CrashLogger.logVerbose(STG, "onSettingAccessibilityChanged " + enabled);
		// The source stops only when accessibility is required and has just been turned off.
		if (CommonLimits.requireAccessibility && !enabled) {
			stopSourceDefault();
		}
	}
	
	private void applyDisplayState(int state) {
		// The mode is stored in every case. The mirroring XML is built and sent only while a
		// source exists.
		EngineStatus.getInstance().setMode(state);
		if (source != null) {
			sendMessage(MessageFactory.create(MirroringXmlManager.buildMirroringXml(state)), false);
		}
	}


	//==========================================================
	// Sink lifecycle
	//==========================================================
	SinkLifecycleListener sinkLifecycleListener = new SinkLifecycleListener() {
		
		@Override
		public void onSinkPreInitialize(DisplayTarget sinkTarget) {
			CrashLogger.logVerbose(STG, "onSinkPreInitialize");
		}

		@Override
		public void onSinkPostInitialize(DisplayTarget sinkTarget) {
			// Sends the initial state in order: device state, options, Bluetooth state and hotspot
			// info. A null argument to handleBtState asks btManager to report, and the report
			// returns through onStateReport as a message.
			CrashLogger.logVerbose(STG, "onSinkPostInitialize");
			postDeviceState(HotspotState.getInstance().isStarted(), HotspotState.getInstance().isConnected());
			postInitialOptions();
			handleBtState(null);
			// The hotspot state from the manager must be non-null, since postHotspotInfo
			// dereferences it.
			postHotspotInfo(HotspotStateManager.getInstance().getState());
		}

		@Override
		public void onSinkInfoUpdated(DisplayTarget sinkTarget) {
			CrashLogger.logVerbose(STG, "onSinkInfoUpdated");
			driveScenarioManager.setSdcCode(sinkTarget.getSinkInfo().getDetailsString());

			String version = sinkTarget.getSinkInfo().getVersion();
			// Example: for a listed vendor, version "2.60.1" gives 260 and is restricted; "3.1.0"
			// gives 301 and is not; "4.23.0" gives 423 and is restricted. A version that cannot be
			// parsed gives 0 and is never restricted.
			int valueVersion = parseVersionCode(version);
			String vendor = sinkTarget.getSinkInfo().getDetails().getVendor();
			String topic = sinkTarget.getSinkInfo().getDetails().getModel();
			boolean isVersionCheck = false;
			if ( "SYMC".equalsIgnoreCase(vendor)||"TDCV".equalsIgnoreCase(vendor)||"RSM".equalsIgnoreCase(vendor) ) {
				isVersionCheck = true;
			}
			// restricted head units: listed vendors with version 2.54 - 3.00 or 4.23 and later
			if(isVersionCheck && ((valueVersion >= 254 && valueVersion < 301) ||  valueVersion >= 423)) {
				sinkRestricted = true;
			} else {
				sinkRestricted = false;
			}

			if( mediaShareHandler != null ) {
				// Projection on the media share handler follows the restricted flag.
				mediaShareHandler.setProjectionEnabled(sinkRestricted);
			}
			// An unrestricted sink shows the head unit update prompt unless it is the third listed
			// vendor without a model or with a USB accessory attached. A restricted sink shows the
			// prompt only for that vendor, with a model and no accessory.
			if( !sinkRestricted ) {
				if(vendor.equalsIgnoreCase("RSM")) {
					if (!TextUtils.isEmpty(topic) && !UsbAoaManager.getInstance().isAttached()) {
						notifyStateChanged(EngineEvent.SHOW_HU_UPDATE_TIMING, sinkTarget.getSinkInfo());
					}
				} else {
					notifyStateChanged(EngineEvent.SHOW_HU_UPDATE_TIMING, sinkTarget.getSinkInfo());
				}
			} else {
				if(vendor.equalsIgnoreCase("RSM") && !TextUtils.isEmpty(topic) && !UsbAoaManager.getInstance().isAttached()) {
					notifyStateChanged(EngineEvent.SHOW_HU_UPDATE_TIMING, sinkTarget.getSinkInfo());
				}
			}

			// For restricted sinks the third listed vendor also gets the hotspot switched on. On
			// Oreo or later the Bluetooth resume then waits for the hotspot callbacks through
			// pendingHotspotRefresh; in every other restricted case it resumes at once.
			if (sinkRestricted) {
				boolean turnOnWifiHotspot = "RSM".equalsIgnoreCase(vendor);

				if ( turnOnWifiHotspot ) {
					CarLinkWiFiHotspotService.setWifiHotspot(getApplicationContext(), true);
				}
				if ( btManager != null ) {
					if (turnOnWifiHotspot == true && DeviceUtil.isOreoOrLater() ) {
						pendingHotspotRefresh = true;
					} else {
						btManager.resume();
					}
				}
			}
			// A sink without media share forces old mode on both the drive manager and the screen
			// config, the same pair the media share start keeps in step.
			if (sinkTarget.getSinkInfo().isMediaShare() == false) {
				driveScenarioManager.setOldMode(true);
				SourceScreenManager.getInstance().getSourceScreenConfig().setOldMode(true);
			}
		}
		
	};

	/**
	 * Installed on the input manager when a source starts and removed when it stops, so keys are
	 * intercepted only during a session.
	 */
	KeyInterceptor interceptKeyListener = new KeyInterceptor() {
		
		@Override
		public boolean onKey(int code, boolean pressed) {
			return interceptKey(code, pressed);
		}
	};

	//==========================================================
	// License and broadcast listeners
	//==========================================================
	Authenticator.AuthListener authListener = new Authenticator.AuthListener() {

		@Override
		public void onSuccess(SinkInfo info) {
			// Success sets the debug port to 1 and the license to 1. Failure sets them to 2 and 0
			// and forwards the failure type to the sink through sendCommand.
			DebugState.getInstance().setPort(1);
			sessionTracker.setLicense(1);
		}

		@Override
		public void onFailure(SinkInfo info, int type) {
			CrashLogger.logError(STG, "onLicenseInvalid with reason: " + info);
			DebugState.getInstance().setPort(2);
			sessionTracker.setLicense(0);
			sendCommand(info, type);
		}
	};

	UVSEngineBR.UVSEngineListener broadcastListener = new UVSEngineBR.UVSEngineListener() {

		@Override
		public void onSafeDriving(boolean request) {
			CrashLogger.logVerbose(STG, "onDebugSafeDriving : " + request);
		}

		@Override
		public void onBatteryLevel(int level, boolean first) {
			// batteryWarningManager is nulled by destroyEngine, so callbacks arriving after
			// teardown are dropped.
			if (batteryWarningManager != null) {
				batteryWarningManager.configureThreshold(level, first);
			}
		}

		@Override
		public void onManufacturerButton() {
			CrashLogger.logVerbose(STG, "onOEMButtonPressed");
			// The vendor button press is forwarded to the sink as a UI action message. It is
			// dropped when no source exists.
			sendMessage(new XmlMessage(ActionEventHandler.buildXml(ActionEventHandler.ActionType.UIAction, "VendorButton")), false);			
		}

		@Override
		public void onLaunchDial() {
			CrashLogger.logVerbose(STG, "onPhoneButtonPressed");
		}

		@Override
		public void onPowerMonitorStart() {
			CrashLogger.logVerbose(STG, "onPowerScenarioStarted");
			// Null-checked for the same reason as onBatteryLevel.
			if (batteryWarningManager != null) {
				batteryWarningManager.pause();
			}
		}

		@Override
		public void onLowBatteryYes() {
			CrashLogger.logVerbose(STG, "onPowerLowBatteryYes");
			setMode(2);
			CarlinkManager.getInstance().showToast(R.string.noti_title_string, R.string.dlg_battery_warning_connection_end, 1);
			CarlinkManager.getInstance().exitLauncher();
		}

		@Override
		public void onLowBatteryNo() {
			CrashLogger.logVerbose(STG, "onPowerLowBatteryNo");
		}

		@Override
		public void onRestoreSinkOption() {
			// Stored sink options are applied only while a sink connection exists; otherwise they
			// are cleared.
			if (hasConnection()) {
				carlinkEngine.applyPreferences();
			} else {
				carlinkEngine.clearPreferences();
			}
		}

		@Override
		public void onTestAccessibility() {
			// The runner is created on first request and reused after that. It is never started
			// without a screen analyzer.
			if(screenAnalyzer == null) {
				CrashLogger.logTrace(STG, "No ScreenCompositionAnalyzer...");
				return;
			}
			if(accessibilityHandler == null) {
				accessibilityHandler = new AccessibilityTestRunner(UVSEngineV1.this);
			}
			accessibilityHandler.start();
		}
	};

	BroadcastReceiver orientationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Portrait locks with a true flag. Restore reapplies the stored lock with false. A
			// projection close failure re-broadcasts screen capture setup over USB.
			if(intent.getAction().equals("orientation_lock_portrait")) {
				CrashLogger.logAssert(STG, "orientation_lock_portrait");
				orientationController.setOrientationLock(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, true);
			} else if (intent.getAction().equals("orientation_lock_restore")) {
				int currLock = AppSettings.getInstance().getOrientationLock();
				CrashLogger.logAssert(STG, "orientation_lock_restore : " + currLock);
				orientationController.setOrientationLock(currLock, false);
			} else if (intent.getAction().equals("MediaProjectionCloseWorkFail")) {
				CrashLogger.logAssert(STG, "mediaProjectionCloseWork FAIL!!!");
				UsbAoaManager.getInstance().broadcastSetupInfo(ScenarioType.SCREEN_CAPTURE);
			}
		}
	};

	private BroadcastReceiver hotspotActionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any of the three registered actions first releases a pending Bluetooth resume, and
			// Bluetooth resumes only for a restricted sink.
			if (pendingHotspotRefresh) {
				pendingHotspotRefresh = false;
				if (btManager != null && sinkRestricted) {
					btManager.resume();
				}
			}
			if (action.equals("onSuccessManualApControl")) {
				// Only a successful manual hotspot change re-reads the state into hotspotInfo and
				// sends it, and only when the state is valid.
				hotspotInfo = HotspotStateManager.getInstance().getState();
				if (hotspotInfo != null && hotspotInfo.isValid()) {
					postHotspotInfo(hotspotInfo);
				}
			} else if (action.equals("onFailManualApControl")) {
			} else if (action.equals("onRefreshHotspotInfo")) {
			}
		}
	};

	//==========================================================
	// Sink connection
	//==========================================================
	@Override
	public void onEngineSinkConnectFail(int sinkCount) {
		// A failed connect is published and then reported to each listener as a pause.
		notifyStateChanged(EngineEvent.SINK_CONNECT_FAIL, null); 
		for(EngineEventListener listener : engineListeners) {
			listener.onSinkPaused();
		}
	}


	@Override
	public void onSinkConnected(DisplayTarget sinkTarget) {
		CrashLogger.logInfo(STG, "onSinkConnected");
		SourceEngine src = source;
		// The work runs only for an initialized source. The sink info is fixed before the connect
		// event is published, so observers see the corrected info.
		if(src !=null && src.isInitialized()) {
			SinkInfo sinkInfo = sinkTarget.getSinkInfo();
			CarLinkFixer.fixSinkInfo(sinkTarget.getSinkInfo());
			timeoutTimer.cancel();
			notifyStateChanged(EngineEvent.SINK_CONNECT, sinkTarget.getSinkInfo());
			
			orientationController.updateOrientation();
			brightnessSync.requestImmediate();
			for(EngineEventListener listener : engineListeners) {
				listener.onSinkConnected(sinkTarget);
			}
			DebugState.getInstance().setPort(0);
			DebugState.getInstance().setClient(sinkTarget.getSinkInfo());
			// Each connect authenticates with support type "sc1". The result arrives through
			// authListener.
			authenticator.setSupportType("sc1");
			authenticator.authenticate(sinkTarget.getSinkInfo());

			sessionTracker.setSinkInfo(sinkTarget.getSinkInfo());
			sessionTracker.startSession();

			// Subscribes to a topic named after the sink's model, with type 2.
			ApiManager.getInstance(this).subscribeTopic(sinkInfo.getDetails().getModel(), 2);
		}
	}

	@Override
	public void onSinkReconnected(DisplayTarget sinkTarget, int sinkCount) {
		CrashLogger.logInfo(STG, "onSinkReconnected");
		// A reconnect repeats the sink info fix and authentication without the initialized-source
		// check, and counts the reconnect instead of starting a new session.
		for(EngineEventListener listener : engineListeners) {
			listener.onSinkIdle(sinkTarget);
		}
        CarLinkFixer.fixSinkInfo(sinkTarget.getSinkInfo());
        authenticator.setSupportType("sc1");
        authenticator.authenticate(sinkTarget.getSinkInfo());
        sessionTracker.incrementRecon();
		DebugState.getInstance().increment();
        DebugState.getInstance().setClient(sinkTarget.getSinkInfo());
	}
	
	@Override
	public void onSinkDisconnected(DisplayTarget me) {
		CrashLogger.logInfo(STG, "onSinkDisconnect");
		SourceEngine src = source;
		if(src != null && src.isInitialized()) {
			// Restarting the timer lets onTimeout end the source if no sink returns.
			timeoutTimer.restart();
			
			notifyStateChanged(EngineEvent.SINK_DISCONNECT, null);
			
			orientationController.updateOrientation();
			brightnessSync.requestImmediate();
			driveScenarioManager.onDriveStatus(false);
			
	        for(EngineEventListener listener : engineListeners) {
	            listener.onSinkLost();
	        }
	        // Carlink states are reset and the session is ended with "sd", as opposed to "ss" in
	        // notifySourceStopped.
	        carlinkEngine.resetStates();

	        sessionTracker.endSession("sd");
	        EngineStatus.getInstance().setHidden(false);
		}
	}
	
	@Override
	public void onSinkStop() {
		CarlinkManager.getInstance().openMainActivity();
	}
	
	@Override
	public void onSinkReady() {
		// The hotkey is handled on the handler's thread, the same way interceptKey handles the
		// menu key.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				CarlinkManager.getInstance().handleHotkey();
			}
		});
	}
	
	@Override
	public void onSinkPaused(MediaCommand cmd) {
		mediaControl.sendCommand(cmd);
	}
	
	
	//==========================================================
	// Sink events
	//==========================================================
	@Override
	public void onSinkLost() {
		helpPopup.startBlink();
	}

	@Override
	public void onSinkRequestVideoPeriodicUpdate(boolean enabled) {
		CrashLogger.logAssert(STG, "onSinkRequestVideoPeriodicUpdate - " + enabled);
		helpPopup.refreshBlink(enabled);
	}
	
	@Override
	public boolean updateQuickMenu(boolean show, int mode, int location) {
		SourceScreenManager.getInstance().getSourceScreenConfig().updateQuickMenu(show, mode, location);
		return true;
	}
	@Override
	public boolean setPrivacyMode(boolean on) {
		CrashLogger.logDebug(STG, "setPrivacyMode : " + on);
		// The setting is stored first, so the flag sent in the dispatches below already holds the
		// new value.
		AppSettings.getInstance().setPrivacyMode(on);
		if (on) {
			// When privacy is turned on and a status of 0 or more is recorded, that status is sent
			// as a code and with its label and description. Turning privacy off sends 0 with null
			// texts.
			if (EngineStatus.getInstance().getStatus() >= 0) {
				SourceEngine src = source;
				if (src != null) src.getMessenger().dispatchAllWithCode(EngineStatus.getInstance().getStatus());
				SourceEngine src2 = source;
				if (src2 != null) src2.getMessenger().dispatchAllWithArgs(EngineStatus.getInstance().getStatus(), EngineStatus.getInstance().getLabel(), EngineStatus.getInstance().getDescription(), AppSettings.getInstance().isPrivacyMode(), EngineStatus.getInstance().isActive());
			}
		} else {
			SourceEngine src = source;
			if (src != null) src.getMessenger().dispatchAllWithCode(0);
			SourceEngine src2 = source;
			if (src2 != null) src2.getMessenger().dispatchAllWithArgs(0, null, null, AppSettings.getInstance().isPrivacyMode(), EngineStatus.getInstance().isActive());
		}
		return true;
	}

	@Override
	public boolean setOrientationLock(int orientation) {
		CrashLogger.logVerbose(STG, "setOrientationLock : " + orientation);
		// The lock is stored in AppSettings first, because updateOrientation applies the stored
		// value.
		AppSettings.getInstance().setOrientationLock(orientation);
		orientationController.updateOrientation();
		return true;
	}
	
	@Override
	public boolean setBrightnessControl(boolean enabled) {
		AppSettings.getInstance().setBrightnessControl(enabled);
		brightnessSync.requestImmediate();
		return false;
	}

	@Override
	public void sendMessage(BufferedMessage message, boolean parse) {
		SourceEngine src = source;
		if(src!=null) {
			src.postUEM(message, false);
		} else {
			message.release();
		}
	}

	/**
	 * sendCommand and setMode do nothing while no source exists.
	 */
	public void sendCommand(SinkInfo sinkInfo, int toastType) {
		SourceEngine src = source;
		if(src!=null) src.sendCommand(sinkInfo, toastType);
	}

	public void setMode(int mode) {
		SourceEngine src = source;
		if(src!=null) src.setMode(mode);
	}

	/**
	 * Adds without checking, so duplicates and null are accepted. removeEngineListener rejects
	 * null, removes only the first match and logs when none is found.
	 */
	public void addEngineListener(EngineEventListener listener) {
		engineListeners.add(listener);
	}

	public void removeEngineListener(EngineEventListener listener) {
		if(listener == null) throw new IllegalArgumentException("cannot be null");
		if(!engineListeners.remove(listener)) {
			CrashLogger.logError(STG, "unregisterEngineEventListener : no listener in list " + listener + " in " + engineListeners);
		}
	}
	
	/**
	 * Lets the binder's isActive run stopSource on the handler thread instead of the calling
	 * thread.
	 */
	private Runnable stopSourceRunnable = new Runnable() {
		
		@Override
		public void run() {
			CrashLogger.logVerbose(STG, "Handler - rStopSource ++");
			stopSource(false);
			CrashLogger.logVerbose(STG, "Handler - rStopSource --");
		}
	};
	
	private final IUVSEngine.Stub binder = new IUVSEngine.Stub() {

		@Override
		public boolean connectTo(String address) {
			// Calls from another process arrive on binder threads, and the source starts on that
			// thread.
			return startSourceAsClient(address);
		}
		
		@Override
		public boolean requestTransition(int option) {
			// The option is used as the server connection mode; see startSourceInternal for how
			// mode 1 differs.
			return startSourceAsServer(option);
		}
		
		@Override
		public boolean isActive() {
			// Posts the stop and returns true at once, before the stop has run.
			CrashLogger.logInfo(STG, "stop() : run rStopSource");
			handler.post(stopSourceRunnable);
			return true;
		}
		
		@Override
		public boolean setScenarioState(final UVSScenarioState scenarioState) {
			CrashLogger.logInfo(STG,"setScenarioState >> " + (scenarioState != null ? scenarioState.toString() : "null") + " >>" + this);
			lastScenarioState = scenarioState;
			if(lastScenarioState == null) {
				CrashLogger.logError(STG, "mLastState is null");
			}
			return true;
		}
		
		@Override
		public UVSScenarioState getScenarioState() {
			return lastScenarioState;
		}
		
		@Override
		public int getSinkCount() {
			return EngineStatus.getInstance().getSinkCount();
		}
		
		@Override
		public boolean isAllowed(int option) {
			// Applies the option as the display mode and always returns true.
			applyDisplayState(option);
			return true;
		}
		
		@Override
		public boolean isSinkConnected() {
			// engineStarted turns true only in onSize and is reset in
			// onCreate and onDestroy. This therefore reports whether a framebuffer size has
			// arrived, not merely whether a source exists.
			return engineStarted;
		}

		@Override
		public UVSEngineState getState() {

			// State 0 with zero sinks means no source; state 1 carries the source's live
			// connection count.
			UVSEngineState state = new UVSEngineState();
			SourceEngine src = source;
			if(src == null) {
				state.setState(0);
				state.setSinkCount(0);
			} else {
				state.setState(1);
				state.setSinkCount(src.getConnectionCount());
			}
			return state;
		}

		@Override
		public void dispatchIntent(int resultCode, Intent data, int type) {
			CrashLogger.logTrace(STG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
			CrashLogger.logError(STG, "MediaProjection : " + resultCode + ", " + data);
			CrashLogger.logTrace(STG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
			// The media projection result is stored in SystemFactory together with its type.
			SystemFactory.getInstance().setProjectionResult(resultCode, data, type);
		}
	};
	

	
	//==========================================================
	// Helpers   
	//==========================================================	
	private int parseVersionCode(String version) {
		int versionCode = 0;
		try {
			String[] sversion = version.split("\\.");
			String major = sversion[0];
			String minor = sversion[1];
			String patch = sversion[2];
			versionCode = (Integer.parseInt(major)*100) + (Integer.parseInt(minor));
		} catch (Exception e) {
			e.printStackTrace();
		}	    	    

		return versionCode;
	}

	@Override
	public void onResultListenerAdded(LayoutAnalyzer.ResultListener listener) {
		// Both listener calls assume screenAnalyzer is set, which holds between createEngine and
		// destroyEngine.
		screenAnalyzer.addListener(listener);
	}

	@Override
	public void onResultListenerRemoved(LayoutAnalyzer.ResultListener listener) {
		screenAnalyzer.removeListener(listener);
	}
	
	@Override
	public void onElementAdded(ElementHandler handler) {
		// Handlers added or removed at runtime go to the current registry. When no registry exists
		// they are only logged.
		MirroringXmlManager registry = parserRegistry;
		if(registry != null) {
			registry.addHandler(handler);
		} else {
			CrashLogger.logTrace(STG, "installUEMXmlParser :  NULL");
		}
	}

	@Override
	public void onElementRemoved(ElementHandler handler) {
		MirroringXmlManager registry = parserRegistry;
		if(registry != null) {
			registry.removeHandler(handler);
		} else {
			CrashLogger.logTrace(STG, "uninstallUEMXmlParser :  NULL");
		}
	}

	@Override
	public boolean hasConnection() {
		SourceEngine src = source;
		// False when no source exists or when the source reports no connection.
		return (src != null && src.hasConnection());
	}


	//==========================================================
	// Remote engine
	//==========================================================
	@Override
	public void onReady() {
		CrashLogger.logVerbose(STG, "onRemoteEngineConnected");
        // Buffered input is flushed before the source learns the remote engine is ready.
        UVSInputManager.getInstance().flush();
        
		final SourceEngine src = source;
		if(src != null) {
            src.onReady();
		} else {
			CrashLogger.logVerbose(STG, "onRemoteEngineConnected - No Source");
		}
	}
	
	@Override
	public void onVisibility(boolean status) {
		CrashLogger.logVerbose(STG, "onRemoteEngineActivate - " + status);
        
		SourceEngine src = source;
		if(src != null) {
            src.onVisibility(status);
		} else {
			CrashLogger.logVerbose(STG, "onRemoteEngineActivate - No Source");
		}
	}
	
	@Override
	public void onMessage(String message) {
		final SourceEngine src = source;
		if(src != null) {
			src.onMessage(message);
		} else {
			CrashLogger.logVerbose(STG, "onRemoteJSON - No Source");
		}
	}
	
	@Override
	public void onRemoteEvent(String name, int keyCode) {
	}

	@Override
	public void onAoaAttached(String manufacturer, String model) {
		
	}
	
	@Override
	public void onSize(int w, int h) {
		CrashLogger.logVerbose(STG, "onRemoteFramebufferInitialized : " + w + " x " + h);
		Dimension fbSize = SystemFactory.getInstance().getCompatibleSize(w, h);
		CrashLogger.logVerbose(STG, "onRemoteFramebufferInitialized : final " + fbSize);
		// An empty size is logged as an error but is still stored as the resolution.
		if(fbSize.isEmpty()) {
			CrashLogger.logError(STG, "onRemoteFramebufferInitialized - ERROR : " + fbSize);
			CrashLogger.logTrace(STG, "onRemoteFramebufferInitialized - ERROR : " + fbSize);
			CrashLogger.logTrace(STG, "onRemoteFramebufferInitialized - ERROR : " + fbSize);
			CrashLogger.logTrace(STG, "onRemoteFramebufferInitialized - ERROR : " + fbSize);
		}
		SourceScreenManager.getInstance().getSourceScreenConfig().setResolution(fbSize);
		
		SourceEngine src = source;
		if(src != null) src.onSize(w, h);
		else CrashLogger.logVerbose(STG, "onRemoteFramebufferInitialized - No Source");


		// The scaled resolution and ratios are read after setResolution, so the input manager gets
		// values derived from the new size.
		Dimension fbSize2 = SourceScreenManager.getInstance().getSourceScreenConfig().getScaledResolution();
		float scaleX = SourceScreenManager.getInstance().getSourceScreenConfig().getWidthRatio();
		float scaleY = SourceScreenManager.getInstance().getSourceScreenConfig().getHeightRatio();
		UVSInputManager.getInstance().setDisplay(fbSize2.getWidth(), fbSize2.getHeight(), scaleX, scaleY);
		// HID touch reports are in parts of this frame (the viewport); rotation 0 keeps its width and height.
		SystemFactory.getInstance().setSizeProvider(new ScreenInfo(fbSize2.getWidth(), fbSize2.getHeight(), Surface.ROTATION_0));
		engineStarted = true;
	}
	
	
	//==========================================================
	// Orientation
	//==========================================================
	@Override
	public void onDisplayChanged(String currLock, String lockExcept) {
		// Orientation lock info, a user rotation and a brightness change are each forwarded to
		// CarlinkManager.
		CarlinkManager.getInstance().onOrientationLockInfoChanged(currLock, lockExcept);
	}

	@Override
	public void onAutoRotateDisabled() {
		CarlinkManager.getInstance().onRotationChangedByUser();
	}

	@Override
	public void onBrightnessChanged() {
		CarlinkManager.getInstance().resetOrientationLock();
	}
	
// File transfer
    public void onFileTransferChanged(FileTransferInfo transfer) {
    	// An enabled transfer starts or reuses the FTP server. A disabled one stops it.
    	if(transfer.isEnabled()) {
    		startFtpServer(transfer);
    	} else {
    		stopFtpServer();
    	}
    }
    
    private void startFtpServer(FileTransferInfo transfer) {
    	FtpServer server = ftpServer;
    	// A running server is reused by attaching the new file access. The first request, or one
    	// after a server that could not open its port, creates and starts one.
    	if(server == null || !server.isAlive()) {
    		ftpServer = new FtpServer(this);
    		ftpServer.setListener(this);
    		ftpServer.startServer(transfer);
    	} else {
    		server.attachFileAccess(transfer);
    	}
    }
    
    private void stopFtpServer() {
    	// Clears the field so that the next enabled transfer builds a new server.
    	FtpServer server = ftpServer;
    	if(server != null) {
    		server.stopServer();
    		ftpServer = null;
    	}
    }
    
    @Override
    public void onFileAccessReady(FileTransferInfo ftp) {
    	// The ready file access info is sent to the sink as XML.
    	sendMessage(MessageFactory.create(FileTransferParser.toXml(ftp)), false);
    }
    
    @Override
    public void onEvent(AccessibilityRecord record) {
    	// Seeing the media projection permission screen before Android Q triggers the same screen
    	// capture setup broadcast as a projection close failure.
    	if("com.android.systemui.media.MediaProjectionPermissionActivity".equals(record.getAct())) {
			CrashLogger.logVerbose(STG, "onPreAnalyzingScreen : MediaProjectionPermissionActivity"); 
			if (DeviceUtil.isQOrLater() == false) {
        		UsbAoaManager.getInstance().broadcastSetupInfo(ScenarioType.SCREEN_CAPTURE);
        	}
		}
    }
    
    /**
     * Home and menu act only on release but are consumed on both press and release. Example: a
     * Home press returns true with no effect, and its release opens the main activity. Every other
     * key returns false.
     */
    private boolean interceptKey(final int keycode, boolean pressed) {
		CrashLogger.logVerbose(STG, "interceptKey - key " + keycode + "(" + (pressed ? "DOWN" : "UP") + ")");
		
		switch(keycode) {
		case KeyEvent.KEYCODE_HOME:
			if (!pressed) {
				CarlinkManager.getInstance().openMainActivity();
			}
			return true;
		case KeyEvent.KEYCODE_MENU:
			if (!pressed) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						CarlinkManager.getInstance().handleHotkey();
					}
				});
			}
			return true;
			default:
				return false;
		}
	}
	

	
	//===============================================================================
	// LocaleChange
	//===============================================================================
	class LocaleChangeReceiver extends BroadcastReceiver {
		
		Context context;
	
		LocaleChangeReceiver(Context ctx) {
			context = ctx;
		}

		void registerReceivers() {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
			intentFilter.addAction("carlink.intent.action.REQUEST_MIRRORING_STATUS");
			context.registerReceiver(this, intentFilter); 
		}
		
		void unregisterReceivers() {
			context.unregisterReceiver(this);
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
				CrashLogger.logAssert(STG, "Locale was changed");
				LocaleReasons.loadReasonStrings(UVSEngineV1.this);
			} else if (intent.getAction().equals("carlink.intent.action.REQUEST_MIRRORING_STATUS")) {
				CrashLogger.logAssert(STG, "ACTION_SOURCE_STATUS");	
				CarLinkStatusReporter.reportMirroringStatus(context, hasConnection());
			}
		}	
	}



    DriveScenarioManager.ScenarioListener scenarioListener = new DriveScenarioManager.ScenarioListener() {
		
		@Override
		public void onScenarioResult(BlockState blockState) {
			// The block level is broadcast locally, using the same string for the action and the
			// extra key.
			Intent intent = new Intent("test_screen_block_status");
			intent.putExtra("test_screen_block_status", blockState.getBlockLevel());
			LocalBroadcastManager.getInstance(UVSEngineV1.this).sendBroadcast(intent);
		}
		
		@Override
		public void onDriveChanged(final boolean safeDrive) {
			// A drive change is sent to the sink with the second flag always false.
			postDeviceState(safeDrive, false);
		}
	};

	@Override
	public void onPackageUpdate(int index, String name, String version) {
		CrashLogger.logNotice("UVSScenario", "onNewAppVersionFound : " + name + "(" + version + ")");
	}

	@Override
	public void onCheckFinished(boolean update) {
		CrashLogger.logNotice("UVSScenario", "onCheckAppFinished");
		// Versions are stored only when the check reports an update and an active entry exists.
		if(update & (null != updateChecker.findActiveEntry())) {
			updateAppVersions();
		}
	}
	public void updateAppVersions() {
		CrashLogger.logNotice("UVSScenario", "onUpdateCheckVersion");
		// Entry index 0 updates the main app version, 1 the service version and 2 the proxy
		// version. Other indexes are skipped, and a null entry array ends the method early.
		PackageEntry[] appInfoes = updateChecker.getActiveEntries();
		if(appInfoes == null) {
			CrashLogger.logInfo(STG, "onUpdateCheckVersion UVSPackageInfo is NULL");
			return;
		}
		
		for(PackageEntry app : appInfoes) {
			int versionCode = app.getUpdateVersion();

			if(app.getIndex() == 0) {
				preferences.setUpdateAppVersionCode(versionCode);
				CrashLogger.logWarning("UVSScenario", "onUpdateAppVersion  APP_MAIN version = " + versionCode);
			
			} else if(app.getIndex() == 1) {
				preferences.setUpdateServiceVersionCode(versionCode);
				CrashLogger.logWarning("UVSScenario", "onUpdateAppVersion  APP_SERVICE version = " + versionCode);
				
			} else if(app.getIndex() == 2) {
				preferences.setUpdateProxyVersionCode(versionCode);
				CrashLogger.logWarning("UVSScenario", "onUpdateAppVersion  APP_PROXY version = " + versionCode);
				
			}
		}
	}
	
	private void handleBtState(BluetoothInfo info) {
		// A null info asks btManager to report its state, which returns through onStateReport. A
		// non-null info is sent to the sink at once.
		if(info == null) {
			btManager.reportState();
		} else {
			sendMessage(new XmlMessage(DeviceStateHandler.buildBluetoothXml(info)), false);
		}
	}

	/**
	 * Holds the state read after the last successful manual hotspot change.
	 */
	HotspotInfo hotspotInfo;
	private void postHotspotInfo(HotspotInfo hi) {
		// Invalid info is only logged, so the sink never receives an incomplete hotspot state.
		if (hi.isValid() ){
			sendMessage(new XmlMessage(DeviceStateHandler.buildHotspotXml(hi)), false);
		} else {
			CrashLogger.logTrace(STG, "postHotspotInfo - invalid hi " + hi);
		}
	}
	
	/**
	 * Sends two messages built from the same four settings. The second also carries the quick menu
	 * location and hotkey set from preferences.
	 */
	private void postInitialOptions() {
		String xml = OptionControlHandler.buildAllOptions(SourceScreenManager.getInstance().isFullScreen(), AppSettings.getInstance().isPrivacyMode(),
			AppSettings.getInstance().getOrientationLock(), AppSettings.getInstance().isAutoBrightness());
		sendMessage(new XmlMessage(xml), false);
		
		String alone = OptionControlCodec.buildCombinedRequest(SourceScreenManager.getInstance().isFullScreen(), AppSettings.getInstance().isPrivacyMode(),
			AppSettings.getInstance().getOrientationLock(), AppSettings.getInstance().isAutoBrightness(),
			preferences.getQuickMenuLocation(), preferences.getHotkeySet());
		CrashLogger.logVerbose(STG, "postOptions: initial configuration - " + alone);
		sendMessage(new XmlMessage(alone), false);
	}
	
	private void notifyStateChanged(EngineEvent state, SinkInfo info) {
		// statePublisher is nulled in destroyEngine. Events after teardown are only logged, neither
		// published nor recorded to CrashReporter.
		if(statePublisher != null) {
			CrashReporter.getInstance().recordConnectionState(state, info);
			statePublisher.notifyEngineStateChanged(state, info);
		} else {
			CrashLogger.logTrace(STG, "notifyUVSSateChange : NO OBSERVER");
		}
	}
	
	private void notifySourceStarted(int mode) {
		notifyStateChanged(EngineEvent.SOURCE_START, null);
		for (EngineEventListener listener : engineListeners ) {
			listener.onSinkStateChanged(mode);
		}
		// The key interceptor is installed after listeners are told, and notifySourceStopped
		// removes it.
		UVSInputManager.getInstance().setCallback(interceptKeyListener);
	}
	
	private void notifySourceStopped() {
		notifyStateChanged(EngineEvent.SOURCE_STOP, null);
		for (EngineEventListener listener : engineListeners ) {
			listener.onSinkStop();
		}
		UVSInputManager.getInstance().setCallback((KeyInterceptor) null);
		// Carlink states and the session are reset here as well as on sink disconnect, so a stop
		// without a prior disconnect still closes the session.
		carlinkEngine.resetStates();
		sessionTracker.endSession("ss");
	}

	@Override
	public void onTimeout() {
		CrashLogger.logVerbose(STG, "onUVSTimeout");
		// The source stops as abnormal. The hotspot is kept only when EngineStatus reports hidden,
		// and listeners are then told the sink is ready.
		stopSource(true);
		boolean keepWifiHotspot = EngineStatus.getInstance().isHidden();
		if (!keepWifiHotspot) {
			CarLinkWiFiHotspotService.setWifiHotspot(this, false);
		} else {
			CrashLogger.logInfo(STG, "Keep Hotspot On");
		}
		notifyStateChanged(EngineEvent.TIMEOUT, null);
		for(EngineEventListener listener : engineListeners) {
			listener.onSinkReady();
		}
	}
}
