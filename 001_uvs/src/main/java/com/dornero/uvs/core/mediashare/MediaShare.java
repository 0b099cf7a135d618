package com.dornero.uvs.core.mediashare;

import com.dornero.uvs.core.connection3.ConnectionSource;
import com.dornero.uvs.core.mediashare.buffer.MediaBuffer;
import com.dornero.uvs.core.mediashare.connection.Connection;

/**
 * One media share session, run here (MediaShareImpl) or in the remote engine (RemoteMediaShare).
 */
public interface MediaShare {

    interface MediaShareListener {
        void onMediaShareStarted(MediaShareInfo info, int port);

        void onConnectionChanged(Connection connection);

        void onSharingStopped();
    }

    /**
     * Receives each encoded audio or video buffer.
     */
    interface StreamCallback {
        void sendBuffer(MediaBuffer buffer);
    }

    void setListener(MediaShareListener listener);

    MediaShareInfo getInfo();

    boolean start(MediaShareInfo info);

    void startServer();

    void refresh();

    void stop();

    void enableAudio(boolean enable);

    void blockAudio(boolean block);

    void blockVideo(boolean block);

    void setTimeSyncSpeed(boolean fast);

    void setInfo(MirroringInfo msi);

    void setSpeed(boolean full);

    void onConnectionStarted(ConnectionSource source);
}
