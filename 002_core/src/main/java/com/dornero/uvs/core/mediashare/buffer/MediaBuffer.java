/*
 * Wraps one direct ByteBuffer with the metadata needed to queue and ship a media chunk: a type (0
 * audio, 1 video), priority, sequence, timestamp, and an AudioInfo or VideoBufferInfo for that
 * type. A BufferPool creates and owns each instance, and release() clears the buffer and hands it
 * back to that pool. pack and unpack write and read the metadata as a fixed binary header with no
 * payload. compareBuffer orders buffers by priority and then sequence, and as a side effect marks
 * older cancelable ones inactive.
 */
package com.dornero.uvs.core.mediashare.buffer;

import android.graphics.Rect;
import android.util.Log;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

public class MediaBuffer implements Comparable<Object> {
	private BufferPool owner;
	private BufferPool originalOwner;

	private byte type = -1;
	/**
	 * priority is the current value; defaultPriority is what reset() restores and what
	 * decrementPriority counts down from.
	 */
	private Integer priority = -1;
	private Integer defaultPriority = -1;
	private boolean cancelable = false;
	private boolean active = true;
	private boolean ready = false;
	private Object attachment = null;

	private VideoBufferInfo videoInfo;
	private AudioInfo audioInfo;
	private ByteBuffer data;

	private boolean dirty = false;

	private long sequenceId;
	/**
	 * sequenceId is unique per instance, taken from the shared counter at construction; sequence
	 * is set by callers and is what packing and ordering use.
	 */
	private long sequence;
	private long timestamp;
	private int dataFlags;
	private int dataLength;

	private static AtomicLong sequenceCounter = new AtomicLong(0);

	public static class AudioInfo {
		private int channelCount;
		private int sampleRate;
		private int bitDepth;
		private int trackId;
		private boolean active;

		public void setFormat(int channelCount, int sampleRate, int bitDepth) {
			this.channelCount = channelCount;
			this.sampleRate = sampleRate;
			this.bitDepth = bitDepth;
		}

		public void setTrackId(int trackId) {
			this.trackId = trackId;
		}

		public void setActive(boolean active) {
			this.active = active;
		}

		public int getChannelCount() {
			return channelCount;
		}

		public int getTrackId() {
			return trackId;
		}

		public boolean isActive() {
			return active;
		}

		public void copyFrom(AudioInfo source) {
			this.channelCount = source.channelCount;
			this.sampleRate = source.sampleRate;
			this.bitDepth = source.bitDepth;
			this.trackId = source.trackId;
			this.active = source.active;
		}

		/**
		 * Writes 16 bytes; active is not serialized, though copyFrom copies it.
		 */
		public static void writeTo(AudioInfo info, ByteBuffer out) {
			out.putInt(info.channelCount);
			out.putInt(info.sampleRate);
			out.putInt(info.bitDepth);
			out.putInt(info.trackId);
		}

		public static void readFrom(AudioInfo info, ByteBuffer in) {
			info.channelCount = in.getInt();
			info.sampleRate = in.getInt();
			info.bitDepth = in.getInt();
			info.trackId = in.getInt();
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();

			sb.append("audio=[");
			sb.append("c=").append(channelCount);
			sb.append(",s=").append(sampleRate);
			sb.append(",b=").append(bitDepth);
			sb.append(",tid=").append(trackId);
			sb.append("]");

			return sb.toString();
		}
	}

	public static class VideoBufferInfo {
		private int index;
		private int width;
		private int height;
		private Rect cropRect = new Rect();

		private int rotation;
		private byte scaleMode;

		public void setIndex(int index) {
			this.index = index;
		}

