package com.dornero.uvs.core.mediashare;

import com.dornero.uvs.core.mediashare.buffer.MediaBuffer;

/**
 * Hands out empty buffers to producers and receives each filled buffer through
 * onMediaShareNewConnection.
 */
public interface BufferSource {
	
	MediaBuffer obtainBuffer(boolean forced);
	
	MediaBuffer acquireBuffer(int waitMode, boolean forced);

    void onMediaShareNewConnection(MediaBuffer buffer);

}
