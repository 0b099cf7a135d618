/*
 * Request and response bodies for a capture, identified by a 64-bit request id, a rectangle (left,
 * top, width, height), an angle, a quality and a type. Both use code 0x002 and differ only in the
 * request flag and the extra size field that the response appends. Fields are written as
 * fixed-width numbers in one order, and each readFrom reads them back in that same order, so
 * writeTo and readFrom must change together. toString labels left and top as x and y.
 */
package com.dornero.uvs.core.jar.channel.message;

import com.dornero.uvs.core.jar.channel.message.MessageIo.Message2;

import java.nio.ByteBuffer;

public class CaptureMessages
{

	public static class CaptureRequest extends Message2
	{
		/**
		 * Same type and position as the response's requestId, so a reply can carry the id of the
		 * request it answers.
		 */
		long requestId;
		int left;
		int top;
		int width;
		int height;
		int angle;
		int quality;
		int type;

		/**
		 * No setter is shown; values are filled by readFrom or by code in this package, since the
		 * fields have package access.
		 */
		public long getRequestId()
		{
			return requestId;
		}

		public int getLeft()
		{
			return left;
		}

		public int getTop()
		{
			return top;
		}

		public int getWidth()
		{
			return width;
		}

		public int getHeight()
		{
			return height;
		}

		public int getAngle()
		{
			return angle;
		}

		public int getQuality()
		{
			return quality;
		}

		public int getType()
		{
			return type;
		}

		@Override
		public void writeTo(ByteBuffer body)
		{
			// Layout is 8 bytes of id plus seven 4-byte ints, 36 bytes in all.
			body.putLong(requestId);
			body.putInt(left);
			body.putInt(top);
			body.putInt(width);
			body.putInt(height);
			body.putInt(angle);
			body.putInt(quality);
			body.putInt(type);
		}

		public void readFrom(ByteBuffer body)
		{
			// ByteBuffer throws BufferUnderflowException if fewer than 36 bytes remain, leaving
			// earlier fields already overwritten.
			requestId = body.getLong();
			left = body.getInt();
			top = body.getInt();
			width = body.getInt();
			height = body.getInt();
			angle = body.getInt();
			quality = body.getInt();
			type = body.getInt();
		}

		@Override
		public boolean isRequest()
		{
			return true;
		}

		@Override
		public int getCode()
		{
			// Shared with CaptureResponse; the header's request flag tells them apart.
			return 0x002;
		}

		@Override
		public String toString()
		{
			StringBuilder builder = new StringBuilder();

			// Produces for example
			// "Capture.Request=[id=7,x=0,y=0,width=720,height=1280,ang=0,quality=80,type=1]".
			builder.append("Capture.Request");

			builder.append("=[id=");
			builder.append(requestId);

			builder.append(",x=");
			builder.append(left);

			builder.append(",y=");
			builder.append(top);

			builder.append(",width=");
			builder.append(width);

			builder.append(",height=");
			builder.append(height);

			builder.append(",ang=");
			builder.append(angle);

			builder.append(",quality=");
			builder.append(quality);

			builder.append(",type=");
			builder.append(type);

			builder.append("]");

			return builder.toString();
		}

	}

	public static class CaptureResponse extends Message2
	{
		long requestId;
		int left;
		int top;
		int width;
		int height;
		int angle;
		int quality;
		int type;
		/**
		 * Written last, after the fields shared with the request.
		 */
		int size;

		public long getRequestId()
		{
			return requestId;
		}

		public int getLeft()
		{
			return left;
		}

		public int getTop()
		{
			return top;
		}

		public int getWidth()
		{
			return width;
		}

		public int getHeight()
		{
			return height;
		}

		public int getAngle()
		{
			return angle;
		}

		public int getQuality()
		{
			return quality;
		}

		public int getType()
		{
			return type;
		}

		public int getSize()
		{
			return size;
		}

		/**
		 * Arguments follow the wire order, so passing them in sequence matches writeTo.
		 */
		public void setValues(long requestId, int left, int top, int width, int height, int angle, int quality, int type, int size)
		{
			this.requestId = requestId;
			this.left = left;
			this.top = top;
			this.width = width;
			this.height = height;
			this.angle = angle;
			this.quality = quality;
			this.type = type;
			this.size = size;
		}

		@Override
		public void writeTo(ByteBuffer body)
		{
			// Layout is the request's 36 bytes plus a 4-byte size, 40 bytes in all.
			body.putLong(requestId);
			body.putInt(left);
			body.putInt(top);
			body.putInt(width);
			body.putInt(height);
			body.putInt(angle);
			body.putInt(quality);
			body.putInt(type);
			body.putInt(size);

		}

		public void readFrom(ByteBuffer body)
		{
			// Throws BufferUnderflowException if fewer than 40 bytes remain.
			requestId = body.getLong();
			left = body.getInt();
			top = body.getInt();
			width = body.getInt();
			height = body.getInt();
			angle = body.getInt();
			quality = body.getInt();
			type = body.getInt();
			size = body.getInt();
		}

		@Override
		public boolean isRequest()
		{
			return false;
		}

		@Override
		public int getCode()
		{
			return 0x002;
		}

		@Override
		public String toString()
		{
			StringBuilder builder = new StringBuilder();

			// Matches the request's format with ",size=" added before the closing bracket.
			builder.append("Capture.Response");

			builder.append("=[id=");
			builder.append(requestId);

			builder.append(",x=");
			builder.append(left);

			builder.append(",y=");
			builder.append(top);

			builder.append(",width=");
			builder.append(width);

			builder.append(",height=");
			builder.append(height);

			builder.append(",ang=");
			builder.append(angle);

			builder.append(",quality=");
			builder.append(quality);

			builder.append(",type=");
			builder.append(type);

			builder.append(",size=");
			builder.append(size);

			builder.append("]");

			return builder.toString();
		}
	}

}
