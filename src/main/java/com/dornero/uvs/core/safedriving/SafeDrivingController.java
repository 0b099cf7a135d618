/*
 * Decides what the screen blocker must hide among the apps and popups shown while driving.
 * register attaches screenListener to the LayoutAnalyzer and callListener to CallStateMonitor. The
 * call listener only records callState. The screen listener reads callState, a snapshot of appList
 * and the remembered lastComposition to fill a pooled BlockState. loadAppList builds appList from
 * a given list or, failing that, from a local and then a bundled whitelist, and keeps the previous
 * list when all are empty.
 */
package com.dornero.uvs.core.safedriving;

import android.content.Context;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dornero.uvs.core.CallScenarioTracker;
import com.dornero.uvs.core.accessibility.AccessibilityRecord;
import com.dornero.uvs.core.analyzer.LayoutAnalyzer;
import com.dornero.uvs.core.analyzer.LayoutState;
import com.dornero.uvs.core.analyzer.ScreenLayout;
import com.dornero.uvs.core.analyzer.WindowInfo;
import com.dornero.uvs.core.api.ApiManager;
import com.dornero.uvs.core.api.model.WhitelistPackage;
import com.dornero.uvs.core.callscreen.CallStateMonitor;
import com.dornero.uvs.core.debug.DebugState;
import com.dornero.uvs.core.log.CrashLogger;
import com.dornero.uvs.core.utils.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns each screen composition, together with the current call state, into a BlockState for
 * blockListener.
 */
public class SafeDrivingController {

	private static final String TAG = "safed-context";
	
	public interface BlockStateListener {
		void onBlockState(BlockState state);
	}

	Context context;
    String apiKey = "";
	boolean debugMode = false;
	boolean listening = false;
	
	boolean enabled = true;
	boolean inForeground = true;
	boolean pendingRefresh = false;
	
	SafeDrivingAppList appList = null;
	BlockStateListener blockListener = null;

	LayoutAnalyzer screenMonitor;
	private boolean registered = false;
	private int callState = TelephonyManager.CALL_STATE_IDLE;
	/**
	 * Set when a screen result arrives while a call is not idle. Cleared only when the call is
	 * idle and none of the caller-id cases apply. While it is set, results may be replaced by
	 * lastComposition.
	 */
	private boolean blockOverride = false;
	/**
	 * Copy of the last composition for which refreshBlockState held. It stands in for the screen
	 * while blockOverride stops a caller-id overlay from changing the block.
	 */
	LayoutState lastComposition;

	private CallStateMonitor.CallContextListener callListener = new CallStateMonitor.CallContextListener() {
		@Override
		public void onStateChanged(CallStateMonitor.CallContext event) {
			Log.i("safed-context", "onCallContextChanged -> CallInfo : "
                    + event.state);

			callState = event.state;
		}
	};

