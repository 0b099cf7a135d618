/*
 * Wraps a heap ByteBuffer payload with a header (type, priority, sequence, timestamp and two
 * params) plus audio or video metadata. The header can be written to another ByteBuffer or rebuilt
 * from one. Type 0 means audio and type 1 means video, and the meta getters, writeTo and readFrom
 * all check it. A buffer's release listener is usually the pool that created it: recycle() resets
 * the mutable state and hands the buffer back. compareTo orders buffers by priority and then by
 * sequence, and with a cancelable buffer it marks the older of two equal-priority buffers
 * inactive.
 */
package com.dornero.uvs.core.mediashare.buffer;

import android.graphics.Rect;
import android.util.Log;

import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

public class MediaBuffer implements Comparable {
	public interface BufferListener {
		public void onBufferReleased(MediaBuffer b);
	}

	static public class VideoMeta {
		private int streamIndex;

		private int width;
		private int height;
		private Rect cropRect;
		private int rotation;
		private byte scaleMode;

		public VideoMeta() {
			this.cropRect = new Rect();
		}

		public void setId(int i) {
			this.streamIndex = i;
		}

		public void setSize(int w, int h) {
			this.width = w;
			this.height = h;
		}

		public void setRotation(int deg) {
			this.rotation = deg;
		}

		public void setBounds(Rect r) {
			this.cropRect.set(r);
		}

		public void setMode(byte scalemode) {
			this.scaleMode = scalemode;
		}

		/**
		 * Writes 40 bytes: eight ints (index, width, height, the four crop edges, rotation), the
		 * scale-mode byte, then a zero byte, a zero short and a zero int. readFrom must consume
		 * exactly this layout.
		 */
		static public void writeTo(VideoMeta vm, ByteBuffer b) {
			b.putInt(vm.streamIndex);
			b.putInt(vm.width);
			b.putInt(vm.height);
			b.putInt(vm.cropRect.left);
			b.putInt(vm.cropRect.top);
			b.putInt(vm.cropRect.right);
			b.putInt(vm.cropRect.bottom);
			b.putInt(vm.rotation);
			b.put(vm.scaleMode);
			b.put((byte) 0);
			b.putShort((short) 0); // padding
			b.putInt(0);
		}

