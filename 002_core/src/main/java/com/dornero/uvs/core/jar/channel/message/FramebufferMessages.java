/*
 * Defines the framebuffer messages: a config request of type 100, a request and response pair
 * sharing type 1, and a hint update request of type 102. Every field is a 4-byte int written in
 * declaration order, and each decode reads the fields back in that same order. A change to one
 * class's layout must therefore be mirrored in its decode and on the peer. The response repeats
 * the request's fields and adds size, and each toString builds a bracketed summary for logs.
 */
package com.dornero.uvs.core.jar.channel.message;

import java.nio.ByteBuffer;

public final class FramebufferMessages
{
	public static class FramebufferConfig extends MessageCodec.Message2
	{
		int width;
		int height;
		int angle;
		int quality;

		/**
		 * Creates a new instance.
		 */
		public FramebufferConfig()
		{
			super();
		}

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

		/**
		 * Sets all four fields together, in their encoded order.
		 */
		public void set(int width, int height, int angle, int quality)
		{
			this.width = width;
			this.height = height;
			this.angle = angle;
			this.quality = quality;
		}

		@Override
		public int getType() {
			return 100;
		}

		@Override
		public boolean isRequest() {
			return true;
		}

		@Override
		public void encode(ByteBuffer buffer)
		{
			// The body is 16 bytes: width, height, angle and quality.
			buffer.putInt(this.width);
			buffer.putInt(this.height);
			buffer.putInt(this.angle);
			buffer.putInt(this.quality);
		}

		public void decode(ByteBuffer buffer)
		{
			this.width = buffer.getInt();
			this.height = buffer.getInt();
			this.angle = buffer.getInt();
			this.quality = buffer.getInt();
		}

		/**
		 * Gives output such as Framebuffer.Config=[width=720,height=1280,ang=0,quality=80].
		 */
		public String toString()
		{
			StringBuilder builder = new StringBuilder();
			builder.append("Framebuffer.Config=[");
			builder.append("width=").append(this.width).append(",");
			builder.append("height=").append(this.height).append(",");
			builder.append("ang=").append(this.angle).append(",");
			builder.append("quality=").append(this.quality).append("]");
			return builder.toString();
		}

	}

	public static class FramebufferRequest extends MessageCodec.Message2
	{
		int width;
		int height;
		int angle;
		int quality;
		int path;

		public FramebufferRequest(){
			super();
		}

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
		public int getPath() {
			return path;
		}

		public void set(int width, int height, int angle, int quality, int path)
		{
			this.width = width;
			this.height = height;
			this.angle = angle;
			this.quality = quality;
			this.path = path;
		}

		@Override
		public int getType(){
			// Shares type 1 with FramebufferResponse; the request flag tells the two apart.
			return 1;
		}

		@Override
		public boolean isRequest(){
			return true;
		}

		@Override
		public void encode(ByteBuffer buffer) {
			// The body is 20 bytes: the config fields followed by path.
			buffer.putInt(this.width);
			buffer.putInt(this.height);
			buffer.putInt(this.angle);
			buffer.putInt(this.quality);
			buffer.putInt(this.path);
		}

		public void decode(ByteBuffer buffer)
		{
			// Reads 20 bytes in the order encode wrote them.
			this.width = buffer.getInt();
			this.height = buffer.getInt();
			this.angle = buffer.getInt();
			this.quality = buffer.getInt();
			this.path = buffer.getInt();
		}

		public String toString()
		{
			StringBuilder builder = new StringBuilder();
			builder.append("Framebuffer.Request=[");
			builder.append("width=").append(this.width).append(",");
			builder.append("height=").append(this.height).append(",");
			builder.append("ang=").append(this.angle).append(",");
			builder.append("quality=").append(this.quality).append(",");
			builder.append("path=").append(this.path).append("]");
			return builder.toString();
		}
	}

	public static class FramebufferResponse extends MessageCodec.Message2
	{
		int width;
		int height;
		int angle;
		int quality;
		int path;
		/**
		 * Written last, which gives a 24-byte body; the other five fields match the request's
		 * layout.
		 */
		int size;

		public FramebufferResponse(){
			super();
		}

		public int getWidth() {
			return width;
		}
		public int getHeight() {
			return height;
		}
		public int getAngle() {
			return angle;
		}

		public int getSize(){
			return size;
		}

		/**
		 * Fills all six fields in their encoded order.
		 */
		public void set(int width, int height, int angle, int quality, int path, int size)
		{
			this.width = width;
			this.height = height;
			this.angle = angle;
			this.quality = quality;
			this.path = path;
			this.size = size;
		}

		@Override
		public int getType(){
			return 1;
		}

		@Override
		public boolean isRequest(){
			return false;
		}

		@Override
		public void encode(ByteBuffer buffer) {
			buffer.putInt(this.width);
			buffer.putInt(this.height);
			buffer.putInt(this.angle);
			buffer.putInt(this.quality);
			buffer.putInt(this.path);
			buffer.putInt(this.size);
		}

		public void decode(ByteBuffer buffer)
		{
			// Decoding needs 24 readable bytes; with fewer, it throws BufferUnderflowException.
			this.width = buffer.getInt();
			this.height = buffer.getInt();
			this.angle = buffer.getInt();
			this.quality = buffer.getInt();
			this.path = buffer.getInt();
			this.size = buffer.getInt();
		}

		public String toString()
		{
			StringBuilder builder = new StringBuilder();
			builder.append("Framebuffer.Response=[");
			builder.append("width=").append(this.width).append(",");
			builder.append("height=").append(this.height).append(",");
			builder.append("ang=").append(this.angle).append(",");
			builder.append("quality=").append(this.quality).append(",");
			builder.append("path=").append(this.path).append(",");
			builder.append("size=").append(this.size).append("]");
			return builder.toString();
		}
	}

	public static class FramebufferHintUpdate extends MessageCodec.Message2
	{
		/**
		 * The boolean is carried as an int: 1 for incremental, 0 otherwise.
		 */
		int incremental;
		public FramebufferHintUpdate()
		{
			super();
		}

		public boolean isIncremental()
		{
			// Only exactly 1 reads as true, so a decoded 2 or -1 yields false.
			return incremental == 1;
		}

		@Override
		public int getType() {
			return 102;
		}

		@Override
		public boolean isRequest() {
			return true;
		}

		public void setIncremental(boolean isIncremental)
		{
			// Maps true to 1 and false to 0, the two values isIncremental distinguishes.
			this.incremental = isIncremental ? 1 : 0 ;
		}

		@Override
		public void encode(ByteBuffer buffer)
		{
			// The body is a single 4-byte int.
			buffer.putInt(this.incremental);
		}

		public void decode(ByteBuffer buffer)
		{
			this.incremental = buffer.getInt();
		}

		public String toString()
		{
			StringBuilder builder = new StringBuilder();
			builder.append("Framebuffer.HintUpdate=[");
			// Prints the raw int, so the log shows 1 or 0 rather than true or false.
			builder.append("incremental =").append(this.incremental).append("]");
			return builder.toString();
		}
	}
}
