/*
 * Keeps a set of MediaBuffers that all share one capacity, type and priority, for reuse. The
 * Builder fills a PoolConfig, and the constructor copies that config and preallocates count
 * buffers into the free list. acquire() takes the oldest free buffer, or creates one when the list
 * is empty and the pool is growable. Buffers come back through onBufferReleased, which
 * MediaBuffer.recycle calls because the pool is the buffer's release listener. The pending flag is
 * true while a buffer sits in the free list and false while it is handed out.
 */
package com.dornero.uvs.core.mediashare.buffer;

import android.util.Log;

import java.util.LinkedList;

public class BufferPool implements MediaBuffer.BufferListener {
	static public class Builder {
		/**
		 * build() works on a copy of this config, so changing the builder afterwards leaves built
		 * pools alone. Fields that are never set keep the defaults below, and a count of 0 gives
		 * an empty pool.
		 */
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

		public Builder setGrowable(boolean grow) {
			config.growable = grow;
			return this;
		}

		public BufferPool build() {
			return new BufferPool(config);
		}
	}

	private static final class PoolConfig implements Cloneable {
		int capacity;
		int count;
		byte type;
		int priority;
		boolean growable;

		public PoolConfig() {
			this.capacity = 0;
			this.count = 0;
			this.type = -1;
			this.priority = -1;
			this.growable = false;
		}

		@Override
		public Object clone() throws CloneNotSupportedException {
			return copy();
		}

		public PoolConfig copy() throws CloneNotSupportedException {
			return (PoolConfig) super.clone();
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("p=[");
			sb.append("capacity=").append(this.capacity);
			sb.append(", ").append("count=").append(this.count);
			sb.append("]");
			return sb.toString();
		}
	}

	PoolConfig config;

	LinkedList<MediaBuffer> freeBuffers;
	LinkedList<MediaBuffer> allBuffers;

	private BufferPool(PoolConfig config) {
		this.config = null;

		this.freeBuffers = new LinkedList<>();
		this.allBuffers = new LinkedList<>();

		try {
			this.config = config.copy();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		for (int i = 0; i < this.config.count; i++) {
			MediaBuffer mb = createBuffer();
			returnToPool(mb);
			// allBuffers holds every buffer this pool has created, whether free or handed out.
			this.allBuffers.add(mb);
		}
	}

	public int getCapacity() {
		return this.config.capacity;
	}

	private MediaBuffer createBuffer() {
		return new MediaBuffer(this, this.config.type, this.config.priority, this.config.capacity);
	}

	private void returnToPool(MediaBuffer m) {
		m.setPending(true);
		this.freeBuffers.add(m);
	}

	@Override
	public synchronized void onBufferReleased(MediaBuffer m) {
		// A buffer that is still pending is already in the free list. Releasing it again is logged
		// with a stack trace before it is returned.
		if (m.isPending()) {
			Log.e("MBP", "this is not detached from its owner");
			Exception ex = new Exception();
			ex.printStackTrace();
		}
		returnToPool(m);
	}

	public synchronized MediaBuffer acquire(boolean cancelable) {
		MediaBuffer mb = this.freeBuffers.pollFirst();
		// A non-growable pool returns null when it is empty. Growing increases count, so toString
		// reports the total number of buffers created.
		if (mb == null && this.config.growable) {
			mb = createBuffer();
			this.allBuffers.add(mb);
			this.config.count += 1;
			Log.i("MBP", "increase buffer : [type : " + config.type + "] [count : " + config.count + "]");
		}
		if (mb != null) {
			mb.setCancelable(cancelable);
			mb.setPending(false);
		}
		return mb;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("MBP=[ ");
		sb.append("capacity=").append(this.config.capacity);
		sb.append(", count=").append(this.config.count);
		sb.append("]");
		return sb.toString();
	}
}
