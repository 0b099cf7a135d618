/*
 * Implements MediaShare by sending each call to RemoteEngineManager wrapped as a media_share
 * object, with a command name and, where needed, param1 carrying booleans as the strings "true"
 * and "false". The only local state is whether the last start had active video, which gates the
 * time sync speed hint.
 */
package com.dornero.uvs.core.mediashare;

import com.dornero.uvs.core.connection3.ConnectionSource;
import com.dornero.uvs.core.remote.RemoteEngineManager;

import org.json.JSONException;
import org.json.JSONObject;

// forwards every command to the remote engine as JSON
public class RemoteMediaShare implements MediaShare {

    private MediaShare.MediaShareListener listener = null;
    /**
     * Set by start from the info's video active flag; stop leaves it unchanged.
     */
    private boolean sessionStarted = false;

    @Override
    public void setListener(MediaShare.MediaShareListener listener) {
        this.listener = listener;
    }

    /**
     * Always throws. MediaShareManager checks for MediaShareImpl before calling getInfo.
     */
    @Override
    public MediaShareInfo getInfo() {
        throw new UnsupportedOperationException("cannot use this function");
    }

    /**
     * Sends the whole share info as base64 under media_share_info. Returns true in every case,
     * including when building the JSON throws and the exception is only printed.
     */
    @Override
    public boolean start(MediaShareInfo info) {
        try {
            JSONObject contents = new JSONObject();
            contents.put("command", "start");
            contents.put("media_share_info", MediaShareInfo.toBase64(info));
            JSONObject data = new JSONObject();
            data.put("media_share", contents);

            RemoteEngineManager.getInstance().sendJson(data);

            sessionStarted = info.getDefVideo().isActive();
        } catch (JSONException exc) {
            exc.printStackTrace();
        }

        return true;
    }

    @Override
    public void startServer() {
        sendCommand("start_server");
    }

    private void sendCommand(String command) {
        try {
            JSONObject contents = new JSONObject();
            contents.put("command", command);

            JSONObject data = new JSONObject();
            data.put("media_share", contents);

            RemoteEngineManager.getInstance().sendJson(data);

        } catch (JSONException exc) {
            exc.printStackTrace();
        }
    }

    private void sendCommandWithParam(String command, String param1) {
        try {
            JSONObject contents = new JSONObject();
            contents.put("command", command);
            contents.put("param1", param1);

            JSONObject data = new JSONObject();
            data.put("media_share", contents);

            RemoteEngineManager.getInstance().sendJson(data);
        } catch (JSONException exc) {
            exc.printStackTrace();
        }
    }

    @Override
    public void refresh() {
        sendCommand("refresh");
    }

    @Override
    public void stop() {
        sendCommand("stop");
    }

    @Override
    public void enableAudio(boolean enable) {
        String param = enable ? "true" : "false";
        sendCommandWithParam("enable_audio", param);
    }

    @Override
    public void blockAudio(boolean enable) {
        sendCommandWithParam("block_audio", enable ? "true" : "false");
    }

    @Override
    public void blockVideo(boolean block) {
        sendCommandWithParam("block_video", block ? "true" : "false");
    }

    /**
     * Bypasses JSON and calls the engine's surface callback directly, but only after a start whose
     * video was active.
     */
    @Override
    public void setTimeSyncSpeed(boolean fast) {
        if (!sessionStarted) {
            return;
        }
        RemoteEngineManager.getInstance().getSurfaceCallback().onEnabled(fast);
    }

    /**
     * The info travels in param1 as the base64 string from MirroringInfo.encode.
     */
    @Override
    public void setInfo(MirroringInfo msi) {
        String encoded = MirroringInfo.encode(msi);
        // send msi to remote
        sendCommandWithParam("setinfo_ms", encoded);
    }

    @Override
    public void setSpeed(boolean full) {
        sendCommandWithParam("set_speed", full ? "true" : "false");
    }

    /**
     * Left empty; MediaShareManager hands connections only to a MediaShareImpl.
     */
    @Override
    public void onConnectionStarted(ConnectionSource source) {
    }
}
