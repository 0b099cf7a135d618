package com.dornero.uvs.core;

import com.dornero.uvs.core.analyzer.LayoutAnalyzer;
import com.dornero.uvs.core.message.BufferedMessage;
import com.dornero.uvs.core.protocol.messages.ElementHandler;

/**
 * The engine service as its helpers and the app see it: whether a sink is connected, the user's
 * options, messages to the sinks, and the layout and XML listeners it hands on.
 */
public interface CallEventListener {
	public boolean hasConnection();

	public boolean updateQuickMenu(boolean show, int mode, int location);

	public boolean setPrivacyMode(boolean on);

	public boolean setOrientationLock(int orientation);

	public boolean setBrightnessControl(boolean enabled);

	public void sendMessage(BufferedMessage message, boolean remote);

	public void onResultListenerAdded(LayoutAnalyzer.ResultListener listener);

	public void onResultListenerRemoved(LayoutAnalyzer.ResultListener listener);

	public void onElementAdded(ElementHandler elementHandler);

	public void onElementRemoved(ElementHandler elementHandler);
}
