/*
 * Sink that accepts one finished MediaBuffer per write call.
 */
package com.dornero.uvs.core.mediashare;

import com.dornero.uvs.core.mediashare.buffer.MediaBuffer;

public interface PacketRouter {
	
	void write(MediaBuffer buf);

}