	LayoutAnalyzer.ResultListener screenListener = new LayoutAnalyzer.ResultListener() {
		@Override
		public void onResult(LayoutState info,
				AccessibilityRecord accessibility) {
            CrashLogger.logVerbose(TAG, "onScreenCompositionChanged : " + "usci" + " -> " + info);
			// Reads appList once, so a concurrent loadAppList cannot switch lists partway through
			// this result.
			SafeDrivingAppList alist = appList;
			BlockState state;
			WindowInfo window;
			int appCount = 0;
			boolean refreshBlockState = true;

			if (alist == null) {
                CrashLogger.logTrace(TAG, "onScreenCompositionChanged : AppList is not ready.");
				return;
			}

			ScreenLayout compo = info.getLayout();

			state = BlockState.obtain();
            CrashLogger.logAssert(TAG, "onScreenCompositionChanged : " + "set sdri to keyboard " + ":" + compo.hasInput());

			// During or right after a call, caller-id overlays keep the last known composition
			if (blockOverride) {
				// With the call idle, either of the two named apps brings back the last
				// composition, and so does a popup from the named caller-id package whatever app
				// is in front. Anything else clears the override, except that a default dialer in
				// front with no such popup leaves it set.
				if (callState == TelephonyManager.CALL_STATE_IDLE) {
                    if (compo.hasApplication("com.andr.evine.who")) {
                        info = lastComposition;
                        compo = info.getLayout();
                    } else if (compo.hasApplication("com.skt.prod.dialer")) {
						info = lastComposition;
						compo = info.getLayout();
					} else {

                        if (isWhitelisted(compo.getApplication(0).getPackageName())) {
                            if (compo.hasCustomPopup("com.ktcs.whowho")) {
                                info = lastComposition;
                                compo = info.getLayout();
                            }
                        } else if (compo.hasCustomPopup("com.ktcs.whowho")) {
                            info = lastComposition;
                            compo = info.getLayout();
                        } else {
                            blockOverride = false;
                        }
                    }
				}
				refreshBlockState = !isWhitelisted(compo.getApplication(0)
						.getPackageName());
			} else {
				// The override starts on this result but takes effect from the next one. This
				// result is handled normally and, unless it returns early, is stored as
				// lastComposition.
				if (callState != TelephonyManager.CALL_STATE_IDLE) {
					blockOverride = true;
				}
			}

			// Any visible FlashBarService window gives a full-screen block delivered at once. This
			// skips the keyboard and app rules and leaves lastComposition unchanged.
			for (WindowInfo windo : compo.getVisibleComponents()) {
				if (windo.getPackageName().equals(
						"com.sec.android.app.FlashBarService")) {
                    CrashLogger.logVerbose(TAG, "onScreenCompositionChanged : " + "has flashBarService" + " setFullScreenBlocking!!");
					state.setFullScreenBlock(true);

					if (blockListener != null){
						blockListener.onBlockState(state);
					}
					return;
				}
			}

			if (compo.hasInput()) {
				// An input window as large as the display is not treated as a keyboard, so
				// keyboardShowing stays false for it.
				if (!info.getNode().matchesSize(
						compo.getInput().getBounds().width(),
						compo.getInput().getBounds().height())) {
					state.setKeyboardShowing(true, compo.getInput()
							.getBounds());
				}

				// Uses float division: a keyboard narrower than 80% of the display counts as
				// floating, for example 800 / 1080 ≈ 0.74. The flag is set even when the size test
				// above left keyboardShowing false.
				if ((float) compo.getInput().getBounds().width()
						/ info.getNode().getSize().getWidth() < 0.8)
					state.setKeyboardFloating(true);

			} else {
				// Passes false here, but still reads the bounds, so getInput must be
				// non-null even when no keyboard is shown.
				state.setKeyboardShowing(compo.hasInput(),
						compo.getInput().getBounds());
			}

			appCount = compo.countActiveApplications();

			List<WindowInfo> popupList = info.getLayout()
					.getCustomPopups();

		    // With no application, nothing is delivered and lastComposition stays as it was.
		    if (appCount < 1) {
                CrashLogger.logTrace(TAG, "APP Count is ZERO!!!!!!!!!!!!!!");
		    	return;
		    } else {
		        int blockedPopups = 0;
		        if (popupList.size() > 0) {
		            for (WindowInfo pop : popupList){
		                // A popup is blocked only when it is in neither the allowed list nor the
		                // popup list. One such popup forces a full-screen block, and the app
		                // checks are skipped.
		                if (!alist.isAllowed(pop.getPackageName()) && !alist.isPopupAllowed(pop.getPackageName())) {
                            CrashLogger.logTrace(TAG, "onScreenCompositionChanged : " + "BLOCK popup" + " -> " + pop);
		                    blockedPopups++;
		                }
                    }
                }

		        if (blockedPopups >= 1) {
                    CrashLogger.logVerbose(TAG, "onScreenCompositionChanged : blocked POPUP");
                    state.setFullScreenBlock(true);
                } else if (appCount == 1) {
					window = info.getLayout().getApplication(0);
					state.setFullScreenBlock(!alist.isAllowed(window
							.getPackageName()));
					
					if(window.getPackageName().equals("com.lge.covertools")){
						CrashLogger.logTrace(TAG, "screen block -- com.lge.covertools app!!");
						state.setFullScreenBlock(true);
					}
				} else {
	                if (appCount > 2) {
                        CrashLogger.logTrace(TAG,
	                        "onScreenCompositionChanged : " + "APP Count is greater than 2, Please check");
	                }
		    		int blockedApps = 0;
		    		WindowInfo blockedApp = null;

		    		for (int i = 0; i < appCount; i++) {
		    			window = compo.getApplication(i);

		    			if (!alist.isAllowed(window.getPackageName())) {
                            CrashLogger.logTrace(TAG, "onScreenCompositionChanged : " + "BLOCK app" + " -> " + window);
		    				blockedApps++;
		    				blockedApp = window;
		    			}
		    		}

		    		// With no blocked apps, the state stays unblocked apart from any keyboard
		    		// fields.
		    		if (blockedApps >= 2) {
                        CrashLogger.logVerbose(TAG,
	                        "onScreenCompositionChanged : 2 blocked APP");
		    			state.setFullScreenBlock(true);
		    		} else if (blockedApps == 1) {
                        CrashLogger.logVerbose(TAG,
                                "onScreenCompositionChanged : 1 blocked APP + NO POPUP" + " -> " + blockedApp);
		    			// The size test uses the first application, not the blocked one. A blocked
		    			// app gets only a partial block over its own bounds when the first
		    			// application is smaller than the display and the model is not special.
		    			if (info.getNode() != null
                              && info.getNode().matchesSize(
                            		  compo.getApplication(0).getBounds().width(),
                            		  compo.getApplication(0).getBounds().height())) {
                            state.setFullScreenBlock(true);
                        } else if (DeviceUtil.GalaxyA315Check.isA315()) {
                            state.setFullScreenBlock(true);
		    			} else {
                            state.setPartialBlock(true, blockedApp.getBounds());
                        }
		    		}
				}
		    }

			if (blockListener != null)
				blockListener.onBlockState(state);

			// When substitution happened, info is lastComposition itself and is copied again.
			if (refreshBlockState)
				lastComposition = info.copy();
		}
	};

