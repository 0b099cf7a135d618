/*
 * Sends an XML string as UTF-8 bytes. payloadSize does the encoding into bytes and fillBuffer
 * writes them, so the two must be called in that order. onRecycled discards the bytes and releases
 * any attached FrameSink.
 */
package com.dornero.uvs.core.uem;

import com.dornero.uvs.core.jar.FrameSink;
import com.dornero.uvs.core.packet.PooledBuffer;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class UemXml extends PooledBuffer {

	String xml;
	byte[] bytes;
	FrameSink attachment = null;
	public UemXml(String xml) {
		this.xml = xml;
		reset();
	}

	@Override
	public String toString() {
		return "UEM : Xml - " + xml;
	}

	@Override
	public int payloadSize() {
		try {
			bytes = xml.getBytes("UTF-8");
			// For "<a/>" (4 bytes) this gives 48, or 52 when an attachment is present.
			int size = bytes.length + 40 + 4; 
			if (this.attachment != null)
				size += 4;
			return size;
		}  catch(UnsupportedEncodingException e) {
			e.printStackTrace();
			bytes = null;
			return 0;
		}
	}

	@Override
	public void fillBuffer(ByteBuffer buffer) {
		// With an attachment the header type is -127 and two lengths follow: the XML byte count
		// and the attachment buffer's limit. Without one the type is -128 with a single length.
		if (this.attachment != null) {
			int frameSize = bytes.length;
			int xmlSize   = attachment.getBuffer().limit();
			writeHeader(buffer, (byte) -127);
			buffer.putInt(frameSize + xmlSize + 4 + 4);
			buffer.putInt(frameSize);
			buffer.putInt(xmlSize);
			buffer.put(bytes);
		} else {
			int frameSize = bytes.length;
			writeHeader(buffer, (byte) -128);
			buffer.putInt(frameSize);
			buffer.put(bytes);
		}
	}

	@Override
	public void onRecycled() {
		bytes = null;
		if (attachment != null) {
			attachment.release();
		}
	}

	@Override
	public FrameSink getExtra() {
		return this.attachment;
	}
}
