package com.dornero.uvs.core.jar;

import android.content.Context;

import com.dornero.uvs.core.jar.channel.AvChannel;
import com.dornero.uvs.core.mediashare.MediaShare;
import com.dornero.uvs.core.mediashare.MediaShare.MediaShareListener;
import com.dornero.uvs.core.mediashare.MediaShareImpl;
import com.dornero.uvs.core.mediashare.MediaShareInfo;
import com.dornero.uvs.core.mediashare.MirroringInfo;
import com.dornero.uvs.core.mediashare.connection.Connection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dispatches media_share JSON commands to a MediaShare session. A state received before the
 * session exists is held and applied when the session is created.
 */
public class MediaShareHandler implements MediaShareListener {
    MediaShare session = null;
    EntryCallbacks callbacks;
    MirroringInfo pendingState;
    Context context;
    ResponseSender listener;
    AvChannel channel;

    public MediaShareHandler(ResponseSender l,
                             EntryCallbacks callbacks,
                             AvChannel channel,
                             Context context) {
        this.context = context;
        this.listener = l;
        this.callbacks = callbacks;
        this.channel = channel;
    }

    /**
     * "command" is required; without it getString throws JSONException. Unknown commands are
     * ignored. Flags use Boolean.valueOf, so anything other than "true" in any case is false.
     * "start" throws IllegalArgumentException when the info cannot be decoded.
     */
    public void handleCommand(JSONObject msData) throws JSONException {
        String command = msData.getString("command");
        if(command.equals("hint_update")) {
            setHint(Boolean.valueOf(msData.getString("param1")));
        }
        else if (command.equals("start")) {
            MediaShareInfo msi = MediaShareInfo.fromBase64(msData.getString("media_share_info"));
            if (msi == null) {
                throw new IllegalArgumentException("cannot get msi");
            }
            startSession(msi);
        }
        else if(command.equals("start_server") ) {
            startServer();
        }
        else if(command.equals("refresh")) {
            refresh();
        }
        else if(command.equals("stop")) {
            stopSession();
        }
        else if(command.equals("enable_audio")) {
            enableAudio(Boolean.valueOf(msData.getString("param1")));
        }
        else if(command.equals("block_audio")) {
            blockAudio(Boolean.valueOf(msData.getString("param1")));
        }
        else if(command.equals("block_video")) {
            blockVideo(Boolean.valueOf(msData.getString("param1")));
        }
        else if(command.equals("setinfo_video")) {
            // ignored
        }
        else if(command.equals("setinfo_ms")) {
            setState(MirroringInfo.decode(msData.getString("param1")));
        }
        else if(command.equals("set_speed")) {
            setSpeed(Boolean.valueOf(msData.getString("param1")));
        }

    }

    /**
     * The session is created once and reused by later starts. A pending state is applied before
     * the listener is attached.
     */
    private boolean startSession(MediaShareInfo msi) {
        if(session == null) {
            session = new MediaShareImpl(callbacks, null, channel, "(R)", true, context);

            if(pendingState != null) {
                session.setInfo(pendingState);
            }
            pendingState = null;
            session.setListener(this);
        }

        session.start(msi);
        return true;
    }

    private void startServer() {
        if(session != null) {
            session.startServer();
        }
    }

    public void setHint(boolean hint) {
        if(session != null) {
            session.setTimeSyncSpeed(hint);
        }
    }

    private boolean enableAudio(boolean enable) {
        if(session != null ) {
            session.enableAudio(enable);
        }
        return true;
    }

    private boolean blockAudio(boolean block) {
        if(session != null ) {
            session.blockAudio(block);
        }
        return true;
    }

    private boolean blockVideo(boolean block) {
        if(session != null ) {
            session.blockVideo(block);
        }
        return true;
    }

    /**
     * Without a session only the latest state is kept, overwriting any earlier pending one.
     */
    public void setState(MirroringInfo mi) {
        if(session != null) {
            session.setInfo(mi);
        }
        else {
            pendingState = mi;
        }
    }

    private boolean refresh() {
        if(session != null) {
            session.refresh();
        }
        return true;
    }


    /**
     * Stopping also drops the pending state, so any state meant for the next session must be sent
     * again.
     */
    private void stopSession() {
        if( session != null ) {
            session.stop();
            session = null;
        }
        pendingState = null;
    }

    public void stop() {
        stopSession();
    }

    private boolean setSpeed(boolean speed) {
        if(session != null) {
            session.setSpeed(speed);
        }
        return true;
    }

    @Override
    public void onSharingStopped() {

    }

    /**
     * Replies only when clientCount equals msi.getPort(). Otherwise it throws
     * IllegalStateException, which the JSONException catch does not handle. The reply looks like
     * {"media_share":{"response":"start","media_share_info":"<base64>"}}.
     */
    @Override
    public void onMediaShareStarted(MediaShareInfo msi, int clientCount) {

        try {
            if(clientCount != msi.getPort()) {
                throw new IllegalStateException("?????");
            }
            String msiBase64 = MediaShareInfo.toBase64(msi);

            JSONObject data = new JSONObject();
            data.put("response", "start");
            data.put("media_share_info", msiBase64);

            JSONObject obj = new JSONObject();
            obj.put("media_share", data);

            listener.sendResponse(obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectionChanged(Connection connection) {

    }


    public void setFramebuffer(int w, int h, int orientation) {
        throw new UnsupportedOperationException("this method was deprecated");
    }

    public interface ResponseSender {
        void sendResponse(String response);
    }
}
