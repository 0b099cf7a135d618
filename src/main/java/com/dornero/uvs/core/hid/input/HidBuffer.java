/*
 * Keeps a pool of reusable 1024-byte direct ByteBuffers for outgoing HID messages, with 100 of
 * them created when the class loads. obtain takes one from the pool, or makes a new one when the
 * pool is empty, marks it in use and clears it; recycle, or releaseData through
 * SendBuffer.Releasable, puts it back. The inUse flag, read and written under poolLock, lets a
 * buffer return only once for each obtain.
 */
package com.dornero.uvs.core.hid.input;

import android.util.Log;

import com.dornero.uvs.core.send.SendBuffer;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.NoSuchElementException;

public class HidBuffer implements SendBuffer.Releasable {
	public static class HexFormatter {
		static String[] table = new String[0xff + 1];
		/**
		 * Padding with "0" and keeping the last two characters gives a fixed width of two: 10
		 * becomes "0A", and 171 becomes "0AB" and then "AB".
		 */
		static void initTable() {
			for (int i = 0; i < table.length; i++) {
				String str = "0" +  Integer.toHexString(i & 0xFF).toUpperCase();
				table[i] = str.substring(str.length()-2);
			}
		}
		static String toHex(byte value) { 
			return table[value & 0xFF];
		}
	}

	private static final Object poolLock = new Object();

	private static LinkedList<HidBuffer> pool = new LinkedList<HidBuffer>();
	static {
		for (int i = 0; i < 100; i++) {
			synchronized (pool) {
				pool.add(new HidBuffer());
			}
		}
		HexFormatter.initTable();
	}
	
	private boolean inUse = false;
	private ByteBuffer buffer;
	
	private HidBuffer() {
		buffer = ByteBuffer.allocateDirect(1024);
	}
	
	public static HidBuffer obtain() {
		HidBuffer buf;
		synchronized (poolLock) {
			try {
				buf = pool.removeFirst();
			} catch (NoSuchElementException e) {
				buf = new HidBuffer();
				Log.e("HIDBuffer", "new hb is requested ====================== ");
			}
			buf.inUse = true;
		}
		buf.reset();
		return buf;
	}

	public ByteBuffer getBuffer() {
		return buffer;
	}
	
	private void reset() {
		buffer.clear();
	}
	
	public void recycle() {
		synchronized (poolLock) {
			// A duplicate recycle finds inUse already false and does nothing, so the pool never
			// holds the same buffer twice.
			if (inUse) {
				inUse = false;
				reset();
				pool.add(this);
			}
		}
	}
	
	private void appendHex(StringBuilder sb, byte[] data, int offset, int length) {
		for (int i = offset; i < offset + length; i++) {
			sb.append(HexFormatter.toHex(data[i]));
			sb.append(" ");
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("HIDBuffer=[");
		sb.append("size=");
		sb.append(buffer.limit());
		sb.append(",");
		sb.append("buf={ ");
		appendHex(sb, buffer.array(), buffer.arrayOffset(), buffer.limit());
		sb.append("}");
		sb.append("]");
		return sb.toString();
	}

	@Override
	public void releaseData() {
		recycle();
	}
}
