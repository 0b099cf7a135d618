/*
 * Keeps a pool of MediaBuffers that share one type, priority and capacity, all created up front in
 * the constructor. acquire() hands out the first free buffer and marks it not ready.
 * MediaBuffer.release() comes back through onBufferReleased, which marks the buffer ready and puts
 * it back on the free list, so "ready" means "in the free list". Only an expandable pool creates
 * buffers after construction, and no buffer is ever removed from allBuffers.
 */
package com.dornero.uvs.core.mediashare.buffer;

import android.util.Log;

import java.util.LinkedList;

public class BufferPool implements MediaBuffer.Listener {
	PoolConfig config = null;

	LinkedList<MediaBuffer> freeBuffers = new LinkedList<MediaBuffer>();
	LinkedList<MediaBuffer> allBuffers = new LinkedList<MediaBuffer>();

	private BufferPool(PoolConfig config) {
		try {
			// Works on a copy so that later Builder changes do not alter a built pool; PoolConfig
			// holds only primitives, so clone copies every field.
			this.config = config.copy();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		for (int i = 0; i < this.config.count; i++) {
			MediaBuffer buffer = createBuffer();

			addToFree(buffer);

			allBuffers.add(buffer);
		}
	}

	public int getCapacity() {
		return config.capacity;
	}
	
	private MediaBuffer createBuffer() {
		return new MediaBuffer(this, config.type, config.priority, config.capacity);
	}

	private void addToFree(MediaBuffer buffer) {
		buffer.setReady(true);

		freeBuffers.add(buffer);
	}

	@Override
	public synchronized void onBufferReleased(MediaBuffer buffer) {
		// A buffer that is already ready was either released twice or never acquired; this logs it
		// with a stack trace and still adds it back.
		if (buffer.isReady()) {
			Log.e("MBP", "this is not detached from its owner");
			new Exception().printStackTrace();
		}

		addToFree(buffer);
	}

	public synchronized MediaBuffer acquire(boolean overwritable) {
		MediaBuffer buffer = null;

		buffer = freeBuffers.pollFirst();

		if (buffer == null) {
			// Without expansion, an empty free list makes acquire return null. With expansion, the
			// new buffer joins allBuffers and count rises, so toString matches the real total.
			if (config.expandable) {
				buffer = createBuffer();
				allBuffers.add(buffer);

				config.count++;
				Log.i("MBP", "increase buffer : [type : " + config.type + "] [count : " + config.count + "]");
			}
		}

		if (buffer != null) {
			// overwritable becomes the buffer's cancelable flag, which MediaBuffer.compareBuffer
			// uses to mark older buffers inactive.
			buffer.setCancelable(overwritable);
			buffer.setReady(false);
		}

		return buffer;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("MBP=[");

		sb.append(" capacity=").append(config.capacity);
		sb.append(", count=").append(config.count);
		sb.append("]");

		return sb.toString();
	}

	private static final class PoolConfig implements Cloneable {
		int capacity = 0;
		int count = 0;

		byte type = -1;
		int priority = -1;
		boolean expandable = false;

		@Override
		public Object clone() throws CloneNotSupportedException {
			return copy();
		}

		public PoolConfig() {
			super();
		}

		public PoolConfig copy() throws CloneNotSupportedException {
			return (PoolConfig) super.clone();
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();

			sb.append("p=[");
			sb.append("capacity=").append(capacity);
			sb.append(", count=").append(count);
			sb.append("]");

			return sb.toString();
		}
	}

	public static class Builder {
		PoolConfig config = new PoolConfig();

		public Builder setType(byte type) {
			config.type = type;
			return this;
		}

		public Builder setCapacity(int capacity) {
			config.capacity = capacity;
			return this;
		}

		public Builder setCount(int count) {
			config.count = count;
			return this;
		}

		public Builder setPriority(int priority) {
			config.priority = priority;
			return this;
		}

		public Builder setExpandable(boolean expandable) {
			config.expandable = expandable;
			return this;
		}

		public BufferPool build() {
			return new BufferPool(config);
		}
	}
}
