/*
 * Framebuffer message bodies: a request (code 1) with size, angle, quality and path, a response
 * with the same code that appends a size, a config request (code 0x64) with size, angle and
 * quality, and a hint request (code 0x66) holding a single int. Each body is a run of 4-byte ints
 * that readFrom reads back in the order writeTo wrote them. The request and response share a code
 * and differ only in the header's request flag.
 */
package com.dornero.uvs.core.jar.channel.message;

import com.dornero.uvs.core.jar.channel.message.MessageIo.Message2;

import java.nio.ByteBuffer;

public final class FramebufferMessages
{

	// 0x001 Framebuffer Update
	public static class FramebufferRequest extends Message2
	{
		/**
		 * Wire order is width, height, angle, quality, path; setValues takes its arguments in that
		 * same order.
		 */
		int width;
		int height;
		int angle;
		int quality;
		int path;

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

		public int getPath()
		{
			return path;
		}

		public void setValues(int width, int height, int angle, int quality, int path)
		{
			this.width = width;
			this.height = height;
			this.angle = angle;
			this.quality = quality;
			this.path = path;
		}

		@Override
		public void writeTo(ByteBuffer body)
		{
			// Body is five ints, 20 bytes.
			body.putInt(width);
			body.putInt(height);
			body.putInt(angle);
			body.putInt(quality);
			body.putInt(path);
		}

		public void readFrom(ByteBuffer body)
		{
			// Throws BufferUnderflowException if fewer than 20 bytes remain.
			width = body.getInt();
			height = body.getInt();
			angle = body.getInt();
			quality = body.getInt();
			path = body.getInt();
		}

		@Override
		public boolean isRequest()
		{
			return true;
		}

		@Override
		public int getCode()
		{
			// Shared with FramebufferResponse; only the request flag separates them.
			return 0x0001;
		}

		@Override
		public String toString()
		{
			StringBuilder builder = new StringBuilder();

			// Produces for example
			// "Framebuffer.Request=[width=720,height=1280,ang=0,quality=80,path=1]".
			builder.append("Framebuffer.Request");

			builder.append("=[width=");
			builder.append(width);

			builder.append(",height=");
			builder.append(height);

			builder.append(",ang=");
			builder.append(angle);

			builder.append(",quality=");
			builder.append(quality);

			builder.append(",path=");
			builder.append(path);

			builder.append("]");

			return builder.toString();
		}

	}

	public static class FramebufferResponse extends Message2
	{

		/**
		 * No getters are shown for quality and path; they are set through setValues or readFrom
		 * and appear in toString.
		 */
		int width;
		int height;
		int angle;
		int quality;
		int path;
		int size;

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

		public int getSize()
		{
			return size;
		}

		public void setValues(int width, int height, int angle, int quality, int path, int size)
		{
			this.width = width;
			this.height = height;
			this.angle = angle;
			this.quality = quality;
			this.path = path;
			this.size = size;
		}

		@Override
		public void writeTo(ByteBuffer body)
		{
			// Body is the request's five ints plus size, 24 bytes.
			body.putInt(width);
			body.putInt(height);
			body.putInt(angle);
			body.putInt(quality);
			body.putInt(path);
			body.putInt(size);
		}

		public void readFrom(ByteBuffer body)
		{
			// Throws BufferUnderflowException if fewer than 24 bytes remain.
			width = body.getInt();
			height = body.getInt();
			angle = body.getInt();
			quality = body.getInt();
			path = body.getInt();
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
			// Same code as the request; the request flag set by send decides which one the header
			// names.
			return 0x001;
		}

		@Override
		public String toString()
		{
			StringBuilder builder = new StringBuilder();

			// Matches the request's format with ",size=" added at the end.
			builder.append("Framebuffer.Response");

			builder.append("=[width=");
			builder.append(width);

			builder.append(",height=");
			builder.append(height);

			builder.append(",ang=");
			builder.append(angle);

			builder.append(",quality=");
			builder.append(quality);

			builder.append(",path=");
			builder.append(path);

			builder.append(",size=");
			builder.append(size);

			builder.append("]");

			return builder.toString();
		}

	}
	
	// 0x064 Framebuffer Update configurations
	public static class FramebufferConfig extends Message2 {

		/**
		 * Same first four fields as FramebufferRequest, without path.
		 */
		int width;
		int height;
		int angle;
		int quality;

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public int getAngle() {
			return angle;
		}

		public int getQuality() {
			return quality;
		}

		public void setValues(int width, int height, int angle, int quality) {
			this.width = width;
			this.height = height;
			this.angle = angle;
			this.quality = quality;
		}

		@Override
		public void writeTo(ByteBuffer body) {
			// Body is four ints, 16 bytes.
			body.putInt(width);
			body.putInt(height);
			body.putInt(angle);
			body.putInt(quality);
		}

		public void readFrom(ByteBuffer body) {
			// Throws BufferUnderflowException if fewer than 16 bytes remain.
			width = body.getInt();
			height = body.getInt();
			angle = body.getInt();
			quality = body.getInt();
		}

		@Override
		public boolean isRequest() {
			return true;
		}

		@Override
		public int getCode() {
			// Unlike the frame request and response, this code is used by no other message in this
			// file.
			return 0x0064;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();

			builder.append("Framebuffer.Config");

			builder.append("=[width=");
			builder.append(width);

			builder.append(",height=");
			builder.append(height);

			builder.append(",ang=");
			builder.append(angle);

			builder.append(",quality=");
			builder.append(quality);

			builder.append("]");

			return builder.toString();
		}

	}

	// 0x066
	public static class HintUpdateMessage extends Message2 {

		/**
		 * Kept as an int so the body is a plain 4-byte value; setIncremental writes only 0 or 1.
		 */
		int incremental;

		public boolean isIncremental() {
			// Only exactly 1 counts as true, so a received value of 2 reads as false.
			return this.incremental == 1;
		}

		public void setIncremental(boolean incremental) {
			this.incremental = incremental ? 1 : 0;
		}

		@Override
		public boolean isRequest() {
			return true;
		}

		@Override
		public void writeTo(ByteBuffer body) {
			// Body is 4 bytes.
			body.putInt(incremental);
		}

		public void readFrom(ByteBuffer body) {
			incremental = body.getInt();
		}

		@Override
		public int getCode() {
			return 0x66;
		}

		@Override
		public String toString() {

			StringBuilder builder = new StringBuilder();

			// Prints the raw int, for example "Framebuffer.HintUpdate=[incremental =1]", so a
			// received 2 shows as 2.
			builder.append("Framebuffer.HintUpdate");

			builder.append("=[");

			builder.append("incremental =");
			builder.append(incremental);

			builder.append("]");

			return builder.toString();
		}
	}
	
}
