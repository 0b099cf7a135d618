/*
 * Defines the capture request and response messages. Both use type 2 and are told apart by the
 * request flag. The response repeats every request field and adds size. Each class writes its
 * fields in a fixed order, and its decode reads them back in the same order, so adding or
 * reordering a field means changing both methods and both peers together. toString renders each
 * message for logs.
 */
package com.dornero.uvs.core.jar.channel.message;

import java.nio.ByteBuffer;

public class CaptureMessages {

    public static class CaptureRequest extends MessageCodec.Message2
    {
        /**
         * The request has no setters, so outside this package its fields are filled only by
         * decode.
         */
        long captureId;
        int x;
        int y;
        int width;
        int height;
        int angle;
        int quality;
        int format;

        /**
         * Every field stays zero until decode fills it.
         */
        public CaptureRequest() {super();}

        public long getCaptureId() {
            return captureId;
        }
        public int getX() {
            return x;
        }
        public int getY() {
            return y;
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
        public int getFormat() {
            return format;
        }

        @Override
        public int getType() {
            // Shares type 2 with CaptureResponse; isRequest returning true is what marks this one
            // as the request.
            return 2;
        }

        @Override
        public boolean isRequest() {
            return true;
        }

        @Override
        public void encode(ByteBuffer buffer) {

            // The body is 36 bytes: an 8-byte id followed by seven 4-byte ints.
            buffer.putLong(this.captureId);
            buffer.putInt(this.x);
            buffer.putInt(this.y);
            buffer.putInt(this.width);
            buffer.putInt(this.height);
            buffer.putInt(this.angle);
            buffer.putInt(this.quality);
            buffer.putInt(this.format);
        }

        /**
         * Reads from the buffer's current position and advances it by 36 bytes.
         */
        public void decode(ByteBuffer buffer) {

            // The reads must mirror encode exactly; because every int field is the same size,
            // swapping two lines would exchange their values without any error.
            this.captureId = buffer.getLong();
            this.x = buffer.getInt();
            this.y = buffer.getInt();
            this.width = buffer.getInt();
            this.height = buffer.getInt();
            this.angle = buffer.getInt();
            this.quality = buffer.getInt();
            this.format = buffer.getInt();

        }

        /**
         * Builds a one-line summary such as Capture.Request=[id=5,x=0,...] for logging.
         */
        public String toString(){
            StringBuilder builder = new StringBuilder();
            builder.append("Capture.Request=[");
            builder.append("id=").append(this.captureId).append(",");
            builder.append("x=").append(this.x).append(",");
            builder.append("y=").append(this.y).append(",");
            builder.append("width=").append(this.width).append(",");
            builder.append("height=").append(this.height).append(",");
            builder.append("ang=").append(this.angle).append(",");
            builder.append("quality=").append(this.quality).append(",");
            // format is printed under the label type.
            builder.append("type=").append(this.format).append("]");

            return builder.toString();
        }
    }

    public static class CaptureResponse extends MessageCodec.Message2
    {
        long captureId;
        int x;
        int y;
        int width;
        int height;
        int angle;
        int quality;
        int format;
        /**
         * Written last on the wire, which makes the response body 40 bytes.
         */
        int size;

        public CaptureResponse() {super();}

        public long getCaptureId() {
            return captureId;
        }
        public int getX() {
            return x;
        }
        public int getY() {
            return y;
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
        public int getFormat() {
            return format;
        }
        public int getSize() {
            return size;
        }

        /**
         * Sets every field in one call, in the order they are encoded.
         */
        public void setValues(long captureId, int x, int y, int width, int height, int angle, int quality, int format, int size){

            this.captureId = captureId;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.angle = angle;
            this.quality = quality;
            this.format = format;
            this.size = size;
        }

        @Override
        public int getType() {
            // Type 2 matches CaptureRequest, and isRequest returning false marks this one as the
            // reply.
            return 2;
        }

        @Override
        public boolean isRequest() {
            return false;
        }

        @Override
        public void encode(ByteBuffer buffer) {

            // Uses the same layout as the request with size appended, so the first 36 bytes of
            // both bodies match field for field.
            buffer.putLong(this.captureId);
            buffer.putInt(this.x);
            buffer.putInt(this.y);
            buffer.putInt(this.width);
            buffer.putInt(this.height);
            buffer.putInt(this.angle);
            buffer.putInt(this.quality);
            buffer.putInt(this.format);
            buffer.putInt(this.size);
        }

        public void decode(ByteBuffer buffer) {

            // If the buffer holds fewer than 40 bytes, the ByteBuffer getters throw
            // BufferUnderflowException.
            this.captureId = buffer.getLong();
            this.x = buffer.getInt();
            this.y = buffer.getInt();
            this.width = buffer.getInt();
            this.height = buffer.getInt();
            this.angle = buffer.getInt();
            this.quality = buffer.getInt();
            this.format = buffer.getInt();
            this.size = buffer.getInt();

        }

        public String toString(){
            StringBuilder builder = new StringBuilder();
            builder.append("Capture.Response=[");
            builder.append("id=").append(this.captureId).append(",");
            builder.append("x=").append(this.x).append(",");
            builder.append("y=").append(this.y).append(",");
            builder.append("width=").append(this.width).append(",");
            builder.append("height=").append(this.height).append(",");
            builder.append("ang=").append(this.angle).append(",");
            builder.append("quality=").append(this.quality).append(",");
            builder.append("type=").append(this.format).append(",");
            builder.append("size=").append(this.size).append("]");

            return builder.toString();
        }
    }
}
