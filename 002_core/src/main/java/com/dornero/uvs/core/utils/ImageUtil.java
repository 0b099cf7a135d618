/*
 * Finds the bounds of non-zero content in a raw pixel buffer and writes images to disk.
 * detectContentRect first scans the middle column for the first and last rows with a non-zero
 * byte, then scans the top content row for the first and last non-zero pixels, and joins the two
 * results. Both save methods follow the same file routine: create missing parent folders, delete
 * any existing file, write it, then close the stream in finally. logImageInfo only logs the size,
 * crop, format and stride data of each plane.
 */
package com.dornero.uvs.core.utils;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.Image;
import android.util.Log;

import com.dornero.uvs.carlink.log.CarlinkLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

@TargetApi(android.os.Build.VERSION_CODES.KITKAT)
public class ImageUtil {

	private static String TAG = "UImageUtil";

	/**
	 * buf is read as w by h pixels of bp bytes each, packed with no row padding; the result is
	 * null when the middle column has no non-zero byte.
	 */
	public static Rect detectContentRect(byte[] buf, int w, int h, int bp) {
		Rect verticalBounds = null, horizontalBounds = null;

		verticalBounds = findVerticalBounds(buf, w, h, bp);
		if(verticalBounds == null)
			return null;
		horizontalBounds = findHorizontalBounds(buf, w, bp, verticalBounds.top);
		if(horizontalBounds == null)
			return null;

		return new Rect(horizontalBounds.left, verticalBounds.top, horizontalBounds.right, verticalBounds.bottom);
	}

	public static Rect findVerticalBounds(byte[] buf, int w, int h, int bp) {

		int top = -1, bottom = -1;

		// top
		for(int idx = 0; idx < h; idx ++) {
			boolean pixelDetected = false;
			// Only the pixel at column w/2 of each row is sampled: with w=8 and bp=4, row 2 starts
			// at byte (2*8+4)*4 = 80.
			int startPixelIdx = (idx * w + w / 2) * bp;
			for(int bIdx = 0; bIdx < bp; bIdx ++) {
				if(buf[startPixelIdx + bIdx] != 0) {
					pixelDetected = true;
					break;
				}
			}
			if(pixelDetected) {
				top = idx;
				break;
			}
		}
		if(top < 0)
			return null;

		// bottom
		for(int idx = (h - 1); idx >= 0; idx --) {
			boolean pixelDetected = false;
			int startPixelIdx = (idx * w + w / 2) * bp;
			for(int bIdx = 0; bIdx < bp; bIdx ++) {
				if(buf[startPixelIdx + bIdx] != 0) {
					pixelDetected = true;
					break;
				}
			}
			if(pixelDetected) {
				// bottom is exclusive, one past the last non-zero row, as Rect expects. Once top
				// is found, this loop is sure to stop at row top or below it.
				bottom = idx + 1;
				break;
			}
		}

		return new Rect(0, top, w, bottom);
	}

	public static Rect findHorizontalBounds(byte[] buf, int w, int bp, int top) {

		int left = -1, right = -1;

		// left
		int startPixelIdx = top * w;
		int endPixelIdx = startPixelIdx + w;
		for(int idx = startPixelIdx; idx < endPixelIdx; idx ++) {
			boolean pixelDetected = false;
			int pos = idx * bp;
			for(int bIdx = 0; bIdx < bp; bIdx ++) {
				if(buf[pos + bIdx] != 0) {
					pixelDetected = true;
					break;
				}
			}
			if(pixelDetected) {
				left = idx - startPixelIdx;
				break;
			}
		}
		if(left < 0)
			return null;

		// right
		for(int idx = (endPixelIdx - 1); idx > startPixelIdx; idx --) {
			boolean pixelDetected = false;
			int pos = idx * bp;
			for(int bIdx = 0; bIdx < bp; bIdx ++) {
				if(buf[pos + bIdx] != 0) {
					pixelDetected = true;
					break;
				}
			}
			if(pixelDetected) {
				// right is exclusive like bottom. The Rect returned has zero height, because
				// detectContentRect uses only its horizontal extent.
				right = idx - startPixelIdx + 1;
				break;
			}
		}

		return new Rect(left, top, right, top);
	}

