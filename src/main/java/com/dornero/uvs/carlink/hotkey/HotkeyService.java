/*
 * Shows a floating overlay with four hotkey buttons and launches the app for the pressed category,
 * then tears itself down. onCreate builds the window parameters and calls updateView, which
 * inflates the popup, wires clicks and touches back to this service, picks icons through
 * updateIcons and attaches the view. A click goes through clickHotkey and startPackage, which use
 * the index that updateIcons stored in latestIndices, so a button launches the app its icon shows.
 * A delayed MSG_DESTROY hides everything after five seconds unless a start command or touch-down
 * pushes it back; an outside touch or a launch ends the service at once.
 */
package com.dornero.uvs.carlink.hotkey;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dornero.uvs.carlink.CarlinkManager;
import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.model.AppCategory;
import com.dornero.uvs.carlink.launcher.AppInfo;
import com.dornero.uvs.carlink.util.PressedTintDrawable;
import com.dornero.uvs.core.utils.DeviceUtil;

import java.util.List;

@SuppressWarnings("deprecation")
public class HotkeyService extends Service implements View.OnClickListener, View.OnTouchListener {
    private static final String TAG = HotkeyService.class.getSimpleName();
    /**
     * Category list fetched in onCreate and indexed by the category constants 0 to 3, so it must
     * hold at least four entries for updateIcons and clickHotkey.
     */
    List<AppCategory> hotkeyItems;

    private WindowManager windowManager = null;
    private WindowManager.LayoutParams layoutParams = null;
    /**
     * Indices shared by hotkeyItems, iconViews and latestIndices; categoryCount sizes both arrays
     * and bounds the icon loop.
     */
    private final int categoryMap = 0;
    private final int categoryMusic = 1;
    private final int categoryRadio = 2;
    private final int categoryVideo = 3;
    private final int categoryCount = 4;
    /**
     * Message codes handled by handler: MSG_DESTROY ends the service, MSG_INVALIDATE redraws the
     * popup.
     */
    private final int MSG_DESTROY = 0;
    private final int MSG_INVALIDATE = 1;
    private final int HIDE_DELAY_MS = 5000;        // 자동 숨김 타이머 시간(5초)
    private final int REDRAW_DELAY_MS = 100;

    /**
     * Tint applied to icons while pressed; onCreate replaces it with the value from resources.
     */
    private int pressedColor = 0x99000000;
    private View popupView = null;
    private ImageView[] iconViews = new ImageView[categoryCount];
    /**
     * For each category, the app index whose icon is currently shown; clickHotkey launches this
     * index when a category has two or more apps.
     */
    private int[] latestIndices = new int[categoryCount];
    LayoutInflater inflater = null;
    boolean active = true;

