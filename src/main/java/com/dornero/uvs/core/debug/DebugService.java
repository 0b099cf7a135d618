/*
 * Shows floating debug overlays drawn over other apps through WindowManager, in one of two modes
 * chosen by the start intent. In "TEST" mode a centred panel shows phone details and buttons for
 * the HID choice, an MP3 playback test, a touch-test activity and exit. In any other mode a
 * draggable bar shows a summary read from the DebugState singleton, which DebugReceiver refreshes
 * on broadcasts. Tapping the bar opens a detail panel, and its plus icon opens a function menu
 * that launches the remaining popups. onCreate must run first to set up the window manager,
 * inflater and bar layout params; onDestroy removes every popup still attached and unregisters the
 * receiver.
 */
package com.dornero.uvs.core.debug;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.MediaPlayer;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telecom.TelecomManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dornero.uvs.carlink.CarlinkManager;
import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.preference.CarlinkPreferences;
import com.dornero.uvs.core.MirroringScene;
import com.dornero.uvs.core.PowerMonitor;
import com.dornero.uvs.core.SystemControl;
import com.dornero.uvs.core.UVSEngineBR;
import com.dornero.uvs.core.bluetooth.BluetoothInfo;
import com.dornero.uvs.core.sink.SinkInfo;
import com.dornero.uvs.core.display.HidDevice;
import com.dornero.uvs.core.display.UVSInputManager;
import com.dornero.uvs.core.mediashare.MediaShareInfo;
import com.dornero.uvs.core.mediashare.MirroringInfo;
import com.dornero.uvs.core.utils.DeviceUtil;
import com.dornero.uvs.core.utils.NetworkUtils;
import com.dornero.uvs.core.wifi.HotspotInfo;

import java.util.ArrayList;
import java.util.List;

public class DebugService extends Service {

	/**
	 * The main bar's window and its params; the drag listener edits x and y of these params and
	 * pushes them back with updateViewLayout.
	 */
	private WindowManager	windowManager;
	private View	debugView;
	private LayoutParams	layoutParams;

    /**
     * Used by EndCallChecker to inject end-call key presses; set to null in onDestroy, and the
     * checker tests for null before each use.
     */
    private	HidDevice	keyInjector;

	private CarlinkPreferences	carlinkPreferences;

	/**
	 * Each popup View field also records whether it is shown: non-null means its window is
	 * attached, and every close path removes the window before setting the field back to null, so
	 * the show methods can use a null check to prevent a second copy.
	 */
	private View	infoPanelView = null;
	LayoutInflater	inflater = null;

	private	View funcView = null;
	private View	infoTextView = null;
	private	View	appListView = null;
	private	View	hidView = null;
	private	View	batteryPanelView = null;
	private	View	audioTestView = null;
	private	View	extraView = null;
	private	AudioPlaybackPanel	audioPlaybackPanel = null;

	private	BroadcastReceiver	debugReceiver = null;

	/**
	 * Set on the first move that passes the tap threshold; ACTION_UP reads it to tell a tap from a
	 * drag.
	 */
	private boolean	dragged = false;
	/**
	 * Device-info text size in pixels, captured once by fillDeviceInfo; toggleTextSize compares
	 * against it to decide whether to grow or shrink.
	 */
	private float baseTextSize = 0;
	/**
	 * Level picked on the battery panel's seek bar; broadcast on submit and reset to 0 on cancel.
	 */
	private	int		batteryLevel = 0;

	private	MediaPlayer mediaPlayer = null;
	/**
	 * Playback offset in milliseconds saved by the pause button and used by the restart button to
	 * resume.
	 */
	private	int		playbackPosition = 0;

	/**
	 * Shared by the info panel and the app list; each show method overwrites it with fresh params.
	 */
	private LayoutParams popupLayoutParams;
    private DriveStateController drivePanel;
    /**
     * Window position and raw finger position recorded at ACTION_DOWN, so each move is measured
     * from the start of the gesture instead of being accumulated step by step.
     */
    private int dragStartX;
    private int dragStartY;
    private float touchDownRawX;
    private float touchDownRawY;

	/**
	 * Attached to the bar's iv_debug image; moves the bar by dragging and toggles the info panel
	 * on a tap.
	 */
	private OnTouchListener dragListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int dx;
			int dy;

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					dragged = false;
					// Recording the origin here lets ACTION_MOVE set an absolute position, so
					// rounding does not build up across many move events.
					dragStartX = layoutParams.x;
					dragStartY = layoutParams.y;
					touchDownRawX = event.getRawX();
					touchDownRawY = event.getRawY();
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					// Example: window at (10,20), finger down at raw (200,300) and now at
					// (260,380) gives dx=60, dy=80 and a distance of 100, which is not below 100,
					// so the drag begins and the window moves to (70,100).
					dx = (int) (event.getRawX() - touchDownRawX);
					dy = (int) (event.getRawY() - touchDownRawY);
					// small movements are not treated as a drag until the threshold is crossed
					boolean withinTapSlop = Math.sqrt(dx*dx + dy*dy) < 100f;
					// Only the first movement is held to the threshold; once dragged is true, even
					// small moves follow the finger.
					if (!dragged && withinTapSlop) {
						break;
					}
					dragged = true;

