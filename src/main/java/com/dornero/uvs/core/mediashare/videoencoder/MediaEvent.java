/*
 * Declares an encoder lifecycle: start with a FrameProcessor as the capture source, a
 * BufferProvider for output buffers and mirroring info, then pause, resume, update requests and
 * stop, reporting to an EncoderListener.
 */
package com.dornero.uvs.core.mediashare.videoencoder;

import com.dornero.uvs.core.mediashare.BufferProvider;
import com.dornero.uvs.core.mediashare.MirroringInfo;
import com.dornero.uvs.core.mediashare.VideoInfo;

public interface MediaEvent {

    void start(FrameProcessor videoSink, VideoInfo videoInfo, MirroringInfo msi, BufferProvider sink);

    void stop();

    void pause();

    void resume();

    void forceUpdate();

    void requestUpdate(boolean force);

    void setMirrorInfo(MirroringInfo info);

    void setListener(EncoderListener callback);

}