    /**
     * Built when the service object is created, so it uses that thread's looper and its messages
     * run on the same thread that owns the popup view.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_DESTROY) {
                destroyHotkeyService();
            } else if (msg.what == MSG_INVALIDATE) {
                if (popupView != null) {
                    popupView.invalidate();     // 뷰 다시 그리기...
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        hotkeyItems = CarlinkManager.getInstance().getAppCategories();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // A WRAP_CONTENT overlay that is not focusable, so key input stays with the app
        // underneath, and that watches outside touches so onTouch receives ACTION_OUTSIDE.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                DeviceUtil.getOverlayType(WindowManager.LayoutParams.TYPE_PHONE),
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        pressedColor = getApplication().getResources().getInteger(R.integer.colorfilter_pressed_effect);
        // The popup appears immediately, but the hide timer is armed only by onStartCommand or a
        // touch-down.
        updateView();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand intent = " + intent);
        // A null intent leaves the hide timer unarmed.
        if (intent == null) {
            Log.i(TAG, "onStartCommand intent null");
            return START_NOT_STICKY;
        }

        // Each start request restarts the five-second countdown, so repeated requests keep the
        // popup up.
        resetHideTimer();
        return START_NOT_STICKY;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Attached to the popup root and to every icon; returning false lets the view go on to
        // produce its click.
        switch (event.getAction()) {
            // Only a touch-down extends the hide timer; moves and releases do not.
            case MotionEvent.ACTION_DOWN:
                resetHideTimer();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_CANCEL:
                break;
            // Sent because of FLAG_WATCH_OUTSIDE_TOUCH when the user touches elsewhere on screen;
            // the popup closes immediately.
            case MotionEvent.ACTION_OUTSIDE:
                Log.i(TAG, "ACTION_OUTSIDE");
                destroyHotkeyService();
                break;
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        // Maps each button id to its category index; other ids do nothing.
        switch (v.getId()) {
            case R.id.hotkey_map: {
                clickHotkey(categoryMap);
                break;
            }
            case R.id.hotkey_music: {
                clickHotkey(categoryMusic);
                break;
            }
            case R.id.hotkey_radio: {
                clickHotkey(categoryRadio);
                break;
            }
            case R.id.hotkey_video: {
                clickHotkey(categoryVideo);
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(TAG, "onConfigurationChanged newConfig = " + newConfig);
        // Rebuilds the popup so the layout is inflated for the new configuration and the icons are
        // reloaded.
        updateView();
    }

    /**
     * Removing before posting keeps at most one destroy pending, so the deadline is always five
     * seconds after the latest call.
     */
    private void resetHideTimer() {
        handler.removeMessages(MSG_DESTROY);
        handler.sendEmptyMessageDelayed(MSG_DESTROY, HIDE_DELAY_MS);
    }

    private void clickHotkey(int category) {
        // Zero apps launches nothing and leaves the popup open; one app uses index 0; more use the
        // index updateIcons chose, e.g. if the saved package matched app 2, latestIndices holds 2
        // and app 2 starts.
        int totalCount = hotkeyItems.get(category).getAppCount();
        if (totalCount == 0) {
            Log.i(TAG, "clickHotkey non Icon");
        } else if (totalCount == 1) {
            startPackage(category, 0);
        } else {
            startPackage(category, latestIndices[category]);
        }
    }

    public void startPackage(int category, int appIndex) {
        // The app is saved as the category's hotkey choice before it launches; a null app skips
        // both, but the popup still closes.
        AppInfo appInfo = hotkeyItems.get(category).getApp(appIndex);
        Log.w("Hotkey", String.format("onStartPackage set latest app in hotkeyservice: category:%d, appInfo:%s", category, appInfo));
        if (appInfo != null) {
            CarlinkManager.getInstance().saveHotkeyApp(appInfo, category);
            CarlinkManager.getInstance().launchApp(appInfo, category);
        }

        // 핫키 서비스 종료..
        destroyHotkeyService();
    }

    private void updateView() {
        // removeView clears windowManager and layoutParams, so after teardown a configuration
        // change only logs an error.
        if (windowManager != null && layoutParams != null) {
            // Detaches the old popup before inflating a new one, so only one overlay is attached
            // at a time.
            if (popupView != null) {
                windowManager.removeView(popupView);
                popupView = null;
            }

            popupView = inflater.inflate(R.layout.popup_hotkey, null);
            popupView.setOnTouchListener(this);

            iconViews[categoryMap] = popupView.findViewById(R.id.hotkey_map);
            iconViews[categoryMap].setOnClickListener(this);
            iconViews[categoryMap].setOnTouchListener(this);

            iconViews[categoryMusic] = popupView.findViewById(R.id.hotkey_music);
            iconViews[categoryMusic].setOnClickListener(this);
            iconViews[categoryMusic].setOnTouchListener(this);

            iconViews[categoryRadio] = popupView.findViewById(R.id.hotkey_radio);
            iconViews[categoryRadio].setOnClickListener(this);
            iconViews[categoryRadio].setOnTouchListener(this);

            iconViews[categoryVideo] = popupView.findViewById(R.id.hotkey_video);
            iconViews[categoryVideo].setOnClickListener(this);
            iconViews[categoryVideo].setOnTouchListener(this);

            // Must run after iconViews is filled and before addView, so the first frame shows the
            // chosen icons.
            updateIcons();      // 핫키 버튼에 아이콘 할당

            windowManager.addView(popupView, layoutParams);
            // One redraw shortly after attaching, handled by the MSG_INVALIDATE branch.
            handler.sendEmptyMessageDelayed(MSG_INVALIDATE, REDRAW_DELAY_MS);      // 100msec 후에 갱신...
        } else {
            Log.e(TAG, "updateView is null!!");
        }
    }