		static public void readFrom(VideoMeta vm, ByteBuffer b) {
			vm.streamIndex = b.getInt();
			vm.width = b.getInt();
			vm.height = b.getInt();
			vm.cropRect.left = b.getInt();
			vm.cropRect.top = b.getInt();
			vm.cropRect.right = b.getInt();
			vm.cropRect.bottom = b.getInt();
			vm.rotation = b.getInt();
			vm.scaleMode = b.get();
			b.get(); // 1 byte padding
			b.getShort(); // 2 bytes padding
			b.getInt(); // reserved
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}
			VideoMeta that = (VideoMeta) obj;
			if (this.streamIndex != that.streamIndex) {
				return false;
			}
			if (this.width != that.width) {
				return false;
			}
			if (this.height != that.height) {
				return false;
			}
			if (!this.cropRect.equals(that.cropRect)) {
				return false;
			}
			if (this.rotation != that.rotation) {
				return false;
			}
			if (this.scaleMode != that.scaleMode) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("video=[");
			sb.append("i=").append(this.streamIndex);
			sb.append(",").append("v=").append("(").append(this.width).append("x").append(this.height).append(")");
			sb.append(",").append("cr=").append("(").append(this.cropRect).append(")");
			sb.append(",").append("r=").append(this.rotation);
			sb.append(",").append("sm=").append(this.scaleMode);
			sb.append("]");
			return sb.toString();
		}
	}

	static public class AudioMeta {
		private int channels;
		private int sampleRate;
		private int bitDepth;
		private int threadId;
		private boolean enabled;

		public void setFormat(int channels, int rate, int bitwidth) {
			this.channels = channels;
			this.sampleRate = rate;
			this.bitDepth = bitwidth;
		}

		public void setTrack(int id) {
			this.threadId = id;
		}

		public void setInitialBlocking(boolean flag) {
			this.enabled = flag;
		}

		public int getChannelMode() {
			return channels;
		}

		public int getTrackIndex() {
			return threadId;
		}

		public boolean isMarked() {
			return enabled;
		}

		public void copyFrom(AudioMeta m) {
			this.channels = m.channels;
			this.sampleRate = m.sampleRate;
			this.bitDepth = m.bitDepth;
			this.threadId = m.threadId;
			this.enabled = m.enabled;
		}

		/**
		 * Writes 16 bytes. The enabled flag set by setInitialBlocking is not written, and readFrom
		 * leaves it unchanged.
		 */
		static public void writeTo(AudioMeta am, ByteBuffer b) {
			b.putInt(am.channels);
			b.putInt(am.sampleRate);
			b.putInt(am.bitDepth);
			b.putInt(am.threadId);
		}

		static public void readFrom(AudioMeta am, ByteBuffer b) {
			am.channels = b.getInt();
			am.sampleRate = b.getInt();
			am.bitDepth = b.getInt();
			am.threadId = b.getInt();
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("audio=[");
			sb.append("c=").append(this.channels);
			sb.append(",").append("s=").append(this.sampleRate);
			sb.append(",").append("b=").append(this.bitDepth);
			sb.append(",").append("tid=").append(this.threadId);
			sb.append("]");
			return sb.toString();
		}
	}

	/**
	 * One counter for all instances: each constructor takes the next value as its id, so ids are
	 * unique within the process and grow in creation order.
	 */
	static private AtomicLong sequenceCounter = new AtomicLong(0);

	private long id;
	private long sequence;
	private Integer basePriority;
	private boolean cancelable;
	/**
	 * common media attributes
	 */
	private byte type;
	private Integer priority;
	private long timestamp; // milliseconds
	private ByteBuffer buffer;

	/**
	 * sub media attributes
	 */
	private VideoMeta videoMeta;
	private AudioMeta audioMeta;

	/**
	 * mutable states
	 */
	private boolean active;
	private boolean pending;

	private BufferListener owner;
	private BufferListener releaseListener;
	private int temp;
	private int param1;
	private int param2;

	private Object tag;
	private boolean dirty;

	/**
	 * Fields get placeholder values first, then type, priority and basePriority are set from the
	 * arguments. bl becomes both owner and release listener.
	 */
	public MediaBuffer(BufferListener bl, byte type, int priority, int capacity) {
		this.type = -1;
		this.temp = -1;
		this.priority = -1;
		this.basePriority = -1;
		this.cancelable = false;
		this.active = true;
		this.pending = false;
		this.tag = null;
		this.dirty = false;
		this.videoMeta = new VideoMeta();
		this.audioMeta = new AudioMeta();

		this.id = sequenceCounter.getAndAdd(1);
		this.buffer = ByteBuffer.allocate(capacity);
		this.type = type;
		this.basePriority = priority;
		this.priority = priority;
		bindListener(bl);
	}

	/**
	 * This form leaves type at -1, so getVideoMeta, getAudioMeta and writeTo throw until
	 * copyHeader or readFrom sets a type. priority also stays -1.
	 */
	public MediaBuffer(BufferListener bl, int capacity) {
		this.type = -1;
		this.temp = -1;
		this.priority = -1;
		this.basePriority = -1;
		this.cancelable = false;
		this.active = true;
		this.pending = false;
		this.tag = null;
		this.dirty = false;
		this.videoMeta = new VideoMeta();
		this.audioMeta = new AudioMeta();

		this.id = sequenceCounter.getAndAdd(1);
		this.buffer = ByteBuffer.allocate(capacity);
		bindListener(bl);
	}

	public VideoMeta getVideoMeta() {
		if (type == 1) {
			return videoMeta;
		}
		throw new IllegalStateException("illegal access");
	}

	public AudioMeta getAudioMeta() {
		if (type == 0) {
			return audioMeta;
		}
		throw new IllegalStateException("illegal access");
	}

	private void bindListener(BufferListener bl) {
		this.releaseListener = bl;
		this.owner = this.releaseListener;
	}

	public void copyFrom(MediaBuffer m) {
		copyHeader(m);
		// Only audio metadata is copied; for any other type an error is logged and this buffer's
		// video meta is left as it was.
		if (m.isAudio()) {
			getAudioMeta().copyFrom(m.getAudioMeta());
		} else {
			Log.e("mb", "NOT IMPLEMENTED!!!!!!!!!!!");
		}
		((Buffer) this.buffer).clear();
		// put consumes m's remaining bytes and moves m's position to its limit. It throws
		// BufferOverflowException if those bytes exceed this capacity. The flip then makes the
		// copy readable from 0 to the copied length.
		this.buffer.put(m.buffer);
		((Buffer) this.buffer).flip();
		return;
	}

	/**
	 * The effective priority is not copied. The copied basePriority takes effect at the next
	 * recycle or lowerPriority call.
	 */
	public void copyHeader(MediaBuffer m) {
		this.type = m.type;
		this.basePriority = m.basePriority;
		this.cancelable = m.cancelable;

		this.timestamp = m.timestamp;
		this.sequence = m.sequence;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public boolean isDirty() {
		return dirty;
	}

	/**
	 * The size is the limit, so it equals the payload length only after a flip; a cleared buffer
	 * reports its full capacity.
	 */
	public int getSize() {
		return this.buffer.limit();
	}

	static private long nowMillis() {
		// Based on the monotonic System.nanoTime clock, so these values can be compared with each
		// other but not with wall-clock time.
		return System.nanoTime() / 1000000L;
	}

	public void stampNow(long seq) {
		setSequenceAndTimestamp(seq, nowMillis());
	}

	public void setSequenceAndTimestamp(long seq, long millisWallclock) {
		this.sequence = seq;
		this.timestamp = millisWallclock;
	}

	public void setElapsedMillis(long nanosSinceBoot) {
		// Stores the milliseconds elapsed since the given System.nanoTime reading. For example, a
		// current reading of 5,000,000,000 ns and an argument of 2,000,000,000 ns give 3000.
		this.timestamp = (System.nanoTime() - nanosSinceBoot) / 1000000L;
	}

	public void setSequence(long seq) {
		this.sequence = seq;
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	public void setPending(boolean state) {
		this.pending = state;
	}

	public boolean isPending() {
		return this.pending;
	}

	public byte getType() {
		return this.type;
	}

	public boolean isAudio() {
		return this.type == 0;
	}

	public boolean isActive() {
		return this.active;
	}

	public boolean isFull() {
		return this.buffer.remaining() == 0;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	/**
	 * State is reset before the listener is told. The pool therefore gets the buffer back with its
	 * base priority, active true, dirty false and a cleared payload.
	 */
	public void recycle() {
		reset();
		if (releaseListener != null) {
			releaseListener.onBufferReleased(this);
		}
	}

	public void lowerPriority() {
		// The priority drops one below the base: 100 becomes 99, repeated calls stay at 99, and a
		// base of 0 is left unchanged.
		if (basePriority != 0) {
			priority = basePriority - 1;
		}
	}

	private void reset() {
		priority = basePriority;
		active = true;
		dirty = false;
		((Buffer) buffer).clear();
	}

	public ByteBuffer getBuffer() {
		return buffer;
	}

	public void setTemp(int temp) {
		this.temp = temp;
	}

	public int getTemp() {
		return temp;
	}

	/**
	 * The header is 1+4+8+8+4+4 = 29 bytes, plus 16 for audio or 40 for video, so 45 or 69. On
	 * overflow b's position is restored and 0 is returned.
	 */
	public int writeTo(ByteBuffer b) {
		int originPos = b.position();
		try {
			b.put(type);
			b.putInt(priority);
			b.putLong(sequence);
			b.putLong(timestamp);
			b.putInt(param1);
			b.putInt(param2);

			if (type == 0) {
				AudioMeta.writeTo(audioMeta, b);
			} else if (type == 1) {
				VideoMeta.writeTo(videoMeta, b);
			} else {
				throw new IllegalStateException("cannot be packed");
			}
			return b.position() - originPos;
		} catch (BufferOverflowException ex) {
			((Buffer) b).position(originPos);
		}
		return 0;
	}

	/**
	 * Reads exactly the layout writeTo produces. An unknown type throws after the header fields
	 * have already been overwritten.
	 */
	public void readFrom(ByteBuffer b) {
		type = b.get();
		priority = b.getInt();
		sequence = b.getLong();
		timestamp = b.getLong();
		param1 = b.getInt();
		param2 = b.getInt();

		if (type == 0) {
			AudioMeta.readFrom(audioMeta, b);
		} else if (type == 1) {
			VideoMeta.readFrom(videoMeta, b);
		} else {
			throw new IllegalStateException("cannot be packed");
		}
	}

	public void pack() {
		ByteBuffer b = this.buffer;
		((Buffer) b).clear();
		// Reserves four bytes for the length prefix, which is written at index 0 once the meta is
		// in place.
		b.putInt(0);
		// Throws IllegalStateException unless type is 1, so only video buffers can be packed.
		getVideoMeta();
		// After the 40-byte meta the position is 44 and the prefix holds 40; the limit stays at
		// capacity.
		VideoMeta.writeTo(videoMeta, b);
		// length prefix excludes the prefix itself
		b.putInt(0, b.position() - 4);
	}

	public int compareOrder(MediaBuffer r) {
		// Lower priority values sort first. When priorities are equal and this buffer is not
		// cancelable, the lower sequence sorts first, and equal sequences return 1. When this
		// buffer is cancelable, the higher sequence sorts first and the other buffer is marked
		// inactive. For example, with both at priority 100, this at sequence 7 and r at 5, the
		// call returns -1 and sets r.active to false. Equal sequences throw. Only this buffer's
		// cancelable flag is checked.
		int c = this.priority.compareTo(r.priority);
		if (c == 0 && r != this) {
			if (!this.cancelable) {
				if (this.sequence < r.sequence) {
					return -1;
				}
			} else {
				if (this.sequence > r.sequence) {
					r.active = false;
					return -1;
				} else if (this.sequence < r.sequence) {
					this.active = false;
					return 1;
				}
				throw new IllegalStateException("same priority , same sequence");
			}
			return 1;
		}
		return c;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("MediaBuffer=[");
		sb.append("active=").append(this.active);
		sb.append(", ").append("type=").append(type);
		sb.append(", ").append("Priority=").append(priority).append("(").append(basePriority).append(")");
		sb.append(", ").append("sequence=").append(this.sequence);
		sb.append(", ").append("timestamp=").append(this.timestamp).append("ms");
		sb.append(", ").append("cancelable=").append(this.cancelable);
		sb.append(", ").append("size=").append(this.buffer.limit());
		sb.append(", ").append("temp=").append(this.temp);
		sb.append("]");
		return sb.toString();
	}

	@Override
	public int compareTo(Object another) {
		// An argument that is not a MediaBuffer fails with ClassCastException.
		return compareOrder((MediaBuffer) another);
	}
}
