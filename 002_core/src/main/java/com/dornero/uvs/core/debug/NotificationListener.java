/*
 * Runs as a notification listener service so it can read the device's active media sessions, and
 * drives a small media overlay from them. initMediaSessions picks the first active MediaController
 * and follows session changes, switching to the first controller of each non-empty new list.
 * onClick turns the overlay's buttons into media key presses or closes the overlay. touchListener
 * drags the overlay window by updating its layout position. updateOverlay fills the title text and
 * artwork from the current controller's metadata. onDestroy unregisters the sessions listener and
 * removes the overlay.
 */
package com.dornero.uvs.core.debug;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornero.uvs.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

@TargetApi(18)
public class NotificationListener extends NotificationListenerService {
    private static boolean initialized = false;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;


    /**
     * Overlay root; updateOverlay returns early, and the close paths skip removal, while it is
     * null.
     */
    private View overlayView;

    //MediaSessionManager
    private List<MediaController> controllers;
    /**
     * Controller that the buttons and overlay act on; null until a session has been found.
     */
    private MediaController mediaController = null;
    private boolean dragged = false;
    private TextView titleView = null;
    /**
     * Last artwork shown; updateOverlay overwrites it only when the metadata offers a source.
     */
    private Bitmap artBitmap = null;
    private String artUri = null;
    private MediaSessionManager sessionManager = null;
    private MediaSessionManager.OnActiveSessionsChangedListener sessionsListener = null;
    MediaController.Callback callback = new MediaController.Callback() {};
    /**
     * Window position and raw touch point captured at ACTION_DOWN; each move offsets from these
     * rather than from the previous move.
     */
    private int viewStartX;
    private int viewStartY;
    private float touchDownRawX;
    private float touchDownRawY;


    @Override
    @TargetApi(21)
    public void onCreate() {
        super.onCreate();
    }


    @TargetApi(21)
    public void initMediaSessions() {
        Log.i("NotificationListener", "initMediaSessionManager");
        sessionManager = (MediaSessionManager)getSystemService(Context.MEDIA_SESSION_SERVICE);

        // getActiveSessions accepts this component only while it is an enabled notification
        // listener. It returns controllers in priority order, and index 0 is taken as the one to
        // control.
        controllers = sessionManager.getActiveSessions(new ComponentName(getApplicationContext(), com.dornero.uvs.core.debug.NotificationListener.class));
        if (controllers.size() != 0) {
            mediaController = controllers.get(0);
            mediaController.registerCallback(callback);

        }
        // The sessions listener is registered only once; onDestroy nulls it, so a later call would
        // register a fresh one.
        if (sessionsListener == null) {
        sessionsListener = new MediaSessionManager.OnActiveSessionsChangedListener() {
            @Override
            public void onActiveSessionsChanged(List<MediaController> controllers) {
                Log.i("NotificationListener", "onActiveSessionsChanged");
                NotificationListener.this.controllers = controllers;
                // An empty list leaves the previous controller in place instead of clearing it.
                if (NotificationListener.this.controllers.size() != 0) {
                    mediaController = NotificationListener.this.controllers.get(0);
                    mediaController.registerCallback(callback);
                }
            }
        };
        sessionManager.addOnActiveSessionsChangedListener(sessionsListener, new ComponentName(getApplicationContext(), com.dornero.uvs.core.debug.NotificationListener.class));
        }
    }


