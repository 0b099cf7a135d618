package com.dornero.uvs.core.connection;

import com.dornero.uvs.core.hid.input.HidBuffer;
import com.dornero.uvs.core.mediashare.MediaShareInfo;

/**
 * One message format for sending the source's state to a sink. RequestDispatcher picks one per
 * target by the sink's protocol version and keeps it on the target.
 */
public interface DispatchHandler {
	public void sendLockState(DisplayTarget uc);

	public void sendState(DisplayTarget uc, int state);

	public void sendScreenConfig(DisplayTarget uc, boolean quickFlag);

	public void sendPrivacyEvent(DisplayTarget uc, int state);

	public void sendAppCard(DisplayTarget uc, int pos, String state, String cnt, boolean deleted, boolean newCreated);

	public void sendFile(DisplayTarget uc, String type, String path, String data, boolean deleted, int pos);

	public void sendMusic(DisplayTarget uc, MediaShareInfo info);

	public void sendHid(DisplayTarget uc, HidBuffer hidBuffer);
}
