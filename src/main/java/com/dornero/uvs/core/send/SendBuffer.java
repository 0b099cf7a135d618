/*
 * Holds one queued send item: a type code, a priority, an enqueue timestamp, optional Releasable
 * data and a reply flag, plus the recycler that takes the buffer back. Ordering by priority and
 * then timestamp drives the send queue, while equality by type alone lets a probe buffer match
 * every queued item of one type. release frees the data and hands the buffer back to its recycler.
 */
package com.dornero.uvs.core.send;

public class SendBuffer implements Comparable {
	
	static final int TYPE_UPDATEREQUEST = 0;
	static final int TYPE_PAYLOAD = 1;
	static final int TYPE_DESKTOPSIZE = 2;
	static final int TYPE_HID = 3;
	static final int TYPE_SERVERMESSAGE = 4;
	
	

	// Type
	private int type;

	// Priority
	private int priority;

	// TimeStamp
	private long timestamp;

	// Data
	private Releasable data;
	
	//await 
	private boolean awaitReply;

	private BufferRecycler pool;


	public SendBuffer(BufferRecycler pool) {
		this.pool = pool;
		reset();
	}	
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("UVSSendBuffer=[").append("Type=").append(type).append(", ")
				.append("Prior=").append(priority).append(", ")
				.append("TimeStamp=").append(timestamp).append(", ")
				.append("Data=").append(((data != null) ? "Yes" : "null"))
				.append("]\n");
		return sb.toString();
	}

	/**
	 * Priority 10000 and type -1, which matches no TYPE constant, keep a reused buffer from
	 * carrying over a previous item's settings.
	 */
	public void reset() {
		setPriority(10000);
		setType(-1);
		setData(null);
		setAwaitReply(false);
	}

	void setAwaitReply(boolean value) {
		awaitReply = value;
	}

	public boolean isAwaitReply() {
		return awaitReply;
	}


	public void setPriority(int value) {
		priority = value;
	}

	public void setType(int value) {
		type = value;
	}

	public int getType() {
		return type;
	}

	public void setData(Releasable value) {
		data = value;
	}

	public Releasable getData() {
		return data;
	}

	public void setTimestamp(long t) {
		timestamp = t;
	}

	/**
	 * The data is released before the buffer goes back to the recycler; the reference itself is
	 * cleared by reset on the next obtain.
	 */
	public void release() {
		if (data != null) {
			data.releaseData();
		}

		this.pool.recycle(this);
	}

	@Override
	public int compareTo(Object another) {
		return comparePriority((SendBuffer) another);
	}

	/**
	 * A lower priority value sorts first; among equal priorities, a later timestamp sorts after
	 * and every other case returns -1, so the result is never 0. For example, at priority 100,
	 * timestamp 1000 comes before 2000.
	 */
	public int comparePriority(SendBuffer another) {

		final int me = priority;
		final int you = another.priority;

		if (me < you) {
			return -1;
		} else if (me > you)
			return 1;

		if (timestamp > another.timestamp)
			return 1;

		return -1;
	}

	@Override
	public int hashCode() {
		// buffers are equal by type only, so queued buffers can be removed by type
		final int prime = 31;
		int result = 1;
		result = prime * result + type;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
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

	
	public interface Releasable
	{
		public void releaseData();
	}
	
	public interface BufferRecycler
	{
		public void recycle(SendBuffer buffer);
	}
}
