/*
 * Packs a screen description of eight ints into a type-80 message. Callers fill a Builder through
 * chained setters, and build() hands it to the constructor, which copies every value. fillBuffer
 * then writes the values in a fixed order after the header, and toString gives the same values in
 * readable form for logs.
 */
package com.dornero.uvs.core.uem;

import com.dornero.uvs.core.packet.PooledBuffer;
import com.dornero.uvs.core.utils.ImageSize;

import java.nio.ByteBuffer;

public class UemScreenConfig extends PooledBuffer {

	private int originalWidth;
	private int originalHeight;
	private int currentWidth;
	private int currentHeight;
	private int viewMode;
	private int rotation;
	private int lock;
	private int quickMode;

	/**
	 * Any setter left uncalled leaves its field at the int default 0, which is what gets sent.
	 */
	public static class Builder {
		int originalWidth;
		int originalHeight;
		int currentWidth;
		int currentHeight;
		int viewMode;
		int rotation;
		int lock;
		int quickMode;

		/**
		 * Width and height are read from the ImageSize, so a null argument throws
		 * NullPointerException here rather than at build().
		 */
		public Builder setOriginalSize(ImageSize imageSize) {
			this.originalWidth = imageSize.getWidth();
			this.originalHeight = imageSize.getHeight();
			return this;
		}
		
		public Builder setCurrentSize(int currentWidth, int currentHeight) {
			this.currentWidth = currentWidth;
			this.currentHeight = currentHeight;
			return this;
		}

		public Builder setViewMode(int viewMode) {
			this.viewMode = viewMode;
			return this;
		}

		public Builder setRotation(int rotation) {
			this.rotation = rotation;
			return this;
		}

		public Builder setLock(int lock) {
			this.lock = lock;
			return this;
		}
		
		public Builder setQuickMode(int quickMode) {
			this.quickMode = quickMode;
			return this;
		}
		
		public UemScreenConfig build() {
			return new UemScreenConfig(this);
		}
	}

	/**
	 * Values are copied, so changing or reusing the Builder afterwards does not alter an instance
	 * already built.
	 */
	public UemScreenConfig(Builder builder) {
		this.originalWidth = builder.originalWidth;
		this.originalHeight = builder.originalHeight;
		this.currentWidth = builder.currentWidth;
		this.currentHeight = builder.currentHeight;
		this.viewMode = builder.viewMode;
		this.rotation = builder.rotation;
		this.lock = builder.lock;
		this.quickMode = builder.quickMode;
		reset();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("UEM( ScreenConfig ) - ");
		
		builder.append("Original FB( ").append(originalWidth).append(", ")
				.append(originalHeight).append(" ), ");
		
		builder.append("Current FB( ").append(currentWidth).append(", ")
				.append(currentHeight).append(" ), ");
		
		builder.append("ViewMode(").append(viewMode).append("), ")
				.append("Rotation(").append(rotation).append("), ")
				.append("Lock(").append(lock).append("), ")
				.append("Quick(").append(quickMode).append(")");

		return builder.toString();
	}

	@Override
	public int payloadSize() {
		return 76;
	}

	@Override
	public void fillBuffer(ByteBuffer buffer) {
		writeHeader(buffer, (byte) 80);
		// 0x20 is 32 bytes, exactly the eight 4-byte ints written below; adding or removing a
		// field means changing this value as well.
		buffer.putInt(0x20);
		buffer.putInt(originalWidth);
		buffer.putInt(originalHeight);
		buffer.putInt(currentWidth);
		buffer.putInt(currentHeight);
		buffer.putInt(viewMode);
		buffer.putInt(rotation);
		buffer.putInt(lock);
		buffer.putInt(quickMode);
	}

	@Override
	public void onRecycled() {
	}
}
