/*
 * Notification-listener service used for debugging media playback: it attaches to the first active
 * media session, forwards play, pause, next and previous as key down/up pairs, and fills a
 * floating overlay with the track's title, artist, album and artwork. Sessions are found lazily,
 * since the pause button calls initMediaSessions when no controller is held, and a
 * sessions-changed listener then keeps mediaController pointing at the first session of each new
 * non-empty list. updateOverlay and the drag listener share overlayView, overlayParams and
 * windowManager; updateOverlay returns early while overlayView is null. onDestroy and the exit
 * button remove the overlay and stop the service.
 */
package com.dornero.uvs.core.debug;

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

import com.dornero.uvs.carlink.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class NotificationListener extends NotificationListenerService {
	
	private static boolean started = false; 
	
	private MediaController mediaController = null;
	/**
	 * Set on every move so a drag can be told apart from a tap; reset on each new touch-down.
	 */
	private boolean dragged = false; //드래그 처리
	
	private View overlayView;
	private TextView titleView = null;
	private Bitmap albumArt = null;
	private String artUriCache = null;
	
	private MediaSessionManager sessionManager = null;
	private List<MediaController> sessions;
	/**
	 * This callback overrides no method, so registering it makes the controller report nothing
	 * that this class acts on.
	 */
	MediaController.Callback sessionCallback = new MediaController.Callback() {};
	private MediaSessionManager.OnActiveSessionsChangedListener sessionsListener = null;
	
	Thread artThread = null;
	
	private WindowManager windowManager;
	private WindowManager.LayoutParams overlayParams;
	private int viewStartX;
	private int viewStartY;
	private float touchDownX;
	private float touchDownY;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	public void initMediaSessions() {
		Log.i("NotificationListener", "initMediaSessionManager");
		sessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
		
		// getActiveSessions is given this service's own component, which the system checks for
		// notification-listener access. Only the first controller of a non-empty list is used.
		sessions = sessionManager.getActiveSessions(new ComponentName(getApplicationContext(), NotificationListener.class));
		if (sessions.size() != 0) {
			mediaController = sessions.get(0);
			mediaController.registerCallback(sessionCallback);
		}
		
		// A listener left by an earlier call is removed first, so repeated calls keep a single
		// registration.
		if (sessionsListener != null)
			sessionManager.removeOnActiveSessionsChangedListener(sessionsListener);
		MediaSessionManager.OnActiveSessionsChangedListener listener = new MediaSessionManager.OnActiveSessionsChangedListener() {
			@Override
			public void onActiveSessionsChanged(List<MediaController> list) {
				Log.i("NotificationListener", "onActiveSessionsChanged");
				// The new list replaces sessions; an empty list leaves the previous
				// mediaController in place.
				sessions = list;
				if (sessions.size() != 0) {
					mediaController = sessions.get(0);
					mediaController.registerCallback(sessionCallback);
				}
			}
		};
		
		sessionManager.addOnActiveSessionsChangedListener(listener, new ComponentName(getApplicationContext(), 
				NotificationListener.class));
		sessionsListener = listener;
	}
	
	private void updateOverlay() {
		if (overlayView == null)
			return;
		//Title
		titleView = (TextView) overlayView.findViewById(R.id.media_info);
		// Title, artist and album are read separately and joined as "title - artist" with the
		// album on a second line; a missing key appears as the text null through string
		// concatenation.
		if (mediaController != null && mediaController.getMetadata() != null) {
			titleView.setText(mediaController.getMetadata().getString(MediaMetadata.METADATA_KEY_TITLE) + " - " 
					+ mediaController.getMetadata().getString(MediaMetadata.METADATA_KEY_ARTIST) + "\n"
					+ mediaController.getMetadata().getString(MediaMetadata.METADATA_KEY_ALBUM));
		}
		
		//Img
		ImageView image = (ImageView) overlayView.findViewById(R.id.album_art);
		if (mediaController != null && mediaController.getMetadata() != null) {
			// Artwork is chosen in order: the art bitmap, then the album-art bitmap, then a
			// download from the art URI. The embedded bitmaps go through scaleArt, the downloaded
			// one does not, and if no source is present albumArt still holds the bitmap from an
			// earlier update.
			if (mediaController.getMetadata().getBitmap(MediaMetadata.METADATA_KEY_ART) != null) {
				albumArt = scaleArt(mediaController.getMetadata().getBitmap(MediaMetadata.METADATA_KEY_ART));
			}
			 else if (mediaController.getMetadata().getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART) != null) {
				 albumArt = scaleArt(mediaController.getMetadata().getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART));
			 }
			 else if (mediaController.getMetadata().getString(MediaMetadata.METADATA_KEY_ART_URI) != null) {
				 // The download runs on its own thread, but join waits for it, so updateOverlay
				 // returns only after loadArtFromUri has finished or failed.
				 artThread = new Thread(new Runnable() {
					@Override
					public void run() {
						albumArt = loadArtFromUri(mediaController.getMetadata().getString(MediaMetadata.METADATA_KEY_ART_URI));
					}
				 });
				 artThread.start();
				 try {
					artThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				 Log.i("NotificationListener", "setUriImage");
			 }
			image.setImageBitmap(albumArt);
		}
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_pause:
				// Only the play/pause button creates sessions on demand; if none exists even after
				// that, the tap is ignored.
				if (mediaController == null) {
					initMediaSessions();
					if (mediaController == null)
						return;
					Log.i("NotificationListener", "state : " + (mediaController.getPlaybackState() == null ? "none" : mediaController.getPlaybackState().getState()));
				}
				// A playing session gets pause; any other state, including no playback state, gets
				// play and then an overlay refresh.
				if (mediaController.getPlaybackState() != null && mediaController.getPlaybackState().getState() == PlaybackState.STATE_PLAYING) {
					mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
					mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE));
				} else {
					mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
					mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY));
					updateOverlay();
				}
	            return;
			case R.id.btn_next:
				if (mediaController != null) {
					mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
					mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
				}
				return;
			case R.id.btn_previous:
				if (mediaController != null) {
					mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
					mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
				}
				return;
			case R.id.btn_media_exit:
				// Exit removes the overlay if it exists and asks the service to stop.
				if (overlayView != null)
					windowManager.removeViewImmediate(overlayView);
				this.stopSelf();
				return;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The sessions listener is detached before the overlay is removed, so no further session
		// changes reach this service.
		if (sessionManager != null && sessionsListener != null)
			sessionManager.removeOnActiveSessionsChangedListener(sessionsListener);
		if (overlayView != null)
			windowManager.removeViewImmediate(overlayView);
		this.stopSelf();
	}
	
	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		super.onNotificationPosted(sbn);		
	}
	
	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		super.onNotificationRemoved(sbn);
	}
	
	
    
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:{
                    Log.i("MotionEvent", "MotionEvent");
                    //드래그 모션과 클릭 모션 구분을 위해
                    dragged = false;
                    // The overlay's window position and the finger's raw screen position at
                    // touch-down are the base for every later move in the gesture.
                    viewStartX = overlayParams.x;
                    viewStartY = overlayParams.y;
                    touchDownX = event.getRawX();
                    touchDownY = event.getRawY();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    Log.i("MotionEvent", "ACTION_UP");
                    if (dragged) {  //드래그인 경우 클릭처리를 하지 않음
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    Log.i("MotionEvent", "ACTION_MOVE");
                    dragged = true;
                    // The window moves by the raw finger offset: with overlayParams.x at 100 and
                    // rawX at 50 on touch-down, a move to rawX 80 gives dx = 30 and x = 130.
                    int dx = (int) (event.getRawX() - touchDownX);
                    int dy = (int) (event.getRawY() - touchDownY);
                    overlayParams.x = viewStartX + dx;
                    overlayParams.y = viewStartY + dy;
                    windowManager.updateViewLayout(overlayView, overlayParams);
                    break;
                }
                default:
                    break;
            }
            // Returning true for every action keeps the view's own touch handling, and with it
            // click handling, from running.
            return true;
        }
    };
    

	/**
	 * Opens an HttpURLConnection on the URI and decodes the response stream into a bitmap; any
	 * exception yields null, and the connection is disconnected in both cases.
	 */
	private Bitmap loadArtFromUri(String artUri) {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(artUri);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			return BitmapFactory.decodeStream(input);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
    
    private Bitmap scaleArt(Bitmap bitmap) {
    	int height = bitmap.getHeight();
    	int width = bitmap.getWidth();
    	int maxHeight = 120;
    	Bitmap scaledBitmap = bitmap;
    	// Scales from the original bitmap to a height of 120 with the width kept in proportion: a
    	// 480x360 bitmap becomes 480*120/360 = 160 wide and 120 high, and the loop then ends.
    	// Bitmaps 120 high or shorter are returned unchanged.
    	while (height > maxHeight) {
    		scaledBitmap = Bitmap.createScaledBitmap(bitmap, width*maxHeight/height,
                    maxHeight, true);
    		height = scaledBitmap.getHeight();
    		width = scaledBitmap.getWidth();
    	}
    	return scaledBitmap;
    }
}
