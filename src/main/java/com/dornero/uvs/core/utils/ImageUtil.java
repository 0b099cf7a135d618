/*
 * Works on packed frames and android.media.Image: finds the non-black content rectangle, saves an
 * image plane or a JPEG buffer to a file, and logs an Image's plane layout. getContentBounds runs
 * getVerticalBounds down the centre column, then getHorizontalBounds along the top content row it
 * found. Both save methods create missing parent folders, replace any existing file and return
 * false instead of throwing when writing fails.
 */
package com.dornero.uvs.core.utils;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.Image;
import android.util.Log;

import com.dornero.uvs.carlink.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageUtil {
    
	private static String TAG = "UImageUtil";

    
    /**
     * frameData must be row-major with bytesPerPixel bytes per pixel and no row padding; a pixel
     * counts as content when any of its bytes is nonzero. For an 8 x 6 frame with a one-pixel
     * black border this gives Rect(1, 1, 7, 5); null comes back when the centre column or that top
     * row is all zero.
     */
    public static Rect getContentBounds(byte[] frameData, int frameWidth, int frameHeight, int bytesPerPixel)
    {
    	final Rect verticalBounds = getVerticalBounds(frameData, frameWidth, frameHeight, bytesPerPixel);
    	if (verticalBounds == null)
    		return null;
    	
    	final Rect horizontalBounds = getHorizontalBounds(frameData, frameWidth, bytesPerPixel, verticalBounds.top);
    	if (horizontalBounds == null)
    		return null;
    	
    	Rect contentBounds = new Rect(horizontalBounds.left, 
    			verticalBounds.top, 
    			horizontalBounds.right, 
    			verticalBounds.bottom);    	
    	return contentBounds;
    }
    
    public static Rect getVerticalBounds(byte[] frameData, int frameWidth, int frameHeight, int bytesPerPixel)
    {
    	// Width 8 gives column 4, width 7 gives column 3.
    	final int midCol = frameWidth / 2;
    	int top_index = -1;
    	int bottom_index = -1;
    	
    	// Find top bounds
    	for (int row = 0; row < frameHeight; row++)
    	{    		
	    	boolean nonZero = false;
	    	// Byte offset of the centre pixel of this row: row 2, width 8, 4 bytes per pixel gives
	    	// (16 + 4) * 4 = 80.
	    	final int rowStartIndex = (row * frameWidth + midCol) * bytesPerPixel;
	    	for (int byteIndex = 0; byteIndex < bytesPerPixel; byteIndex++)
	    	{
	    		if (frameData[rowStartIndex + byteIndex] != 0)
	    		{
	    			nonZero = true;
	    			break;
	    		}
    		}
	    	
	    	if (nonZero)
	    	{
	    		top_index = row;
	    		break;
	    	}
    	}
    	
    	// Once a top row is found, the bottom scan is sure to stop at that row or below, so
    	// bottom_index is at least top_index + 1.
    	if (top_index < 0)
    		return null;
    	
    	// Find bottom bounds
    	for (int row = frameHeight - 1; row >= 0; row--)
    	{    		
	    	boolean nonZero = false;
	    	final int rowStartIndex = (row * frameWidth + midCol) * bytesPerPixel;
	    	for (int byteIndex = 0; byteIndex < bytesPerPixel; byteIndex++)
	    	{
	    		if (frameData[rowStartIndex + byteIndex] != 0)
	    		{
	    			nonZero = true;
	    			break;
	    		}
    		}
	    	
	    	if (nonZero)
	    	{
	    		// +1 makes bottom exclusive, as Rect expects.
	    		bottom_index = row + 1;
	    		break;
	    	}
    	}
    	
    	Rect verticalBounds = new Rect(0, top_index, frameWidth, bottom_index);    	
    	return verticalBounds;
    }
    
    public static Rect getHorizontalBounds(byte[] frameData, int frameWidth, int bytesPerPixel, int top_index)
    {
    	// These are pixel indices, not row numbers: the first pixel of row top_index and one past
    	// its last, so top 1 and width 8 give 8 and 16.
    	int startRow = top_index * frameWidth;
    	int endRow = startRow + frameWidth;
    	
    	int left_index = -1;
    	int right_index = -1;
    	
    	// Find left bounds
    	for (int row = startRow; row < endRow; row++)
		{
			boolean nonZero = false;
			final int rowStartIndex = row * bytesPerPixel;
			for (int byteIndex = 0; byteIndex < bytesPerPixel; byteIndex++)
	    	{
	    		if (frameData[rowStartIndex + byteIndex] != 0)
	    		{
	    			nonZero = true;
	    			break;
	    		}
			}
			
			if (nonZero)
	    	{
				// Subtracting startRow turns the pixel index back into a column.
				left_index = row - startRow;
	    		break;
	    	}
		}
    	
    	if (left_index < 0)
    		return null;
    	
    	// Find right bounds
    	for (int row = endRow - 1; row > startRow; row--)
		{
			boolean nonZero = false;
			final int rowStartIndex = row * bytesPerPixel;
			for (int byteIndex = 0; byteIndex < bytesPerPixel; byteIndex++)
	    	{
	    		if (frameData[rowStartIndex + byteIndex] != 0)
	    		{
	    			nonZero = true;
	    			break;
	    		}
			}
			
			if (nonZero)
	    	{
				// Scans from the last column leftward; +1 makes right exclusive.
				right_index = row - startRow + 1;
	    		break;
	    	}
		}
    	
    	// Top and bottom are both top_index, so the height is zero; getContentBounds takes only
    	// left and right from it.
    	Rect horizontalBounds = new Rect(left_index, top_index, right_index, top_index);
    	return horizontalBounds;
    }

    /**
     * Plane 0 is copied as ARGB_8888, so a single-plane 4-byte RGBA image is assumed. Returns false
     * for a null image, a failed mkdirs or when writing throws.
     */
    public static boolean saveImageAsPng(String path, Image image) {

		if(image == null) {
			Log.e(TAG, "image reader is null!!");
			return false;
		}

		new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

		File output=new File(path);

		File parent = output.getParentFile();
		// A bare file name has no parent; an existing parent folder is used as is.
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			Log.e(TAG, String.format("cannot create directory : %s", path));
			return false;
		}

		// The old file is removed so createNewFile starts an empty one.
		if (output.exists() == true)
			output.delete();

		try {
			output.createNewFile();

			OutputStream outputStream = new FileOutputStream(output);
			Bitmap bm = null;
			try {
				Image.Plane[] p = image.getPlanes();
				ByteBuffer buffer = p[0].getBuffer();

				int pixelStride = p[0].getPixelStride();
				// Row padding in bytes: width 1080, pixel stride 4 and row stride 4352 give 32
				// bytes, so the bitmap is 1088 pixels wide to match the buffer, and the saved PNG
				// keeps those extra columns.
				int rowPadding = p[0].getRowStride() - pixelStride * image.getWidth();
				bm = Bitmap.createBitmap(image.getWidth() + rowPadding / pixelStride, image.getHeight(),
						Bitmap.Config.ARGB_8888);

				bm.copyPixelsFromBuffer(buffer);
				bm.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

				// clear resets position and limit so the plane's buffer can be read again.
				buffer.clear();
			} finally {
				// Runs even if compress throws; that exception then reaches the outer catch and
				// the method returns false.
				outputStream.close();

				if(bm != null) {
					bm.recycle();
				}
			}

			Log.i(TAG, String.format("saveImgToPng : %s", path));
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * buffer.array() needs an array-backed, writable buffer. offset counts from the backing
	 * array's start, not from the buffer position. Returns false when writing throws.
	 */
	public static boolean saveJpegBuffer(String path, ByteBuffer buffer, int offset, int size) {

		if(buffer == null) {
			Log.e(TAG, "buffer is null!!");
			return false;
		}

		new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

		File output=new File(path);

		File parent = output.getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			Log.e(TAG, String.format("cannot create directory : %s", path));
			return false;
		}

		if (output.exists() == true)
			output.delete();

		try {
			output.createNewFile();

			OutputStream outputStream = new FileOutputStream(output);

			try {
				// With arrayOffset 0, offset 10 and size 100 this writes array elements 10 to 109.
				outputStream.write(buffer.array(), buffer.arrayOffset() + offset, size);
			} finally {
				outputStream.close();
			}


			Log.i(TAG, String.format("saveJpegBufferToFile : %s", path));
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}


	public static void logImageInfo(Image img) {

		// img must be non-null; it is dereferenced at once.
		int width = img.getWidth();
		int height = img.getHeight();

		Log.d(TAG, String.format("image info - %d x %d, crop : %s, timestamp : %d, format : %d",
				width, height, img.getCropRect().toString(), img.getTimestamp(), img.getFormat()));

		Image.Plane[] planes = img.getPlanes();
		if (planes == null) {
			LogUtils.logVerbose(TAG, "this image no have planes");
			return;
		}

		int planeIndex = 0;
		for (Image.Plane plane : planes) {

			int pixel = plane.getPixelStride();
			int stride = plane.getRowStride();
			ByteBuffer buffer = plane.getBuffer();

			// stride / pixel is the row length in pixels and stride - pixel * width the padding in
			// bytes: pixel 4, stride 4352, width 1080 logs 1088 px and 32.
			Log.d(TAG, String.format("planes[%d] - pixel : %d, stride : %d (%d px), padding : %d, buf cap : %d, buf limit : %d",
					planeIndex, pixel, stride, stride / pixel, stride - (pixel * width), buffer.capacity(), buffer.limit()));

			++planeIndex;
		}
	}
}
