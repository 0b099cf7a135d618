/*
 * Turns a named media command into a media key press. From KitKat on, it dispatches key events
 * through AudioManager. On older releases it sends a music-service command broadcast. Commands
 * without a mapping for the running release are logged and ignored.
 */
package com.dornero.uvs.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;

import java.util.NoSuchElementException;

public class MediaControl {
    public enum MediaCommand {
        MEDIA_AUDIO_TRACK,
        MEDIA_CLOSE,
        MEDIA_EJECT,
        MEDIA_FAST_FORWARD,
        MEDIA_NEXT,
        MEDIA_PAUSE,
        MEDIA_PLAY,
        MEDIA_PLAY_PAUSE,
        MEDIA_PREVIOUS,
        MEDIA_RECORD,
        MEDIA_REWIND,
        MEDIA_STOP,
        MEDIA_TOP_MENU,
    }

    /**
     * The name must match a constant exactly: "MEDIA_PLAY" parses, while "media_play" throws
     * NoSuchElementException. A null name throws NullPointerException from valueOf, because only
     * IllegalArgumentException is converted.
     */
    public static MediaCommand parseCommand(String name) {
        try {
            return MediaCommand.valueOf(name);
        } catch (IllegalArgumentException e)  {
            throw new NoSuchElementException("invalid media command " + name);
        }
    }

    public enum KeyAction {
        DOWN,
        UP,
        DOWN_UP
    };

    private Context context = null;
    public MediaControl(Context context) {
        this.context = context;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void sendCommand(MediaCommand mediaCommand) {
        sendCommand(mediaCommand, KeyAction.DOWN_UP);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void sendCommand(MediaCommand mediaCommand, KeyAction action) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            int code = 0;
            // Only seven commands have a key code; AUDIO_TRACK, CLOSE, EJECT, PLAY_PAUSE, RECORD
            // and TOP_MENU return here.
            switch (mediaCommand) {
            case MEDIA_NEXT: code = KeyEvent.KEYCODE_MEDIA_NEXT; break;
            case MEDIA_PAUSE: code = KeyEvent.KEYCODE_MEDIA_PAUSE; break;
            case MEDIA_PLAY: code = KeyEvent.KEYCODE_MEDIA_PLAY; break;
            case MEDIA_PREVIOUS: code = KeyEvent.KEYCODE_MEDIA_PREVIOUS; break;
            case MEDIA_STOP: code = KeyEvent.KEYCODE_MEDIA_STOP; break;
            case MEDIA_FAST_FORWARD: code = KeyEvent.KEYCODE_MEDIA_FAST_FORWARD; break;
            case MEDIA_REWIND: code = KeyEvent.KEYCODE_MEDIA_REWIND; break;
            default: {
                Log.i("MediaControl", "ignore " + mediaCommand);
                return;
            }
            }

            // Pause is skipped when no music is playing.
            if (code == KeyEvent.KEYCODE_MEDIA_PAUSE && !manager.isMusicActive()){
                // MEDIA_BUTTON with PAUSE key should be *ONLY SENT* when media is being played.
                return;
            }

            // Play is skipped while the engine status is above zero.
            if (code == KeyEvent.KEYCODE_MEDIA_PLAY && EngineStatus.getInstance().getStatus() > 0) {
                return;
            }

            KeyEvent event;
            // DOWN_UP sends a full press, a down event followed by an up event with the same key
            // code.
            if (action == KeyAction.DOWN_UP) {
                event = new KeyEvent(KeyEvent.ACTION_DOWN, code);
                manager.dispatchMediaKeyEvent(event);
                event = new KeyEvent(KeyEvent.ACTION_UP, code);                         // KeyEvent.ACTION_UP is defined as '1'
                manager.dispatchMediaKeyEvent(event);
            } else if (action == KeyAction.DOWN) {
                event = new KeyEvent(KeyEvent.ACTION_DOWN, code);
                manager.dispatchMediaKeyEvent(event);
            } else if (action == KeyAction.UP) {
                event = new KeyEvent(KeyEvent.ACTION_UP, code);                         // KeyEvent.ACTION_UP is defined as '1'
                manager.dispatchMediaKeyEvent(event);
            } else {
                event = new KeyEvent(action.ordinal(), code);
                manager.dispatchMediaKeyEvent(event);
            }
        } else {
            // This path handles only next, pause and previous; play, stop, fast forward and rewind
            // are ignored here.
            String cmd = "";
            switch (mediaCommand) {
            case MEDIA_NEXT: cmd = "next"; break;
            case MEDIA_PAUSE: cmd = "pause"; break;
            case MEDIA_PREVIOUS: cmd = "previous"; break;
            default: {
                Log.i("MediaControl", "ignore " + mediaCommand);
                return;
            }
            }

            Intent avrcpIntent = new Intent("com.android.music.musicservicecommand");
            avrcpIntent.putExtra("command", cmd);
            context.sendBroadcast(avrcpIntent);
        }
    }
}
