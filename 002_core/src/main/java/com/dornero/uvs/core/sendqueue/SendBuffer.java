/*
 * Carries one queued send request (a type code, a priority, a timestamp and an optional releasable
 * payload) through a priority queue ordered by priority, then by timestamp. Each buffer belongs to
 * the recycler given at construction: discard releases the payload and hands the buffer back, and
 * reset restores the defaults before reuse. Equality and hashing look only at the type, so any
 * buffer can serve as a match key for queued buffers of the same type.
 */
package com.dornero.uvs.core.sendqueue;

/**
 * SendQueue 입출력을 위한 클래스...(type, priority) 대부분은 BufferPool에서 관리한다.
 * 
 * 
 */

public class SendBuffer implements Comparable {

	/**
	 * Resetting here gives a new buffer the same defaults that a recycled one gets from reset.
	 */
	public SendBuffer(BufferRecycler pool) {
		this.pool = pool;
		reset();
	};

	private boolean inUse; // in-use @priority queue으로 들어간 이후 사용자측에서 받아처리시 사용
	/**
	 * Lower values are taken from the queue first; reset sets 10000.
	 */
	private int priority; // para-0 common-100
	private int type;

	private BufferRecycler pool;
	private Releasable data;
	private long timeStamp;

	public static final int FB_UPDATE = 0; // update request(client -> server)
	public static final int BUFFER = 1; // common BUFFER(client -> server)
	public static final int DESKTOP_SIZE = 2; // desktopSize(client -> server)
	public static final int HID = 3; // HID(client -> server)
	public static final int CMD = 4; // id setting, status & data
										// request(client -> server)

	public static interface Releasable {
		public void release();
	}

	public static interface BufferRecycler {
		public void recycle(SendBuffer send);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("UVSSendBuffer=[");
		builder.append("Type=").append(type).append(", ");
		builder.append("Prior=").append(priority).append(", ");
		builder.append("TimeStamp=").append(timeStamp).append(", ");
		builder.append("Data=").append(data != null ? "Yes" : "null").append("]\n");
		return builder.toString();
	}

	public void reset() {
		setPriority(10000);
		setType(-1);
		setData(null);
		setInUse(false);
	}

	void setInUse(boolean b) {
		inUse = b;
	}

	public boolean isInUse() {
		return inUse;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setData(Releasable data) {
		this.data = data;
	}

	public Releasable getData() {
		return data;
	}

	public void setTimeStamp(long time) {
		this.timeStamp = time;
	}

	/**
	 * Fields are not cleared here; reset restores them before the buffer is reused.
	 */
	public void discard() {
		if (data != null)
			data.release();
		pool.recycle(this);
	}

	/**
	 * < 0 means this < that
	 */
	public int compareWith(SendBuffer that) {
		// Orders by priority, then by earlier timestamp. For example, priorities 0 and 50 give -1,
		// and equal priorities with timestamps 2000 and 1000 give +1. Equal priority and equal
		// timestamp also give -1, so the result is never 0.
		if (this.priority < that.priority)
			return -1;
		else if (this.priority > that.priority)
			return +1;
		else if (this.timeStamp > that.timeStamp)
			return +1; // smaller time = higher p.
		return -1;
	}

	@Override
	public int compareTo(Object another) {
		return compareWith((SendBuffer) another);
	}

	/**
	 * Used when cancelling queued messages
	 */
	@Override
	public int hashCode() {
		return type + 31;
	}

	/**
	 * Used when cancelling queued messages
	 */
	@Override
	public boolean equals(Object obj) {
		// Only type is compared: two buffers of type 0 are equal whatever their priority or data,
		// which lets a buffer with just its type set match queued entries.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SendBuffer other = (SendBuffer) obj;
		if (type != other.type)
			return false;
		return true;
	}

}
