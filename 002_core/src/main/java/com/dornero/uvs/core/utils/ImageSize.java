/*
 * Holds an immutable width and height, taken directly, copied from another size or read from a
 * Rect, with value equality, transpose and aspect-ratio helpers.
 */
package com.dornero.uvs.core.utils;

import android.graphics.Rect;

/**
 * Immutable class for encapsulating image height and width.
 * 
 */
public final class ImageSize {

	private final int width;

	private final int height;

	public ImageSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public ImageSize(ImageSize imgSize) {
		this.width = imgSize.width;
		this.height = imgSize.height;
	}

	public ImageSize(Rect r) {
		this.width = r.width();
		this.height = r.height();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		if (obj instanceof ImageSize) {
			ImageSize that = (ImageSize) obj;
			return this.width == that.width && this.height == that.height;
		}
		return false;
	}

	@Override
	public String toString() {
		return new StringBuilder().append(width).append('x').append(height)
				.toString();
	}

	@Override
	public int hashCode() {
		// Width is rotated by 16 bits before the XOR, so a size and its transpose usually hash
		// differently: 2x3 gives 0x20003 while 3x2 gives 0x30002.
		return height ^ ((width << (Integer.SIZE / 2))
				| (width >>> (Integer.SIZE / 2)));
	}

	public ImageSize transpose() {
		return new ImageSize(height, width);
	}

	public float aspectRatio() {
		// Float division by a zero height gives Infinity, or NaN for 0x0, instead of throwing.
		return ((float) width) / height;
	}

	public boolean isEmpty() {
		return width == 0 && height == 0;
	}
}
