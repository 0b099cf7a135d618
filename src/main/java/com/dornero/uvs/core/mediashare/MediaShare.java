package com.dornero.uvs.core.mediashare;

import com.dornero.uvs.core.connection3.ConnectionSource;
import com.dornero.uvs.core.mediashare.buffer.MediaBuffer;
import com.dornero.uvs.core.mediashare.connection.Connection;

/**
 * Control surface for media sharing. StreamCallback receives each finished buffer; AudioWrapper
 * and VideoWrapper call sendBuffer. MediaShareListener reports new connections, the share's port
 * and stops.
 */
public interface MediaShare {

    public interface StreamCallback {
        void sendBuffer(MediaBuffer buffer);
    }

    public interface MediaShareListener {
        void onConnectionChanged(Connection conn);
        void onMediaShareStarted(MediaShareInfo info, int port);
        void onSharingStopped();
    }

    public void onConnectionStarted(ConnectionSource source);

    public void setListener(MediaShareListener listener);

    public void blockAudio(boolean block);

    public void enableAudio(boolean val);

    public void setInfo(MirroringInfo config);

    public MediaShareInfo getInfo();

    public boolean start(MediaShareInfo info);

    public void stop();

    public void startServer();

    public void blockVideo(boolean block);

    public void setSpeed(boolean full);

    public void setTimeSyncSpeed(boolean fast);

    public void refresh();

}
