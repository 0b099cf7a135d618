package com.dornero.uvs.core.mediashare.codec;

import com.dornero.uvs.core.mediashare.BufferSource;
import com.dornero.uvs.core.mediashare.MirroringShotInfo;
import com.dornero.uvs.core.mediashare.VideoInfo;

/**
 * Common lifecycle for the capture encoders; start receives the capture sink and the buffer source
 * that packed frames are handed to.
 */
public interface VideoEncoder {

    void start(VideoSink videoSink, VideoInfo videoInfo, MirroringShotInfo msi, BufferSource sink);

    void stop();

    void pause();

    void resume();

    void refresh();

    void updateFrame(boolean force);

    void setShotInfo(MirroringShotInfo info);

    void setCallback(EncoderCallback callback);

}
