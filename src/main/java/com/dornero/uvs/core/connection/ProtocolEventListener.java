package com.dornero.uvs.core.connection;

import com.dornero.uvs.core.display.TouchData2;

import java.nio.ByteBuffer;

/**
 * Input events that a sink sends, as UvsConnection reads them off the stream.
 */
public interface ProtocolEventListener {
	public void onKeyEvent(int code, boolean down);

	public void onPointerEvent(short mask, boolean down, int x, int y, int offset);

	public void onTripleEvent(int x, int y, int mask);

	public void onTouchEvent(int downId, int upId, int cancelId, int pointerDownId, int pointerUpId);

	public void onSync();

	public void onTouch(TouchData2 touchData);

	public void onBufferData(ByteBuffer buffer);

	public void onMultiTouchPoint(int index, int id, int x, int y, int pressure);

	public void onCutText(String text);
}