    @TargetApi(21)
    private void updateOverlay() {
        if (overlayView == null) {
            return;
        }
        titleView = (TextView)overlayView.findViewById(R.id.media_title);
        if (mediaController != null && mediaController.getMetadata() != null) {
            // Shows title and artist on one line and the album on the next.
            titleView.setText(mediaController.getMetadata().getString(MediaMetadata.METADATA_KEY_TITLE) + " - " + mediaController.getMetadata().getString(MediaMetadata.METADATA_KEY_ARTIST) + "\n" + mediaController.getMetadata().getString(MediaMetadata.METADATA_KEY_ALBUM));
        }

        ImageView imageView = (ImageView)overlayView.findViewById(R.id.media_image);
        if (mediaController != null && mediaController.getMetadata() != null) {
            // Artwork is tried in this order: embedded art, then album art, both scaled, then a
            // download from the art URI, which is not scaled.
            if (mediaController.getMetadata().getBitmap(MediaMetadata.METADATA_KEY_ART) != null) {
                artBitmap = scaleBitmap(mediaController.getMetadata().getBitmap(MediaMetadata.METADATA_KEY_ART));
            }
            else if (mediaController.getMetadata().getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART) != null) {
                artBitmap = scaleBitmap(mediaController.getMetadata().getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART));
            }
            else if (mediaController.getMetadata().getString(MediaMetadata.METADATA_KEY_ART_URI) != null) {
                // artThread itself is never started; wrapping it in a new Thread runs its body
                // again. join makes this call wait for the download, so artBitmap is written
                // before it is read below.
                Thread artLoader = new Thread(artThread);
                artLoader.start();
                try {
                    artLoader.join();
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.i("NotificationListener", "setUriImage");
            }
            // If no art source exists, the previous artBitmap is shown again, or nothing if none
            // was ever loaded.
            imageView.setImageBitmap(artBitmap);
        }
    }


    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.i("MotionEvent", "MotionEvent");
                    dragged = false;
                    // Raw coordinates are screen-based, so moving the window does not shift the
                    // reference point for later moves.
                    viewStartX = layoutParams.x;
                    viewStartY = layoutParams.y;
                    touchDownRawX = event.getRawX();
                    touchDownRawY = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    Log.i("MotionEvent", "ACTION_MOVE");
                    dragged = true;
                    int dx = (int)(event.getRawX() - touchDownRawX);
                    int dy = (int)(event.getRawY() - touchDownRawY);
                    // The new position is the start position plus the finger's total travel. For
                    // example, a start x of 100, a press at raw x 50 and a move to raw x 80 give x
                    // = 130.
                    layoutParams.x = dx + viewStartX;
                    layoutParams.y = dy + viewStartY;
                    windowManager.updateViewLayout(overlayView, layoutParams);
                    break;
                case MotionEvent.ACTION_UP:
                    Log.i("MotionEvent", "ACTION_UP");
                    if (!dragged) {
                    }
                    break;
                default:
                    break;
            }
            // Consuming every event keeps the MOVE and UP events coming to this listener after the
            // DOWN.
            return true;
        }
    };


    @TargetApi(21)
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.media_cancel:
                if (overlayView != null) {
                    // Closing removes the overlay window and stops the service.
                    windowManager.removeViewImmediate(overlayView);
                }
                stopSelf();
                break;

            case R.id.media_play_pause:
                // Sessions are looked up lazily on the first play-pause press; if none is active,
                // the press does nothing.
                if (mediaController == null) {
                    initMediaSessions();
                    if (mediaController == null) {
                        break;
                    }
                    Log.i("NotificationListener", "state : " + (mediaController.getPlaybackState() != null ? mediaController.getPlaybackState().getState() : null));
                }
                // Pause is sent only when the session reports playing. Any other state, or no
                // state at all, sends play and then refreshes the overlay. Each key goes down then
                // up as one press.
                if (mediaController.getPlaybackState() != null && mediaController.getPlaybackState().getState() == PlaybackState.STATE_PLAYING) {
                    mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
                    mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE));
                }
                else {
                    mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
                    mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY));
                    updateOverlay();
                }
                break;

            case R.id.media_next:
                // Next and previous need an existing controller and never start the session
                // lookup.
                if (mediaController != null) {
                    mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
                    mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
                }
                break;

            case R.id.media_previous:
                if (mediaController != null) {
                    mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
                    mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
                }
                break;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();


        // Unregistering here keeps the sessions listener from outliving the service.
        if (sessionManager != null && sessionsListener != null) {
            sessionManager.removeOnActiveSessionsChangedListener(sessionsListener);
            sessionsListener = null;
        }

        if (overlayView != null) {
            windowManager.removeViewImmediate(overlayView);
        }
        stopSelf();
    }


    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
    }


    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
    }


    Thread artThread = new Thread(new Runnable() {
        @Override
        @TargetApi(21)
        public void run() {
            // Reads the art URI from mediaController at run time, so it uses whatever controller
            // is current when the loader starts.
            artBitmap = loadBitmapFromUrl(mediaController.getMetadata().getString(MediaMetadata.METADATA_KEY_ART_URI));
        }
    });


    /**
     * Any failure, from a malformed URL to a failed connection, returns null, and a stream that
     * BitmapFactory cannot decode also yields null. The connection is disconnected in every case.
     */
    private Bitmap loadBitmapFromUrl(String url) {
        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        try {
            URL imgUrl = new URL(url);
            connection = (HttpURLConnection)imgUrl.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream is = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
        }
        catch (Exception e) {
            e.printStackTrace();
            return (Bitmap)null;
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return bitmap;
    }


    /**
     * Scales to 120 pixels high, keeping the aspect ratio and rounding the width down: 480 x 600
     * becomes 480 * 120 / 600 = 96 wide. The loop runs once because the result is exactly 120
     * high. Bitmaps up to 120 high come back as the same object.
     */
    private Bitmap scaleBitmap(Bitmap bitmap) {
        Bitmap scaledBitmap = bitmap;
        int bitmapHeight = bitmap.getHeight();
        int bitmapWidth = bitmap.getWidth();
        final int IMAGE_SIZE = 120;
        // 원본 이미지의 높이가 IMAGE_SIZE 값보다 큰 경우 크기 조절
        while (bitmapHeight > IMAGE_SIZE) {
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmapWidth * IMAGE_SIZE / bitmapHeight, IMAGE_SIZE, true);
            bitmapHeight = scaledBitmap.getHeight();
            bitmapWidth = scaledBitmap.getWidth();
        }
        return scaledBitmap;
    }

}
