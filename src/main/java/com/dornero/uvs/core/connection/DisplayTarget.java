package com.dornero.uvs.core.connection;

import com.dornero.uvs.core.hid.input.HidBuffer;
import com.dornero.uvs.core.message.BufferedMessage;
import com.dornero.uvs.core.sink.SinkInfo;

/**
 * One connected sink as the engine's handlers see it: messages and HID reports go out through it,
 * and it carries the sink's info.
 */
public interface DisplayTarget {

	/**
	 * Whatever the engine draws for this sink; the target only keeps it.
	 */
	public interface RenderTarget {
	}

	public void sendMessage(BufferedMessage message, boolean urgent);

	public void sendHid(HidBuffer buffer);

	public SinkInfo getSinkInfo();

	public RenderTarget getRenderTarget();

	public void setRenderTarget(RenderTarget renderTarget);

	public DispatchHandler getCallback();

	public void setCallback(DispatchHandler callback);
}
