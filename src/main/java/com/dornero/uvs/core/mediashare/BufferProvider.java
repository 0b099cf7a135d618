package com.dornero.uvs.core.mediashare;

import com.dornero.uvs.core.mediashare.buffer.MediaBuffer;

/**
 * Hands out empty buffers to producers and receives each filled buffer through
 * submit.
 */
public interface BufferProvider {
	
	MediaBuffer acquire(boolean forced);
	
	MediaBuffer acquire(int capacity, boolean forced);

    void submit(MediaBuffer buffer);

}