		public void setSize(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public void setCropRect(Rect rect) {
			// Copies the coordinates, so the caller's Rect is not kept.
			cropRect.set(rect);
		}

		public void setRotation(int rotation) {
			this.rotation = rotation;
		}

		public void setScaleMode(byte scaleMode) {
			this.scaleMode = scaleMode;
		}

		/**
		 * Writes 40 bytes: eight ints, the scale mode byte and seven reserved bytes.
		 */
		public static void writeTo(VideoBufferInfo info, ByteBuffer out) {
			out.putInt(info.index);
			out.putInt(info.width);
			out.putInt(info.height);

			out.putInt(info.cropRect.left);
			out.putInt(info.cropRect.top);
			out.putInt(info.cropRect.right);
			out.putInt(info.cropRect.bottom);

			out.putInt(info.rotation);
			out.put(info.scaleMode);

			out.put((byte) 0); // reserved byte
			out.putShort((short) 0); // reserved short
			out.putInt(0); // reserved int
		}

		public static void readFrom(VideoBufferInfo info, ByteBuffer in) {
			info.index = in.getInt();
			info.width = in.getInt();
			info.height = in.getInt();

			info.cropRect.left = in.getInt();
			info.cropRect.top = in.getInt();
			info.cropRect.right = in.getInt();
			info.cropRect.bottom = in.getInt();

			info.rotation = in.getInt();
			info.scaleMode = in.get();

			// The reserved bytes are read and dropped so that in ends right after the 40-byte
			// block, just as writeTo left it.
			in.get();
			in.getShort();
			in.getInt();
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			VideoBufferInfo that = (VideoBufferInfo) o;

			if (index != that.index)
				return false;
			if (width != that.width)
				return false;
			if (height != that.height)
				return false;
			if (!cropRect.equals(that.cropRect))
				return false;
			if (rotation != that.rotation)
				return false;
			return scaleMode == that.scaleMode;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();

			sb.append("video=[");
			sb.append("i=").append(index);
			sb.append(",v=(").append(width).append("x").append(height).append(")");
			sb.append(",cr=(").append(cropRect).append(")");
			sb.append(",r=").append(rotation);
			sb.append(",sm=").append(scaleMode);
			sb.append("]");

			return sb.toString();
		}
	}

	public VideoBufferInfo getVideoInfo() {
		if (type != 1) {
			throw new IllegalStateException("illegal access");
		}

		return videoInfo;
	}

	public AudioInfo getAudioInfo() {
		if (type != 0) {
			throw new IllegalStateException("illegal access");
		}

		return audioInfo;
	}

	public MediaBuffer(BufferPool owner, byte type, int priority, int capacity) {
		super();

		this.sequenceId = sequenceCounter.getAndAdd(1);

		data = ByteBuffer.allocateDirect(capacity);
		videoInfo = new VideoBufferInfo();
		audioInfo = new AudioInfo();

		this.type = type;
		this.defaultPriority = priority;
		this.priority = priority;

		setOwner(owner);
	}

	/**
	 * This form leaves type and both priorities at -1, so getAudioInfo and getVideoInfo throw
	 * until copyMetadata or unpack sets a type.
	 */
	public MediaBuffer(BufferPool owner, int capacity) {
		super();

		this.sequenceId = sequenceCounter.getAndAdd(1);

		data = ByteBuffer.allocateDirect(capacity);
		videoInfo = new VideoBufferInfo();
		audioInfo = new AudioInfo();

		setOwner(owner);
	}

	@Override
	public int compareTo(Object o) {
		return compareBuffer((MediaBuffer) o);
	}

	private void setOwner(BufferPool owner) {
		this.owner = owner;
		this.originalOwner = owner;
	}

	public void copyFrom(MediaBuffer source) {
		copyMetadata(source);

		// copyMetadata has already copied the type, so for an audio source this buffer is type 0
		// too and getAudioInfo passes its check.
		if (source.isOutput()) {
			getAudioInfo().copyFrom(source.getAudioInfo());
		} else {
			Log.e("mb", "NOT IMPLEMENTED!!!!!!!!!!!");
		}
		data.clear();
		// put drains the source, moving its position to its limit. A source with more remaining
		// bytes than this buffer's limit throws BufferOverflowException. flip then leaves this
		// buffer ready to read.
		data.put(source.data);
		data.flip();
	}

