package com.dornero.uvs.core.safedriving;

import android.content.Context;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dornero.uvs.core.CallScenarioMonitor;
import com.dornero.uvs.core.accessibility.AccessRecord;
import com.dornero.uvs.core.api.ApiManager;
import com.dornero.uvs.core.api.model.WhitelistPackage;
import com.dornero.uvs.core.call.CallMonitor;
import com.dornero.uvs.core.composition.ExtraInfo;
import com.dornero.uvs.core.composition.ScreenComposition;
import com.dornero.uvs.core.composition.ScreenLayout;
import com.dornero.uvs.core.composition.WindowInfo;
import com.dornero.uvs.core.debug.DebugLog;
import com.dornero.uvs.core.logging.Logger;
import com.dornero.uvs.core.utils.AndroidVersions;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns each screen composition, together with the current call state, into a RestrictionState for
 * blockListener.
 */
public class ScreenBlockController {

	private static final String TAG = "safed-context";
	
	public interface BlockListener {
		void onBlockUpdate(RestrictionState state);
	}

	Context context;
    String apiKey = "";
	boolean debugMode = false;
	boolean listening = false;
	
	boolean enabled = true;
	boolean inForeground = true;
	boolean pendingRefresh = false;
	
	SafeDrivingAppList appList = null;
	BlockListener blockListener = null;

	ScreenComposition screenMonitor;
	private boolean registered = false;
	private int callState = TelephonyManager.CALL_STATE_IDLE;
	/**
	 * Set when a composition arrives during a non-idle call. While set, lastComposition may stand
	 * in for the current one.
	 */
	private boolean blockOverride = false;
	ExtraInfo lastComposition;

	private CallMonitor.CallEventListener callListener = new CallMonitor.CallEventListener() {
		@Override
		public void onCallEvent(CallMonitor.CallEvent event) {
			Log.i("safed-context", "onCallContextChanged -> CallInfo : "
                    + event.what);

			callState = event.what;
		}
	};