	public SafeDrivingController(Context context, BlockStateListener listener,
			LayoutAnalyzer screenMonitor, String apiKey) {
		this.context = context;
		this.blockListener = listener;
		this.apiKey = apiKey;
		this.screenMonitor = screenMonitor;
		loadAppList((ArrayList<WhitelistPackage>) null);
	}

	public void dispose() {
		unregister();
	}

	/**
	 * A call made while already registered does nothing, so each listener is added only once.
	 */
	public void register() {
		if (!registered) {
			enabled = true;
			inForeground = true;
			screenMonitor.addListener(screenListener);
			CallStateMonitor.getInstance().addListener(callListener, (Handler) null);
			registered = true;
		}
	} 

	public void unregister() {
		if (registered) {
			CallStateMonitor.getInstance().removeListener(callListener);
			screenMonitor.removeListener(screenListener);

			enabled = false;
			inForeground = false;
			registered = false;
		}
	}

	/**
	 * Checks the device's default dialer packages, not appList.
	 */
	private boolean isWhitelisted(String packageName) {
		return CallScenarioTracker.getDefaultDialers(context).contains(
				packageName);
	}

	/**
	 * Falls back from the given list to the local whitelist and then to the bundled one; a thrown
	 * exception is printed and treated as an empty result. If all are empty, appList keeps its
	 * previous value. Before the first success that value is null, and screenListener then drops
	 * every result.
	 */
	public void loadAppList(ArrayList<WhitelistPackage> newList) {
		SafeDrivingAppList alist;
		if (newList == null || newList.isEmpty()) {
            try {
                newList = ApiManager.getLocalWhitelist(context, apiKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		if (newList == null || newList.isEmpty())
			try {
                newList = ApiManager.getBundledWhitelist(context, apiKey);
			} catch (Exception e) {
                e.printStackTrace();
            }

		if (newList != null && !newList.isEmpty()) {
			alist = new SafeDrivingAppList(newList);
		} else {
			alist = null;
		}

		if (alist != null) {
			this.appList = alist;
		}
		if (alist != null) {
			DebugState.getInstance().setAppList(alist);
		}
	}
}