					// These offsets count from the top-left corner because onCreate set the
					// gravity to TOP | LEFT.
					layoutParams.x = dragStartX + dx;
					layoutParams.y = dragStartY + dy;
					windowManager.updateViewLayout(debugView, layoutParams);
					break;
				}
				case MotionEvent.ACTION_UP: {
					// A tap opens the info panel only when neither it nor the app list is showing;
					// otherwise it closes the info panel if that is open, and it does nothing when
					// only the app list is open.
					if (!dragged) {
						if (infoPanelView == null && appListView == null) {
							showInfoPanel();
						} else {
							if (infoPanelView != null) {
								windowManager.removeViewImmediate(infoPanelView);
								infoPanelView = null;
							}
						}
					}
					break;
				}
			}

			// Consuming every event, including DOWN, is what makes the view receive the MOVE and
			// UP events that follow.
			return true;
		}
	};

	@Override
	public void onCreate() {
		Log.i("DebugService", "onCreate +");

		windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		if(debugView != null) {
			windowManager.removeViewImmediate(debugView);
		}
		layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT,
				DeviceUtil.getOverlayType(LayoutParams.TYPE_PHONE),
				LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

        // TOP | LEFT makes x and y absolute offsets from the top-left corner, which the drag
        // listener relies on.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

		// Both come from singletons; keyInjector is the HidDevice returned by UVSInputManager.
		carlinkPreferences = CarlinkPreferences.getInstance();
        keyInjector = UVSInputManager.getInstance();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("DebugService", "onStartCommand +");

		if(intent.getStringExtra("Mode").equals("TEST")) {
	        Log.i("DebugService", "show test mode view");

			debugView = inflater.inflate(R.layout.debug_test_mode, null);
			inflater.inflate(R.layout.debug_mode_layout, null);

			// Changes the shared layoutParams to centre the test panel; the drag listener is not
			// attached in this mode.
			layoutParams.gravity = Gravity.CENTER;
			windowManager.addView(debugView, layoutParams);
			TextView dataText = (TextView)debugView.findViewById(R.id.tv_phone_info);
			dataText.setText(buildPhoneInfo());

			Button	hidSelect = (Button)debugView.findViewById(R.id.btn_hid_select);
			hidSelect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showHidSelector();
				}
			});

			Button	soundTest = (Button)debugView.findViewById(R.id.btn_sound_test);
			soundTest.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    showAudioTest();
				}
			});

			Button	touchTest = (Button)debugView.findViewById(R.id.btn_touch_test);
			touchTest.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// FLAG_ACTIVITY_NEW_TASK is needed because a Service is not an Activity
					// context and has no task to start the activity into.
					Intent newIntent = new Intent(DebugService.this, TouchTestActivity.class);
					newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(newIntent);
				}
			});

			Button	testExit = (Button)debugView.findViewById(R.id.btn_test_exit);
			testExit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// stopSelf leads to onDestroy, which removes the test panel because debugView
					// holds it.
					stopSelf();
				}
			});

		} else {
            Log.i("DebugService", "show debug mode view");

			// A non-null receiver means an earlier start already built the bar; returning here
			// prevents a second bar window and a second receiver registration.
			if(debugReceiver != null) {
				return START_REDELIVER_INTENT;
			}

			debugView = inflater.inflate(R.layout.debug_mode_layout, null);
			infoTextView = debugView.findViewById(R.id.tv_main_info);
			// The summary is filled before addView so the bar shows data from its first frame.
			updateMainInfo();

			// The drive switch and block-state image live inside the bar layout, so the controller
			// is built from debugView.
			drivePanel = new DriveStateController(debugView);

			windowManager.addView(debugView, layoutParams);

			ImageView PlusImg = (ImageView)debugView.findViewById(R.id.iv_plus);
			PlusImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The first press creates the function menu; later presses only flip it
					// between VISIBLE and INVISIBLE until its Exit button removes it and sets
					// funcView to null.
					if (funcView == null) {
						showFuncMenu();
					} else {
						if (funcView != null && funcView.getVisibility() == View.INVISIBLE)
							funcView.setVisibility(View.VISIBLE);
						else if (funcView != null && funcView.getVisibility() == View.VISIBLE)
							funcView.setVisibility(View.INVISIBLE);
					}
				}
			});
			// Only this image starts drags and taps; the rest of the bar does not move it.
			ImageView	dragImg = (ImageView)debugView.findViewById(R.id.iv_debug);
            dragImg.setOnTouchListener(dragListener);

			// Wi-Fi state and the "com.dornero.uvs.debug" action go to a context-registered
			// receiver, while "test_screen_block_status" uses LocalBroadcastManager, so it arrives
			// only from in-process local broadcasts; onDestroy unregisters the receiver from both.
			IntentFilter filter = new IntentFilter();
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			filter.addAction("com.dornero.uvs.debug");

			IntentFilter filter2 = new IntentFilter("test_screen_block_status");

			debugReceiver = new DebugReceiver();
			this.registerReceiver(debugReceiver, filter);
			LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(debugReceiver, filter2);
		}

		// START_REDELIVER_INTENT makes the system restart the service with the last intent if its
		// process is killed, so the Mode extra is available again.
		return START_REDELIVER_INTENT;
	}

	/**
	 * Sends each broadcast action to the matching refresh: network details, the bar summary or the
	 * drive panel's block colour.
	 */
	public class DebugReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)
					|| intent.getAction() == WifiManager.NETWORK_STATE_CHANGED_ACTION) {
				// The network section is refreshed only when Wi-Fi reports connected and the info
				// panel is open, because fillNetworkInfo writes into infoPanelView.
				NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if(networkInfo != null) {
					if(networkInfo.isConnected()) {
						if(infoPanelView != null) {
							fillNetworkInfo();
						}
					}
				}
			} else if(intent.getAction().equals("com.dornero.uvs.debug")) {
				if(debugView != null) {
					updateMainInfo();
				}
			} else if(intent.getAction().equals("test_screen_block_status")) {
				// A missing extra gives -1, and setBlockState leaves the colour unchanged for any
				// value outside 0 to 3.
				int state = intent.getIntExtra("test_screen_block_status", -1);
				if(drivePanel != null) {
					drivePanel.setBlockState(state);
				}
			}
		}
	}

	/**
	 * Builds the bar summary from DebugState: a sink line, a media line, an optional top-app line
	 * and a closing state line, then writes it into tv_main_info.
	 */
	private void updateMainInfo() {
		StringBuffer buffer = new StringBuffer();
		if(DebugState.getInstance().getClient() != null) {
			buffer.append("[Sink] ");
			buffer.append(DebugState.getInstance().getClient().getProtocolString());
			buffer.append("/");
			buffer.append(DebugState.getInstance().getClient().getDetails().getModel());
			// getPort is shown as 0 → "try", 1 → "OK", 2 → "FAIL"; any other value leaves nothing
			// after "[Lic] ".
			int lic = DebugState.getInstance().getPort();
			buffer.append(" [Lic] ");
			if (lic == 0) {
				buffer.append("try");
			} else if (lic == 1) {
				buffer.append("OK");
			} else if (lic == 2) {
				buffer.append("FAIL");
			}
			if (DebugState.getInstance().getToken() != null) {
				buffer.append(" [I] ");
				buffer.append(DebugState.getInstance().getToken());
			}
			buffer.append("\n");
		} else {
			buffer.append("[Sink] not connected\n");
		}

		if(DebugState.getInstance().getMedia() != null) {
			buffer.append("[Media] ");
			buffer.append("V: ");
			buffer.append(DebugState.getInstance().getMedia().getDefVideo().getCodec());
			// Each marker reads "( || )" when its flag is true and "( > )" when false; the second
			// one adds its own newline when true, so the rectangle then appears on the next line.
			buffer.append(DebugState.getInstance().isReady() ? "( || )/" : "( > )");
			buffer.append(DebugState.getInstance().isConnected() ? "( || )\n" : "( > ) ");
			MirroringScene scene = DebugState.getInstance().getScene();
			if(scene != null) {
				// Example: an effective rect with left 0, top 40, right 1280 and bottom 720
				// appends ", (0,40) 1280x680", since width and height are differences of the
				// edges.
				Rect rect = MirroringScene.getEffectiveRect(scene);
				buffer.append(", (");
				buffer.append(rect.left);
				buffer.append(",");
				buffer.append(rect.top);
				buffer.append(") ");
				buffer.append(rect.width());
				buffer.append("x");
				buffer.append(rect.height());
                buffer.append("");
            }
			buffer.append("\n");
		} else {
			buffer.append("[Media]: not connected\n");
		}

		if(DebugState.getInstance().getName() != null) {
			// buildRelativePackageName splits both getName and getKey, so it requires getKey to be
			// non-null whenever getName is.
			buffer.append("[Top] " + DebugState.getInstance().getName() + "/ " + buildRelativePackageName() + "\n");
		}
		// Example result: "[Safe] On /Drive (3)" when active and paused with a status of 3.
		buffer.append("[Safe] ").append(DebugState.getInstance().isActive() ? "On /" : "Off/");
		buffer.append(DebugState.getInstance().isPaused() ? "Drive" : "Park ").append(" (");
		buffer.append(DebugState.getInstance().getStatus()).append(")");

		// infoTextView is the tv_main_info view itself, and View.findViewById returns the view
		// when its own id matches, so this sets the bar's summary text.
		if(debugView != null) {
			((TextView)infoTextView.findViewById(R.id.tv_main_info)).setText(buffer);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Adds the detail panel as its own centred window, wires the zoom and close buttons, then
	 * fills every section.
	 */
	private void showInfoPanel() {
		inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		infoPanelView = inflater.inflate(R.layout.debug_popup_window, null);
		popupLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,DeviceUtil.getOverlayType(
				LayoutParams.TYPE_PHONE),
				LayoutParams.FLAG_NOT_FOCUSABLE,PixelFormat.TRANSLUCENT);

		popupLayoutParams.gravity = Gravity.CENTER;
		windowManager.addView(infoPanelView, popupLayoutParams);

		LinearLayout infoLayout = (LinearLayout)infoPanelView.findViewById(R.id.debug_info_layout);
		infoLayout.setBackgroundColor(Color.GRAY);

		ImageView MagImg = (ImageView)infoPanelView.findViewById(R.id.iv_zoom);
		MagImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(infoPanelView != null) {
					toggleTextSize();
				}				
			}
		});
		Button closeButton = (Button)infoPanelView.findViewById(R.id.btn_close_info);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(infoPanelView != null) {
					windowManager.removeViewImmediate(infoPanelView);
					infoPanelView = null;
				}				
			}
		});

        // This must run before the zoom button is used, because fillDeviceInfo sets the
        // baseTextSize that toggleTextSize compares against.
        refreshAllInfo();
	}

    /**
     * Each fill method writes into a TextView of infoPanelView, so the panel must exist when this
     * is called.
     */
    private void refreshAllInfo() {
		fillDeviceInfo();
		fillTransportInfo();
		fillSinkInfo();
		fillMediaInfo();
		fillNetworkInfo();
		fillMirroringInfo();
    }
	
	/**
	 * Adds the function menu as a separate window on the right edge and wires each of its buttons.
	 */
	private void showFuncMenu() {
		LayoutParams wl = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				DeviceUtil.getOverlayType(LayoutParams.TYPE_PHONE), LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		wl.gravity = Gravity.RIGHT;
		inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		funcView = inflater.inflate(R.layout.debug_func, null);

        // An open info panel is closed first, so only one of the two popups is shown at a time.
        if (infoPanelView != null && infoPanelView.getVisibility() == View.VISIBLE) {
            windowManager.removeViewImmediate(infoPanelView);
            infoPanelView = null;
        }

		windowManager.addView(funcView, wl);

		Button ExitButton = (Button)funcView.findViewById(R.id.exit);
		ExitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				windowManager.removeViewImmediate(funcView);
				funcView = null;
			}
		});

		Button endButton = (Button)funcView.findViewById(R.id.end_media_control);
		endButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stopSelf();
			}
		});
		
		Button hotSpotButton = (Button)funcView.findViewById(R.id.btn_hotspot);
		hotSpotButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggling is delegated to WifiUtil with the application context.
				WifiUtil.toggleWifiAp(getApplicationContext());
			}
		});

		Button appListButton = (Button)funcView.findViewById(R.id.btn_app_list);
		appListButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The null check stops a second list window; showAppList returns false when
				// DebugState has no app list.
				if(appListView == null) {
					if(!showAppList()) {
						Toast.makeText(DebugService.this, "can't find applist", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		Button symcButton = (Button)funcView.findViewById(R.id.symc_mode);
		symcButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				carlinkPreferences.setStartFullScreen(true);
			}
		});
		
		Button safeDrivingTestButton = (Button)funcView.findViewById(R.id.btn_safe_driving_test);
		safeDrivingTestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Broadcasts "safe_driving" locally with its extra set to true, then reveals the
				// drive switch on the bar so drive states can be sent by hand.
				Intent newIntent = new Intent("safe_driving");
				newIntent.putExtra("safe_driving", true);
				LocalBroadcastManager.getInstance(DebugService.this).sendBroadcast(newIntent);
				drivePanel.enableDriveSwitch();
			}
		});
			
		Button accessibilityTestButton = (Button)funcView.findViewById(R.id.btn_accessibility_test);
		accessibilityTestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent newIntent = new Intent("test_accessibility");
				LocalBroadcastManager.getInstance(DebugService.this).sendBroadcast(newIntent);
			}
		});

		Button batteryTestButton = (Button)funcView.findViewById(R.id.btn_battery_test);
		batteryTestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showBatteryPanel();
			}
		});

		// The checker is bound to views inside the bar, not the menu; a new checker is created,
		// and the same buttons are rebound, each time the menu is built.
		final EndCallChecker endCallChecker = new EndCallChecker(debugView);

		Button endCallTestButton = (Button)funcView.findViewById(R.id.btn_end_call_tester);
		endCallTestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				endCallChecker.setLayoutVisible(!endCallChecker.isLayoutVisible());
			}
		});

		Button langButton = (Button)funcView.findViewById(R.id.btn_lang_ko);
		langButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				carlinkPreferences.enableLangToKorForRecommend();

				CarlinkManager.getInstance().setHotkeyEnabled(true);
			}
		});

		// The playback-callback API this panel uses exists only from Android Q, so the button is
		// shown there alone.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			Button audioUsageTestButton = (Button)funcView.findViewById(R.id.btn_audio_usage_test);
			audioUsageTestButton.setVisibility(View.VISIBLE);

			// Created once and reused when the menu is rebuilt, because its callback is
			// unregistered only in onDestroy.
			if(audioPlaybackPanel == null) {
				audioPlaybackPanel = new AudioPlaybackPanel(debugView);
			}
			final AudioPlaybackPanel audioPanel = audioPlaybackPanel;
			audioUsageTestButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					audioPanel.setLayoutVisible(!audioPanel.isLayoutVisible());
				}
			});
		}
	}

    private void showAudioTest() {
        if(audioTestView != null) {
            return;
        }

        // The raw resource is looked up by name; 0 means no "bgm" resource, so the method returns
        // before any window or player is created.
        int resId = getResources().getIdentifier("bgm", "raw", getPackageName());
		if(resId == 0) {
			Toast.makeText(this, "can't find bgm.mp3 in resource", Toast.LENGTH_LONG).show();
			return;
		}
        
		audioTestView = inflater.inflate(R.layout.debug_mp3, null);

		LayoutParams wl = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				DeviceUtil.getOverlayType(LayoutParams.TYPE_PHONE), LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		wl.gravity = Gravity.CENTER;
		windowManager.addView(audioTestView, wl);

		// MediaPlayer.create returns a prepared player, so start can be called straight away.
		mediaPlayer = MediaPlayer.create(this, resId);
		mediaPlayer.setLooping(false);
        
        Button startButton = (Button)audioTestView.findViewById(R.id.btn_mp3_start);
        startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(mediaPlayer.isPlaying() == false) {
					mediaPlayer.start();
				}
			}
			});

        Button pauseButton = (Button)audioTestView.findViewById(R.id.btn_mp3_pause);
        pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(mediaPlayer != null) {
					if(mediaPlayer.isPlaying()) {
						// The position is saved before pausing so the restart button can resume
						// from it; it stays 0 until the first pause.
						playbackPosition = mediaPlayer.getCurrentPosition();
						mediaPlayer.pause();
					}
				}
			}
			});

        Button restartButton = (Button)audioTestView.findViewById(R.id.btn_mp3_restart);
        restartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if ((mediaPlayer != null) && (mediaPlayer.isPlaying() == false)) {
					mediaPlayer.seekTo(playbackPosition);
					mediaPlayer.start();
				}
			}
			});

        Button exitButton = (Button)audioTestView.findViewById(R.id.btn_mp3_exit);
        exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The player is stopped and released before its window is removed, and the field
				// is set to null so the pause, restart and loop guards skip it.
				if(mediaPlayer != null) {
					mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer = null;
				}
				windowManager.removeViewImmediate(audioTestView);
				audioTestView = null;
			}
			});

        Button loopButton = (Button)audioTestView.findViewById(R.id.btn_mp3_loop);
        loopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Flips looping and reports the new state in a toast.
				if((mediaPlayer != null) && (mediaPlayer.isLooping())) {
					mediaPlayer.setLooping(false);
					Toast.makeText(DebugService.this, "Looping off", Toast.LENGTH_SHORT).show();					
				} else if((mediaPlayer != null) && (!mediaPlayer.isLooping())) {
					mediaPlayer.setLooping(true);
					Toast.makeText(DebugService.this, "Looping on", Toast.LENGTH_SHORT).show();
				}
			}
			});
    }

    /**
     * Shows a slider for choosing a battery level and broadcasts the chosen level on submit.
     */
    private void showBatteryPanel() {
	    if(batteryPanelView != null) {
	        return;
        }
	    batteryPanelView = inflater.inflate(R.layout.debug_bettery, null);
	    LayoutParams wl = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                DeviceUtil.getOverlayType(LayoutParams.TYPE_PHONE), LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        wl.gravity = Gravity.CENTER;
        windowManager.addView(batteryPanelView, wl);

        SeekBar batterySb = (SeekBar)batteryPanelView.findViewById(R.id.sb_battery);
	    // The slider starts at the level PowerMonitor reports, and the same value seeds
	    // batteryLevel so an unmoved slider submits the current level.
	    batterySb.setProgress(PowerMonitor.getBatteryLevel(DebugService.this));
        batteryLevel = PowerMonitor.getBatteryLevel(DebugService.this);

        TextView levelTv = (TextView)batteryPanelView.findViewById(R.id.tv_battery_level);
        levelTv.setText("battery level : " + batteryLevel);

        batterySb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                TextView levelTv = (TextView)batteryPanelView.findViewById(R.id.tv_battery_level);
                levelTv.setText("battery level : " + progress);
                batteryLevel = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        Button levelSubmitButton = (Button)batteryPanelView.findViewById(R.id.btn_battery_submit);
        levelSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
	            // The intent comes from UVSEngineBR.createBatteryLevelIntent with false as its
	            // second argument and is sent only as a local broadcast.
	            Intent i = UVSEngineBR.createBatteryLevelIntent(batteryLevel, false);
	            LocalBroadcastManager.getInstance(DebugService.this)
						    .sendBroadcast(i);
                Toast.makeText(DebugService.this,"battery level : " + batteryLevel, Toast.LENGTH_SHORT).show();
                windowManager.removeViewImmediate(batteryPanelView);
                batteryPanelView = null;
            }
        });

        Button levelCancelButton = (Button)batteryPanelView.findViewById(R.id.btn_battery_cancel);
        levelCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                batteryLevel = 0;
                windowManager.removeViewImmediate(batteryPanelView);
                batteryPanelView = null;
            }
        });
    }

	/**
	 * Shows a radio group for the DebugState retry value and writes the chosen value back on
	 * submit.
	 */
	private void showHidSelector() {
		if(hidView != null) {
			return;
		}
		hidView = inflater.inflate(R.layout.debug_hid, null);
		LayoutParams wl = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				DeviceUtil.getOverlayType(LayoutParams.TYPE_PHONE), LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		wl.gravity = Gravity.CENTER;
		windowManager.addView(hidView, wl);

        final RadioGroup hidGroup = (RadioGroup)hidView.findViewById(R.id.hid_group);
        int retry = DebugState.getInstance().getRetry();
		// getRetry values -1, 0 and 1 preselect items 1, 2 and 3; any other value leaves no item
		// checked.
		switch(retry) {
			case -1:
				hidGroup.check(R.id.rb_hid_item1);
				break;
			case 0:
				hidGroup.check(R.id.rb_hid_item2);
				break;
			case 1:
				hidGroup.check(R.id.rb_hid_item3);
				break;
			default:
				break;
		}
		
		Button hidSubmitButton = (Button)hidView.findViewById(R.id.btn_hid_submit);
		hidSubmitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                try {
                    // With nothing checked the id is -1, findViewById returns null and getText
                    // throws; the catch below then closes the window without changing the stored
                    // value.
                    int selectId = hidGroup.getCheckedRadioButtonId();
                    RadioButton radioButton = (RadioButton)hidView.findViewById(selectId);
                    Toast.makeText(DebugService.this, radioButton.getText() + " selected",
                            Toast.LENGTH_SHORT).show();

                    // Reverses the preselection mapping: item1 → -1, item2 → 0, item3 → 1.
                    switch(selectId) {
                        case R.id.rb_hid_item1:
                            DebugState.getInstance().setRetry(-1);
                            break;
                        case R.id.rb_hid_item2:
                            DebugState.getInstance().setRetry(0);
                            break;
                        case R.id.rb_hid_item3:
                            DebugState.getInstance().setRetry(1);
                            break;
                    }
					windowManager.removeViewImmediate(hidView);
					hidView = null;
                } catch (NullPointerException e) {
                    windowManager.removeViewImmediate(hidView);
                    hidView = null;
                }
            }
		});

		Button hidCancelButton = (Button)hidView.findViewById(R.id.btn_hid_cancel);
		hidCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				windowManager.removeViewImmediate(hidView);
				hidView = null;
			}
		});
	}
	
	/**
	 * Returns false without creating a window when DebugState has no app list; otherwise it shows
	 * the names, one per line, in a centred window.
	 */
	private boolean showAppList() {
		if(DebugState.getInstance().getAppList() == null) {
			return false;
		}
		
		ArrayList<String> installedList = DebugState.getInstance().getAppList().getAppNames();
		inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		appListView = inflater.inflate(R.layout.debug_applist, null);

		popupLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				DeviceUtil.getOverlayType(LayoutParams.TYPE_PHONE), LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		popupLayoutParams.gravity = Gravity.CENTER;

		// The bar's summary text is hidden while the list is open, and the close button shows it
		// again.
		if(infoTextView.getVisibility() == View.VISIBLE) {
		    infoTextView.setVisibility(View.INVISIBLE);
		}

		windowManager.addView(appListView, popupLayoutParams);

		Button closeAppList = (Button)appListView.findViewById(R.id.btn_close_applist);
		closeAppList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(appListView != null) {
					windowManager.removeViewImmediate(appListView);
					appListView = null;
	                if(infoTextView.getVisibility() == View.INVISIBLE) {
	                    infoTextView.setVisibility(View.VISIBLE);
	                }
				}
			}
		});
		
		StringBuffer tmp = new StringBuffer();
		for(String str : installedList) {
			tmp.append(str + "\n");
		}
		TextView appListInfo = (TextView)appListView.findViewById(R.id.tv_app_list);
		appListInfo.setText(tmp);
		
		return true;
	}

	/**
	 * Joins selected Build fields with " / " into the device section of the info panel.
	 */
	private void fillDeviceInfo() {
		StringBuffer tmp = new StringBuffer();
		tmp.append("[Source Info]\n");
		tmp.append("MODEL = " + Build.MODEL + " / ");
		tmp.append("MANUFACTURER = " + Build.MANUFACTURER + " / ");
		tmp.append("BOARD = " + Build.BOARD + " / ");
		tmp.append("BRAND = " + Build.BRAND + " / ");
		tmp.append("CPU_ABI = " + Build.CPU_ABI + " / ");
		tmp.append("DEVICE = " + Build.DEVICE + " / ");
		tmp.append("DISPLAY = " + Build.DISPLAY + " / ");
		tmp.append("FINGERPRINT = " + Build.FINGERPRINT + " / ");
		tmp.append("HOST = " + Build.HOST + " / ");
	    tmp.append("ID = " + Build.ID + " / ");
		tmp.append("PRODUCT = " + Build.PRODUCT + " / ");
		tmp.append("TAGS = " + Build.TAGS + " / ");
		tmp.append("TYPE = " + Build.TYPE + " / ");
		tmp.append("USER = " + Build.USER + " / ");
		tmp.append("VERSION.RELEASE = " + Build.VERSION.RELEASE + " / ");

		TextView ver = (TextView)infoPanelView.findViewById(R.id.tv_device_info);
		ver.setText(tmp);
		// Captured only on the first fill, so an enlarged size from an earlier zoom never becomes
		// the base.
		if (baseTextSize == 0) {
            baseTextSize = ver.getTextSize();
		}
	}

	/**
	 * Used only by the test panel; the kernel version comes from the "os.version" system property
	 * and the Bluetooth MAC from the preferences.
	 */
	private String buildPhoneInfo() {
		StringBuffer tmp = new StringBuffer();
		tmp.append("[Phone Info]\n");
		tmp.append("MODEL = " + Build.MODEL + " / ");
		tmp.append("MANUFACTURER = " + Build.MANUFACTURER + " / ");
		tmp.append("BRAND = " + Build.BRAND + " / ");
		tmp.append("Android version = " + Build.VERSION.RELEASE + " / ");
		tmp.append("Kernel version = " + System.getProperty("os.version"));
		tmp.append(" bt mac=" + carlinkPreferences.getBtMac());

		return tmp.toString();
	}

	private void fillTransportInfo() {
		TextView ver = (TextView)infoPanelView.findViewById(R.id.tv_transport_info);
		// Shown as "Reconnect : N", where N is DebugState's getCount.
		int count = DebugState.getInstance().getCount();
		String retryMessage = "Reconnect : " + count;
		ver.setText(retryMessage);
	}

	/**
	 * Example: with a base of 30px a press sets the five sections to 35px, and the next press
	 * finds 35 ≠ 30 and sets them back to 30px.
	 */
	private void toggleTextSize() {
		TextView deviceInfo = (TextView)infoPanelView.findViewById(R.id.tv_device_info);
		TextView transportInfo = (TextView)infoPanelView.findViewById(R.id.tv_transport_info);
		TextView sinkInfo = (TextView)infoPanelView.findViewById(R.id.tv_sink_info);
        TextView networkInfo = (TextView)infoPanelView.findViewById(R.id.tv_network_info);
		TextView mirroringShotInfo = (TextView)infoPanelView.findViewById(R.id.tv_mirroringShot_info);
		
		if(deviceInfo.getTextSize() == baseTextSize) {
			deviceInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, deviceInfo.getTextSize() + 5);
			transportInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, transportInfo.getTextSize() + 5);
			sinkInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, sinkInfo.getTextSize() + 5);
			networkInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, networkInfo.getTextSize() + 5);
			mirroringShotInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mirroringShotInfo.getTextSize() + 5);
		} else {
			deviceInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, deviceInfo.getTextSize() - 5);
			transportInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, transportInfo.getTextSize() - 5);
			sinkInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, sinkInfo.getTextSize() - 5);
			networkInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, networkInfo.getTextSize() - 5);
			mirroringShotInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mirroringShotInfo.getTextSize() - 5);
		}
		
	}
	
	private void fillSinkInfo() {		
		// With no client the section reads "not connected"; otherwise it shows the sink's
		// toString.
		SinkInfo sink = DebugState.getInstance().getClient();
		StringBuffer tmp = new StringBuffer();
		tmp.append("[sink info]\n");
		if(sink == null) {
			tmp.append("not connected");
		} else {
			tmp.append(sink.toString());
		}
		
		TextView sinkInfo = (TextView)infoPanelView.findViewById(R.id.tv_sink_info);
		sinkInfo.setText(tmp);
	}
	
	private void fillMediaInfo() {		
		MediaShareInfo media = DebugState.getInstance().getMedia();	

        StringBuffer tmp = new StringBuffer();
		tmp.append("[MediaShareInfo]\n");
		if(media == null) {
			tmp.append("no mediaShareInfo");
		} else {
			// The "audio block" label shows isConnected and the "video block" label shows isReady.
			tmp.append("audio block : " + DebugState.getInstance().isConnected() + "\n");
			tmp.append("video block : " + DebugState.getInstance().isReady() + "\n");
			tmp.append(media.toString());
		}

		TextView mediaInfo = (TextView)infoPanelView.findViewById(R.id.tv_ms_info);
		mediaInfo.setText(tmp);
	}

	private void fillNetworkInfo() {
		// Missing hotspot or Bluetooth info is written as a placeholder line instead of being left
		// out.
		HotspotInfo hotspot = DebugState.getInstance().getWifi();
        BluetoothInfo bleInfo = DebugState.getInstance().getBluetoothInfo();

        StringBuffer tmp = new StringBuffer();
        tmp.append("[NetworkInfo]\n");
		if(hotspot == null) {
			tmp.append("no hotspot info\n");
		} else {
            tmp.append(hotspot.toString() + "\n");
		}

		if(bleInfo == null) {
			tmp.append("no bluetooth info\n");
		} else {
			tmp.append(bleInfo.toString() + "\n");
		}

		// The refresh runs before the MAC address is read from NetworkUtils.
		NetworkUtils.refresh();

        tmp.append("wifi MAC address : " + NetworkUtils.getWifiMacAddress() + "\n");
		tmp.append("wifi address : " + WifiUtil.getIpAddress2(getApplicationContext()));

		TextView networkInfo = (TextView)infoPanelView.findViewById(R.id.tv_network_info);
		networkInfo.setText(tmp);
	}	

	private void fillMirroringInfo() {
		MirroringInfo player = DebugState.getInstance().getMirroringInfo();

		StringBuffer tmp = new StringBuffer();
		tmp.append("[MirroringShotInfo]\n");
		if(player == null) {
			tmp.append("not connected");
		} else {
			tmp.append(player.toString());
		}
		
		TextView mirroringShotInfoInfo = (TextView)infoPanelView.findViewById(R.id.tv_mirroringShot_info);
		mirroringShotInfoInfo.setText(tmp);
	}
	
	/**
	 * Removes the leading dot-separated segments that getKey shares with getName. Example: name
	 * "a.b.c" and key "a.b.d.e" match two segments, giving ".d.e"; with no match the full key is
	 * returned, and a key equal to the name gives ".".
	 */
	private String buildRelativePackageName() {
		String oncar = DebugState.getInstance().getName();
		String bridge = DebugState.getInstance().getKey();
		int	same = 0;
		String[] oncarArr = oncar.split("\\.");
		String[] bridgeArr = bridge.split("\\.");
		
		for(int i = 0, j = 0; j < bridgeArr.length; j++) {
			if(bridgeArr[j].equals(oncarArr[i])) {
				same++;
				i++;
				// Stopping when every name segment has matched keeps oncarArr[i] within bounds.
				if(i == oncarArr.length) {
					break;
				}
			} else {
				break;
			}
		}
		
		StringBuffer relative = new StringBuffer();
		if(same != 0) {
			relative.append(".");
		}
		for(int i = same; i < bridgeArr.length; i++) {
			relative.append(bridgeArr[i]);
			if(i != bridgeArr.length -1) {
				relative.append(".");
			}
		}
		
		return relative.toString();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        
		if(debugView != null) {
			windowManager.removeView(debugView);
			debugView = null;
		}
		
		if(infoPanelView != null) {
			windowManager.removeViewImmediate(infoPanelView);
			infoPanelView = null;
		}	
		
		if(infoTextView != null) {
			infoTextView = null;
		}

		if(funcView != null) {
			windowManager.removeViewImmediate(funcView);
			funcView = null;
		}
		
		if(appListView != null) {
			windowManager.removeViewImmediate(appListView);
			appListView = null;
		}			

		if(hidView != null) {
			windowManager.removeViewImmediate(hidView);
			hidView = null;
		}

        if(batteryPanelView != null) {
            windowManager.removeViewImmediate(batteryPanelView);
            batteryPanelView = null;
        }

		// The player belongs to the audio test window, so it is stopped and released only when
		// that window is still open.
		if(audioTestView != null) {
			if(mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			windowManager.removeViewImmediate(audioTestView);
			audioTestView = null;
		}

		if(extraView != null) {
			windowManager.removeViewImmediate(extraView);
			extraView = null;
		}

		if(debugReceiver != null) {
			LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(debugReceiver);
			unregisterReceiver(debugReceiver);
		}

		if(audioPlaybackPanel != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			audioPlaybackPanel.release();
			audioPlaybackPanel = null;
		}

		keyInjector = null;
		carlinkPreferences = null;
		
		stopSelf();		
	}


	/**
	 * Runs end-call tests from a panel inside the bar, adding one result line per press above the
	 * earlier ones.
	 */
	class EndCallChecker {

		private TelecomManager	telecomManager;
		private	Button	appliedButton;
		private	Button	endCall1Button;
		private	Button	endCall2Button;
		private	Button	endCall3Button;
		private	TextView	resultText;
		private	View layout;

		private View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StringBuilder stringBuilder = new StringBuilder();
				// Without a connected client no method is tried and only "Disconnected oncar." is
				// added.
				if(DebugState.getInstance().getClient() == null) {
					stringBuilder.append("Disconnected oncar.");
				} else {
					switch(v.getId()) {
						// The applied path counts as success at once when SystemControl reports
						// telephony ready; otherwise it uses TelecomManager.endCall on P and
						// later, and an injected key press on older versions.
						case R.id.btn_end_call_apply:
							boolean result = false;
							stringBuilder.append("[APPLIED] ");
							stringBuilder.append("ITEL: ");
							if(!SystemControl.getInstance().isTelephonyReady()) {
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
									stringBuilder.append("FAILED, ");
									stringBuilder.append("TEL_PIE: ");
									result = telecomManager.endCall();
								} else {
									stringBuilder.append(", ");
									stringBuilder.append("KEY_EVENT: ");
									if (keyInjector != null) {
										// A down report followed by an up report makes one
										// complete end-call key press.
										keyInjector.onReport((short) KeyEvent.KEYCODE_ENDCALL, true, 0, 0, 0, true);
										keyInjector.onReport((short) KeyEvent.KEYCODE_ENDCALL, false, 0, 0, 0, true);
										result = true;
									}
								}
							}
							else {
								result = true;
							}
							stringBuilder.append(result ? "SUCCESS !" : "FAILED !");
							break;

						case R.id.btn_end_call1:
							stringBuilder.append("[KEY_EVENT] ");
							if (keyInjector != null) {
								keyInjector.onReport((short) KeyEvent.KEYCODE_ENDCALL, true, 0, 0, 0, true);
								keyInjector.onReport((short) KeyEvent.KEYCODE_ENDCALL, false, 0, 0, 0, true);
								stringBuilder.append("SUCCESS !");
							}
							else {
								stringBuilder.append("FAILED !");
							}
							break;
						case R.id.btn_end_call2:
							stringBuilder.append("[ITEL] ");
							if (SystemControl.getInstance().isTelephonyReady()) {
								stringBuilder.append("SUCCESS !");
							}
							else {
								stringBuilder.append("FAILED !");
							}
							break;
						case R.id.btn_end_call3:
							stringBuilder.append("[TEL_PIE] ");
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
								if(telecomManager.endCall()) {
									stringBuilder.append("SUCCESS !");
								} else {
									stringBuilder.append("FAILED !");
								}
							} else {
								stringBuilder.append("FAILED ! -> REASON : VERSION IS LOW");										
							}
							break;
					}					
				}

				// Adds the new line in front of the old text, so the newest result is shown first.
				stringBuilder.append("\n").append(resultText.getText());
				resultText.setText(stringBuilder.toString());
			}
		};

		EndCallChecker(View parentView) {
			layout = parentView.findViewById(R.id.layout_endcall_checker);
			appliedButton = (Button)parentView.findViewById(R.id.btn_end_call_apply);
			appliedButton.setOnClickListener(clickListener);
			endCall1Button = (Button)parentView.findViewById(R.id.btn_end_call1);
			endCall1Button.setOnClickListener(clickListener);
			endCall2Button = (Button)parentView.findViewById(R.id.btn_end_call2);
			endCall2Button.setOnClickListener(clickListener);
			endCall3Button = (Button)parentView.findViewById(R.id.btn_end_call3);
			endCall3Button.setOnClickListener(clickListener);
			resultText = (TextView)parentView.findViewById(R.id.tv_end_call_result);

			// TelecomManager is looked up once here and used by both the applied path and the
			// third test button.
			telecomManager = (TelecomManager)getSystemService(Service.TELECOM_SERVICE);
		}

		/**
		 * Hidden uses GONE, so the panel takes no space in the bar layout.
		 */
		public void setLayoutVisible(boolean visible) {
			if(visible) {
				layout.setVisibility(View.VISIBLE);
			} else {
				layout.setVisibility(View.GONE);
			}
		}

		public boolean isLayoutVisible() {
			if(layout.getVisibility() == View.VISIBLE) {
				return true;
			}

			return false;
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.Q)
	class AudioPlaybackPanel {
        private AudioManager audioManager;
		private	TextView resultText;
		private	View layout;

		private AudioManager.AudioPlaybackCallback playbackCallback = new AudioManager.AudioPlaybackCallback() {
			@Override
			public void onPlaybackConfigChanged(List<AudioPlaybackConfiguration> configs) {
				super.onPlaybackConfigChanged(configs);

				// The callback keeps firing while the panel is hidden, but it returns early, so no
				// text is built then.
				if(layout.getVisibility() != View.VISIBLE) {
					return;
				}

				// Example: one media stream shows "> USAGE : MEDIA" and "> TYPE : MUSIC"; an empty
				// list shows "PAUSED".
				if(configs.size() > 0) {
					StringBuilder stringBuilder = new StringBuilder();
					int index = 0;
					for(AudioPlaybackConfiguration config : configs) {
						AudioAttributes attributes = config.getAudioAttributes();
						if(index > 0) {
							stringBuilder.append("\n");
						}
						stringBuilder.append("> USAGE : " + usageName(attributes.getUsage()));
						stringBuilder.append("\n> TYPE : " + contentTypeName(attributes.getContentType()));
						index += 1;
					}
					resultText.setText(stringBuilder.toString());
				} else {
					resultText.setText("PAUSED");
				}
			}
		};

		AudioPlaybackPanel(View parentView) {
			layout = parentView.findViewById(R.id.layout_audio_usage_checker);
			resultText = (TextView)parentView.findViewById(R.id.tv_audio_config_info);

			audioManager = (AudioManager)getSystemService(Service.AUDIO_SERVICE);
            // new Handler() binds to the looper of the constructing thread, which is the main
            // thread when this is built from a click handler, so the callback may touch views.
            audioManager.registerAudioPlaybackCallback(playbackCallback, new Handler());
		}

		/**
		 * Must be called to remove the callback, since it stays registered for as long as the
		 * AudioManager holds it.
		 */
		void release() {
			audioManager.unregisterAudioPlaybackCallback(playbackCallback);
		}

		public void setLayoutVisible(boolean visible) {
			if(visible) {
				layout.setVisibility(View.VISIBLE);
			} else {
				layout.setVisibility(View.GONE);
			}
		}

		public boolean isLayoutVisible() {
			if(layout.getVisibility() == View.VISIBLE) {
				return true;
			}

			return false;
		}

		/**
		 * Maps AudioAttributes usage constants to their names, and unlisted ids to "unknown usage
		 * " plus the number.
		 */
		public String usageName(int id) {
			switch(id) {
				case AudioAttributes.USAGE_UNKNOWN:
					return new String("UNKNOWN");
				case AudioAttributes.USAGE_MEDIA:
					return new String("MEDIA");
				case AudioAttributes.USAGE_VOICE_COMMUNICATION:
					return new String("VOICE_COMMUNICATION");
				case AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING:
					return new String("VOICE_COMMUNICATION_SIGNALLING");
				case AudioAttributes.USAGE_ALARM:
					return new String("ALARM");
				case AudioAttributes.USAGE_NOTIFICATION:
					return new String("NOTIFICATION");
				case AudioAttributes.USAGE_NOTIFICATION_RINGTONE:
					return new String("NOTIFICATION_RINGTONE");
				case AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST:
					return new String("NOTIFICATION_COMMUNICATION_REQUEST");
				case AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT:
					return new String("NOTIFICATION_COMMUNICATION_INSTANT");
				case AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_DELAYED:
					return new String("NOTIFICATION_COMMUNICATION_DELAYED");
				case AudioAttributes.USAGE_NOTIFICATION_EVENT:
					return new String("NOTIFICATION_EVENT");
				case AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY:
					return new String("ASSISTANCE_ACCESSIBILITY");
				case AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE:
					return new String("ASSISTANCE_NAVIGATION_GUIDANCE");
				case AudioAttributes.USAGE_ASSISTANCE_SONIFICATION:
					return new String("ASSISTANCE_SONIFICATION");
				case AudioAttributes.USAGE_GAME:
					return new String("GAME");
				case AudioAttributes.USAGE_ASSISTANT:
					return new String("ASSISTANT");
				default:
					return new String("unknown usage " + id);
			}
		}

		/**
		 * Same pattern for content types: unlisted ids become "unknown content type " plus the
		 * number.
		 */
		public String contentTypeName(int id) {
			switch(id) {
				case AudioAttributes.CONTENT_TYPE_UNKNOWN:
					return new String("UNKNOWN");
				case AudioAttributes.CONTENT_TYPE_MUSIC:
					return new String("MUSIC");
				case AudioAttributes.CONTENT_TYPE_MOVIE:
					return new String("MOVIE");
				case AudioAttributes.CONTENT_TYPE_SONIFICATION:
					return new String("SONIFICATION");
				case AudioAttributes.CONTENT_TYPE_SPEECH:
					return new String("SPEECH");
				default :
					return new String("unknown content type " + id);
			}
		}
    }

	/**
	 * Owns the drive switch and block-state image in the bar; they do nothing until
	 * enableDriveSwitch shows them and attaches the listener.
	 */
	class DriveStateController {
		public Switch driveSwitch;
		public ImageView blockStateView;
		private Intent driveIntent;

		private CompoundButton.OnCheckedChangeListener checkedListener =
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
						// One Intent is reused, so each toggle overwrites the boolean extra before
						// the local broadcast is sent.
						driveIntent.putExtra("test_drive_status", isChecked);
						LocalBroadcastManager.getInstance(DebugService.this).sendBroadcast(driveIntent);
					}
				};

		public DriveStateController(View parentView) {
			this.driveIntent = new Intent("test_drive_status");
			this.blockStateView = (ImageView)parentView.findViewById(R.id.blockStateTv);
			this.driveSwitch = (Switch)parentView.findViewById(R.id.driveStateSwitch);
		}

		public void enableDriveSwitch() {
			blockStateView.setVisibility(View.VISIBLE);
			driveSwitch.setVisibility(View.VISIBLE);
			driveSwitch.setOnCheckedChangeListener(checkedListener);
		}

		/**
		 * States 0 to 3 each set a different background colour resource; any other value keeps the
		 * current colour.
		 */
		public void setBlockState(int blockState) {
			int stateColor;
			switch (blockState) {
				case 0:
					stateColor = getResources().getColor(R.color.transparent);
					blockStateView.setBackgroundColor(stateColor);
					break;
				case 1:
					stateColor = getResources().getColor(R.color.colorPrimary);
					blockStateView.setBackgroundColor(stateColor);
					break;
				case 2:
					stateColor = getResources().getColor(R.color.colorAccent);
					blockStateView.setBackgroundColor(stateColor);
					break;
				case 3:
					stateColor = getResources().getColor(R.color.dialog_popup_button_focus_color);
					blockStateView.setBackgroundColor(stateColor);
					break;
				default:
					break;
			}
		}
	}

}
