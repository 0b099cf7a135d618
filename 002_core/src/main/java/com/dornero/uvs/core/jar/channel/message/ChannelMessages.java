/*
 * Defines two channel messages. The request, type 600, carries a number and a name. The response,
 * type 601, carries a channel id and a serialized ChannelInfo. Strings and the serialized info
 * travel through MessageCodec as a 4-byte length followed by the bytes, and decode reads them in
 * the order encode wrote them.
 */
package com.dornero.uvs.core.jar.channel.message;

import com.dornero.uvs.core.jar.channel.Connection.ChannelInfo;

import java.nio.ByteBuffer;

public class ChannelMessages {
    public static class NameMessage extends MessageCodec.Message2
    {
        int number;
        String text;

        public NameMessage() {
            super();
        }

        public void set(int number, String name){
            this.number = number;
            this.text = name;

        }

        public int getNumber(){
            return this.number;
        }

        public String getText(){
            return this.text;
        }

        @Override
        public int getType() {return 600;}

        @Override
        public boolean isRequest() {return true;}

        @Override
        public void encode(ByteBuffer buffer) {

            // The body is a 4-byte number, a 4-byte text length and the UTF-8 text, so the name
            // "ab" gives 10 bytes.
            buffer.putInt(this.number);
            MessageCodec.writeString(buffer, text);
        }

        public void decode(ByteBuffer buffer) {

            number = buffer.getInt();
            text = MessageCodec.readString(buffer);

        }
    }

    public static class ChannelInfoMessage extends MessageCodec.Message2 {

        int channelId;
        ChannelInfo channelAddress;
        public ChannelInfoMessage() {
            super();
        }

        public ChannelInfo getChannelAddress(){return this.channelAddress;}
        public void setChannelAddress(ChannelInfo channel, int id){
            this.channelId = id;
            this.channelAddress = channel;
        }

        @Override
        public int getType() {return 601;}

        @Override
        public boolean isRequest() {return false;}

        @Override
        public void encode(ByteBuffer buffer) {

            // A null address throws before anything is written, leaving the buffer untouched.
            if(channelAddress!=null){
                byte[] encodeChannelAddressBytes = ChannelInfo.serialize(channelAddress);
                buffer.putInt(this.channelId);
                // The serialized info is sent as a length-prefixed byte array, so decode knows
                // exactly how many bytes to pass to deserialize.
                MessageCodec.writeBytes(buffer, encodeChannelAddressBytes);
            }else{
                throw new IllegalArgumentException("channel info is null");
            }
        }

        public void decode(ByteBuffer buffer) {

            this.channelId = buffer.getInt();
            // readBytes rejects a negative length, or one larger than the bytes remaining, before
            // it allocates.
            byte[] decodeChannelAddressBytes = MessageCodec.readBytes(buffer);
            this.channelAddress = ChannelInfo.deserialize(decodeChannelAddressBytes);

        }
    }
}