	ScreenComposition.RotationEventListener screenListener = new ScreenComposition.RotationEventListener() {
		@Override
		public void onScreenCompositionChanged(ExtraInfo info,
				AccessRecord accessibility) {
            Logger.verbose(TAG, "onScreenCompositionChanged : " + "usci" + " -> " + info);
			// Read once, so a concurrent loadAppList swap cannot change the list partway through
			// an evaluation.
			SafeDrivingAppList alist = appList;
			RestrictionState state;
			WindowInfo window;
			int appCount = 0;
			boolean refreshBlockState = true;

			// Without a list nothing is delivered, and the listener keeps its previous state.
			if (alist == null) {
                Logger.fine(TAG, "onScreenCompositionChanged : AppList is not ready.");
				return;
			}

			ScreenLayout compo = info.getScreenLayout();

			// If the zero-window return below is taken, this state is discarded without being
			// delivered.
			state = RestrictionState.obtain();
            Logger.config(TAG, "onScreenCompositionChanged : " + "set sdri to keyboard " + ":" + compo.isKeyboardShowing());

			// During or right after a call, caller-id overlays keep the last known composition
			if (blockOverride) {
				if (callState == TelephonyManager.CALL_STATE_IDLE) {
                    if (compo.hasPackageInGroup("com.andr.evine.who")) {
                        info = lastComposition;
                        compo = info.getScreenLayout();
                    } else if (compo.hasPackageInGroup("com.skt.prod.dialer")) {
						info = lastComposition;
						compo = info.getScreenLayout();
					} else {

                        // When the package is absent, the override is kept only if the top window
                        // belongs to a default dialer. Otherwise it ends.
                        if (isWhitelisted(compo.getWindow(0).getPackageName())) {
                            if (compo.hasPackageInList("com.ktcs.whowho")) {
                                info = lastComposition;
                                compo = info.getScreenLayout();
                            }
                        } else if (compo.hasPackageInList("com.ktcs.whowho")) {
                            info = lastComposition;
                            compo = info.getScreenLayout();
                        } else {
                            blockOverride = false;
                        }
                    }
				}
				// A default-dialer top window prevents lastComposition from being overwritten at
				// the end, so the earlier screen remains the fallback.
				refreshBlockState = !isWhitelisted(compo.getWindow(0)
						.getPackageName());
			} else {
				// The composition that starts the override is evaluated normally and still stored.
				if (callState != TelephonyManager.CALL_STATE_IDLE) {
					blockOverride = true;
				}
			}

			// This package anywhere in the list forces a full block and returns early. Keyboard
			// and popup checks are skipped, and lastComposition is not updated.
			for (WindowInfo windo : compo.getWindowList()) {
				if (windo.getPackageName().equals(
						"com.sec.android.app.FlashBarService")) {
                    Logger.verbose(TAG, "onScreenCompositionChanged : " + "has flashBarService" + " setFullScreenBlocking!!");
					state.setFullScreenBlock(true);

					if (blockListener != null){
						blockListener.onBlockUpdate(state);
					}
					return;
				}
			}

			// A keyboard window as large as the display leaves keyboardShowing false.
			if (compo.isKeyboardShowing()) {
				if (!info.getDisplay().matchesSize(
						compo.getKeyboardWindow().getBounds().width(),
						compo.getKeyboardWindow().getBounds().height())) {
					state.setKeyboardShowing(true, compo.getKeyboardWindow()
							.getBounds());
				}

				// The float cast avoids integer division, which would give 0. An 800 px keyboard
				// on a 1080 px display is 0.74, so it counts as floating.
				if ((float) compo.getKeyboardWindow().getBounds().width()
						/ info.getDisplay().getSize().getWidth() < 0.8)
					state.setKeyboardFloating(true);

			} else {
				// Passes false here, but still reads the bounds, so getKeyboardWindow must be
				// non-null even when no keyboard is shown.
				state.setKeyboardShowing(compo.isKeyboardShowing(),
						compo.getKeyboardWindow().getBounds());
			}

			appCount = compo.getWindowCount();

			List<WindowInfo> popupList = info.getScreenLayout()
					.getPopupWindows();

		    // Zero windows: nothing is delivered and lastComposition stays unchanged.
		    if (appCount < 1) {
                Logger.fine(TAG, "APP Count is ZERO!!!!!!!!!!!!!!");
		    	return;
		    } else {
		        int blockedPopups = 0;
		        if (popupList.size() > 0) {
		            for (WindowInfo pop : popupList){
		                // A popup counts as blocked only if its package is in neither the allowed
		                // set nor the popup set.
		                if (!alist.isAllowed(pop.getPackageName()) && !alist.isPopupAllowed(pop.getPackageName())) {
                            Logger.fine(TAG, "onScreenCompositionChanged : " + "BLOCK popup" + " -> " + pop);
		                    blockedPopups++;
		                }
                    }
                }

		        // Any blocked popup forces a full block, whatever the app windows are.
		        if (blockedPopups >= 1) {
                    Logger.verbose(TAG, "onScreenCompositionChanged : blocked POPUP");
                    state.setFullScreenBlock(true);
                } else if (appCount == 1) {
					window = info.getScreenLayout().getWindow(0);
					state.setFullScreenBlock(!alist.isAllowed(window
							.getPackageName()));
					
					// Forced to full block even when this package is in the allowed set.
					if(window.getPackageName().equals("com.lge.covertools")){
						Logger.fine(TAG, "screen block -- com.lge.covertools app!!");
						state.setFullScreenBlock(true);
					}
				} else {
	                // Windows beyond two are only logged. The loop below still checks all of them.
	                if (appCount > 2) {
                        Logger.fine(TAG,
	                        "onScreenCompositionChanged : " + "APP Count is greater than 2, Please check");
	                }
		    		int blockedApps = 0;
		    		WindowInfo blockedApp = null;

		    		for (int i = 0; i < appCount; i++) {
		    			window = compo.getWindow(i);

		    			if (!alist.isAllowed(window.getPackageName())) {
                            Logger.fine(TAG, "onScreenCompositionChanged : " + "BLOCK app" + " -> " + window);
		    				blockedApps++;
		    				blockedApp = window;
		    			}
		    		}

		    		if (blockedApps >= 2) {
                        Logger.verbose(TAG,
	                        "onScreenCompositionChanged : 2 blocked APP");
		    			state.setFullScreenBlock(true);
		    		} else if (blockedApps == 1) {
                        Logger.verbose(TAG,
                                "onScreenCompositionChanged : 1 blocked APP + NO POPUP" + " -> " + blockedApp);
		    			// The size test uses the focused window, not the blocked one. A blocked
		    			// app gets only a partial block over its own bounds when the focused
		    			// window is smaller than the display and the model is not special.
		    			if (info.getDisplay() != null
                              && info.getDisplay().matchesSize(
                            		  compo.getFocusedWindow().getBounds().width(),
                            		  compo.getFocusedWindow().getBounds().height())) {
                            state.setFullScreenBlock(true);
                        } else if (AndroidVersions.SpecialModel.isSpecialModel()) {
                            state.setFullScreenBlock(true);
		    			} else {
                            state.setPartialBlock(true, blockedApp.getBounds());
                        }
		    		}
				}
		    }

			if (blockListener != null)
				blockListener.onBlockUpdate(state);

			// False only while the override is active with a default dialer on top.
			if (refreshBlockState)
				lastComposition = info.copy();
		}
	};

	public ScreenBlockController(Context context, BlockListener listener,
			ScreenComposition screenMonitor, String apiKey) {
		this.context = context;
		this.blockListener = listener;
		this.apiKey = apiKey;
		this.screenMonitor = screenMonitor;
		// Null forces loading from the local whitelist first, then from the whitelist files.
		loadAppList((ArrayList<WhitelistPackage>) null);
	}

	public void shutdown() {
		stop();
	}

	/**
	 * Repeated calls do nothing until stop clears registered.
	 */
	public void start() {
		if (!registered) {
			enabled = true;
			inForeground = true;
			screenMonitor.addRotationListener(screenListener);
			CallMonitor.getInstance().addListener(callListener, (Handler) null);
			registered = true;
		}
	} 

	public void stop() {
		if (registered) {
			CallMonitor.getInstance().removeListener(callListener);
			screenMonitor.removeRotationListener(screenListener);

			enabled = false;
			inForeground = false;
			registered = false;
		}
	}

	/**
	 * True for default dialer packages. This is unrelated to the app whitelist.
	 */
	private boolean isWhitelisted(String packageName) {
		return CallScenarioMonitor.getDefaultDialerPackages(context).contains(
				packageName);
	}

	/**
	 * Tries the given list, then the local whitelist, then the whitelist files. Exceptions are
	 * printed and fall through to the next source. If all are empty, the current appList is kept.
	 */
	public void loadAppList(ArrayList<WhitelistPackage> newList) {
		SafeDrivingAppList alist;
		if (newList == null || newList.isEmpty()) {
            try {
                newList = ApiManager.getWhitelistFromLocal(context, apiKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		if (newList == null || newList.isEmpty())
			try {
                newList = ApiManager.loadWhitelistFiles(context, apiKey);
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
			DebugLog.getInstance().register(alist);
		}
	}
}
