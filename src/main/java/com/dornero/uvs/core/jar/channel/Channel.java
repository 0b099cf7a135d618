package com.dornero.uvs.core.jar.channel;

import com.dornero.uvs.core.mediashare.BufferProvider;

/**
 * The audio and video streams that come from the remote engine. Each stream id (1 audio, 2 video)
 * hands its buffers to the provider registered for it.
 */
public interface Channel {
	public void register(int streamId, BufferProvider provider);

	public void unregister(int streamId, BufferProvider provider);
}
