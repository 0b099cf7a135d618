package com.dornero.uvs.core.connection;

import com.dornero.uvs.core.send.SendBuffer;

/**
 * The extended desktop size exchange with the sink.
 */
public class DesktopSize {

	/**
	 * The answer to a size request: reason 0 accepts the new size, any other value rejects it.
	 */
	public static class Result implements SendBuffer.Releasable {
		public int screenId;
		public int x;
		public int reason;
		public int width;
		public int height;
		public int flagsHigh;
		public int flagsLow;

		@Override
		public void releaseData() {
		}
	}
}
