package com.dornero.uvs.core.mediashare;

import com.dornero.uvs.core.mediashare.buffer.MediaBuffer;
import com.dornero.uvs.core.mediashare.connection.Connection;
import com.dornero.uvs.core.transport.Transport;

/**
 * Control surface for audio sharing. BufferCallback receives each finished buffer; AudioWrapper
 * calls onBufferReady. ControlCallback reports new connections, source changes and stops.
 */
public interface AudioControl {

    public interface BufferCallback {
        void onBufferReady(MediaBuffer buffer);
    }

    public interface ControlCallback {
        void onMediaShareNewConnection(Connection conn);
        void onSourceChanged(AudioShareState value, int screenId);
        void onStopped();
    }

    public void setTransport(Transport t);

    public void setCallback(ControlCallback cb);

    public void setDropWhenIdle(boolean dropWhenIdle);

    public void setEnabled(boolean val);

    public void setConfig(MirroringShotInfo config);

    public AudioShareState getSource();

    public boolean isSupported(AudioShareState state);

    public void start();

    public void stop();

    public void setMuted(boolean muted);

    public void setPaused(boolean paused);

    public void setInitialBlocking(boolean blocking);

    public void flush();

}