	public static boolean saveImageAsPng(String filepath, Image imgReader) {
		if(imgReader == null) {
			Log.e(TAG, "image reader is null!!");
			return false;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String strDate = sdf.format(new Date());

		File file = new File(filepath);
		File folder = file.getParentFile();
		if(folder != null && !folder.exists()) {
			if(folder.mkdirs() == false) {
				Log.e(TAG, String.format("cannot create directory : %s", filepath));
				return false;
			}
		}
		if(file.exists()) {
			file.delete();
		}
		OutputStream os = null;
		try {
			file.createNewFile();
			os = new FileOutputStream(file);

			Image.Plane[] planes = imgReader.getPlanes();
			ByteBuffer buffer = planes[0].getBuffer();
			int bufferPS = planes[0].getPixelStride();
			int bufferRS = planes[0].getRowStride();
			int pixelStride = bufferPS;
			int rowStride = bufferRS;
			// Row stride can exceed pixelStride*width, so the Bitmap is widened by
			// rowPadding/pixelStride pixels and copyPixelsFromBuffer can take the padded rows as
			// they are. For example, width 100, pixelStride 4 and rowStride 416 give a padding of
			// 16 and a Bitmap 104 pixels wide, and the padding columns end up in the PNG. Only
			// plane 0 is read, and ARGB_8888 is assumed.
			int rowPadding = rowStride - pixelStride * imgReader.getWidth();

			Bitmap bitmap = Bitmap.createBitmap(imgReader.getWidth() + rowPadding / pixelStride, imgReader.getHeight(), Bitmap.Config.ARGB_8888);
			bitmap.copyPixelsFromBuffer(buffer);

			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.close();
			buffer.clear();
			if(bitmap != null) {
				bitmap.recycle();
			}

			Log.i(TAG, String.format("saveImgToPng : %s", filepath));

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if(os != null) {
				try {
					os.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return true;
	}

	public static boolean saveJpegBuffer(String filepath, ByteBuffer buffer, int offset, int length) {
		if(buffer == null) {
			Log.e(TAG, "buffer is null!!");
			return false;
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String strDate = sdf.format(new Date());

		File file = new File(filepath);
		File folder = file.getParentFile();
		if(folder != null && !folder.exists()) {
			if(folder.mkdirs() == false) {
				Log.e(TAG, String.format("cannot create directory : %s", filepath));
				return false;
			}
		}
		if(file.exists()) {
			file.delete();
		}
		OutputStream os = null;
		try {
			file.createNewFile();
			os = new FileOutputStream(file);
			// Writes from the buffer's backing array, and offset counts from arrayOffset, not from
			// position. A buffer with no accessible array throws in array(), and the catch below
			// turns that into false.
			os.write(buffer.array(), buffer.arrayOffset() + offset, length);
			os.close();

			Log.i(TAG, String.format("saveJpegBufferToFile : %s", filepath));

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if(os != null) {
				try {
					os.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return true;
	}

	public static void logImageInfo(Image image) {
		int width = image.getWidth();
		int height = image.getHeight();
		Log.d(TAG, String.format("image info - %d x %d, crop : %s, timestamp : %d, format : %d", width, height, image.getCropRect().toString(), image.getTimestamp(), image.getFormat()));

		Image.Plane[] planes = image.getPlanes();
		if(planes == null) {
			CarlinkLog.log(TAG, "this image no have planes");
			return;
		}

		int planeId = 0;
		for(Image.Plane plane : planes) {
			int bufferPS = plane.getPixelStride();
			int bufferRS = plane.getRowStride();
			ByteBuffer buffer = plane.getBuffer();
			// padding is the row stride minus the pixel stride times the image width, the same
			// formula saveImageAsPng uses.
			Log.d(TAG, String.format("planes[%d] - pixel : %d, stride : %d (%d px), padding : %d, buf cap : %d, buf limit : %d",
					planeId++, bufferPS, bufferRS, (bufferRS / bufferPS), bufferRS - bufferPS * width, buffer.capacity(), buffer.limit()));
		}
	}
}