    private void removeView() {
        Log.i(TAG, "removeView!!");
        if (popupView != null && windowManager != null) {
            windowManager.removeView(popupView);
            windowManager = null;
            layoutParams = null;
            popupView = null;
        }
    }

    private void updateIcons() {
        // With no apps, the default icon is shown. With one app, app 0 is shown. With several, the
        // app from findLatestIndex is shown. If the chosen app's launch intent resolves to no
        // activity, the default icon is shown and index 0 is stored.
        for (int i = 0; i < categoryCount; i++) {
            AppCategory holder = hotkeyItems.get(i);

            if (holder.getAppCount() == 0) {
                setDefaultIcon(holder, i);
            } else if (holder.getAppCount() == 1) {
                final ActivityInfo activityInfo = getActivityInfo(holder, 0);
                if (activityInfo != null) {
                    iconViews[i].setImageDrawable(new PressedTintDrawable(activityInfo.loadIcon(getPackageManager()), pressedColor));
                } else {
                    setDefaultIcon(holder, i);
                }
                latestIndices[i] = 0;
            } else {
                int latest = findLatestIndex(holder);
                final ActivityInfo activityInfo = getActivityInfo(holder, latest);
                if (activityInfo != null) {
                    iconViews[i].setImageDrawable(new PressedTintDrawable(activityInfo.loadIcon(getPackageManager()), pressedColor));
                } else {
                    setDefaultIcon(holder, i);
                }

                latestIndices[i] = activityInfo != null ? latest : 0;
            }
        }
    }

    /**
     * Uses the category's first icon resource and resets the launch index to 0.
     */
    public void setDefaultIcon(AppCategory item, int index) {
        iconViews[index].setImageResource(item.getIconResId(0));
        latestIndices[index] = 0;
    }

    /**
     * The saved hotkey target is used first, then the hotkey name. An empty name picks the last
     * app, e.g. index 2 of 3 apps. Otherwise the first app whose launch activity's package equals
     * the name wins, and 0 if none matches.
     */
    private int findLatestIndex(AppCategory item) {
        int latestIdx = 0;
        int category = item.getCategory();
        String latestPkg = CarlinkManager.getInstance().getHotkeyTarget(category);
        if (latestPkg == null) {
            Log.e("Hotkey", "no latest app for category:" + category);
            latestPkg = CarlinkManager.getInstance().getHotkeyName(category);
            if (latestPkg.compareTo("") == 0) {
                latestIdx = item.getAppCount() - 1;
                if (latestIdx < 0) {
                    latestIdx = 0;
                }
                return latestIdx;
            }
        }

        int totalCount = item.getAppCount();

        for (int i = 0; i < totalCount; i++) {
            ActivityInfo activityInfo = item.getApp(i).getLaunchIntent().resolveActivityInfo(getPackageManager(), 0);
            if (activityInfo != null && latestPkg.equals(activityInfo.packageName)) {
                return i;
            }
        }

        return latestIdx;
    }

    /**
     * Resolves the app's launch intent to its activity; the result is null when nothing on the
     * device handles it, and callers then fall back to the default icon.
     */
    public ActivityInfo getActivityInfo(AppCategory item, int appIndex) {
        return item.getApp(appIndex).getLaunchIntent().resolveActivityInfo(getPackageManager(), 0);
    }

    /**
     * Clears every pending message, including the hide timer and the redraw, so neither runs after
     * the view is gone, then detaches the popup and stops.
     */
    private void destroyHotkeyService() {
        Log.i(TAG, "destroyHotkeyService!!");
        handler.removeMessages(MSG_DESTROY);
        handler.removeCallbacksAndMessages(null);
        removeView();

        stopSelf();
    }
}