	public void copyMetadata(MediaBuffer source) {
		// Copies defaultPriority but not priority, dataFlags or dataLength.
		this.type = source.type;
		this.defaultPriority = source.defaultPriority;
		this.cancelable = source.cancelable;
		this.timestamp = source.timestamp;
		this.sequence = source.sequence;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public boolean isDirty() {
		return this.dirty;
	}

	public int capacity() {
		// Returns the limit, not the allocation size: after clear() it is the full size, and after
		// flip() it is the filled length.
		return data.limit();
	}

	private static long nowMillis() {
		// Monotonic milliseconds from System.nanoTime, not wall-clock time.
		return (System.nanoTime() / (1000 * 1000));
	}

	/**
	 * Sets both the sequence and a timestamp of now.
	 */
	public void setTimestamp(long sequence) {
		setSequenceAndTimestamp(sequence, nowMillis());
	}

	public void setSequenceAndTimestamp(long sequence, long timestamp) {
		this.sequence = sequence;
		this.timestamp = timestamp;
	}

	public void setDurationSince(long startDate) {
		// startDate must be a System.nanoTime value; the result is the elapsed time in
		// milliseconds.
		this.timestamp = ((System.nanoTime() - startDate) / (1000 * 1000));
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public boolean isReady() {
		return this.ready;
	}

	public byte getType() {
		return type;
	}

	public boolean isOutput() {
		return type == 0;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isEmpty() {
		return (data.remaining() == 0);
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void release() {
		// The owner marks the buffer ready again when it goes back on the free list, so a second
		// release before the next acquire reaches the owner's already-ready log.
		reset();

		if (owner != null) {
			owner.onBufferReleased(this);
		}
	}

	public void decrementPriority() {
		// Not cumulative: with a default of 100 every call sets 99, and a default of 0 is left
		// alone.
		if (defaultPriority != 0) {
			priority = defaultPriority - 1;
		}
	}

	private void reset() {
		priority = defaultPriority;

		active = true;
		dirty = false;
		// clear() resets position and limit but leaves the old bytes; cancelable, sequence and
		// timestamp stay until they are overwritten.
		data.clear();
	}

	public ByteBuffer getBuffer() {
		return data;
	}

	private int tempIndex = -1;

	public void setTempIndex(int index) {
		this.tempIndex = index;
	}

	public int getTempIndex() {
		return this.tempIndex;
	}

	/**
	 * The common header is 29 bytes. With audio info a packed header is 45 bytes, with video info
	 * 69. On overflow this restores out's starting position and returns 0. Other types throw after
	 * the common header has been written.
	 */
	public int pack(ByteBuffer out) {
		int result = out.position();

		try {
			// set type
			out.put(type);

			// set priority
			out.putInt(priority.intValue());

			// set sequence
			out.putLong(sequence);

			// set timestamp
			out.putLong(timestamp);

			// set data flags
			out.putInt(dataFlags);

			// set data length
			out.putInt(dataLength);
			
			if (type == 0) {
				AudioInfo.writeTo(audioInfo, out);
			} else if (type == 1) {
				VideoBufferInfo.writeTo(videoInfo, out);
			} else {
				throw new IllegalStateException("cannot be packed");
			}

			result = (out.position() - result);
		} catch (BufferOverflowException e) {
			out.position(result);
			result = 0;
		}

		return result;
	}
	
	public void unpack(ByteBuffer in) {
		// Reads the layout that pack writes, so type becomes whatever the header holds. A short
		// input throws BufferUnderflowException, and the payload in data is not touched.
		type = in.get();
		this.priority = in.getInt();
		this.sequence = in.getLong();
		this.timestamp = in.getLong();
		this.dataFlags = in.getInt();
		this.dataLength = in.getInt();
		
		if (type == 0) {
			AudioInfo.readFrom(audioInfo, in);
		} else if (type == 1) {
			VideoBufferInfo.readFrom(videoInfo, in);
		} else {
			throw new IllegalStateException("cannot be packed");
		}
	}

	public void packVideo() {
		ByteBuffer out = data;
		
		out.clear();
		
		// length prefix, filled in once the video info is written
		out.putInt(0);
		
		// Only checks that this is a video buffer and throws otherwise; the returned value is
		// unused.
		getVideoInfo();
		
		VideoBufferInfo.writeTo(videoInfo, out);
		
		// Writes the length of the video block, 40, into the prefix; position stays at 44 and the
		// buffer is not flipped.
		out.putInt(0, out.position() - 4);
	}

	public int compareBuffer(MediaBuffer o) {
		// Lower priority values sort first.
		int comparePriority = this.priority.compareTo(o.priority);

		int nResult = comparePriority;
		if (comparePriority == 0 && o != this) {
			// Only this buffer's cancelable flag is consulted. Example: with equal priorities,
			// this cancelable at sequence 7 and o at sequence 5, o is marked inactive and this
			// sorts first, so the newest cancelable buffer leads and older ones are flagged.
			if (cancelable) {
				if (this.sequence > o.sequence) {
					o.active = false;
					nResult = -1;
				} else if (this.sequence < o.sequence) {
					this.active = false;
					nResult = 1;
				} else {
					throw new IllegalStateException("same priority , same sequence");
				}
			} else {
				// When not cancelable, older sequences sort first, and equal sequences give 1,
				// never 0.
				if (this.sequence < o.sequence) {
					nResult = -1;
				} else {
					nResult = 1;
				}
			}
		}

		return nResult;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("MediaBuffer=[");
		sb.append("active=").append(active);
		sb.append(", type=").append(type);
		sb.append(", Priority=").append(priority).append("(").append(defaultPriority).append(")");
		sb.append(", sequence=").append(sequence);
		sb.append(", timestamp=").append(timestamp).append("ms");
		sb.append(", cancelable=").append(cancelable);
		sb.append(", size=").append(data.limit());
		sb.append(", temp=").append(tempIndex);
		sb.append("]");

		return sb.toString();
	}

	public interface Listener {
		void onBufferReleased(MediaBuffer buffer);
	}
}
