package com.dornero.uvs.core.jar.channel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One message on an entry channel: a 12-byte header (code, 1 for a request or 0 for a response,
 * body length) and the body that Message2.send fills.
 */
public class EntryBuffer {
	private int code;
	private boolean request;
	private final ByteBuffer body;

	public EntryBuffer(int capacity) {
		body = ByteBuffer.allocate(capacity);
	}

	public void setHeaderType(int code, boolean request) {
		this.code = code;
		this.request = request;
	}

	public int getCode() {
		return code;
	}

	public boolean isRequest() {
		return request;
	}

	public ByteBuffer getBody() {
		return body;
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(code);
		out.writeInt(request ? 1 : 0);
		out.writeInt(body.remaining());
		out.write(body.array(), body.arrayOffset() + body.position(), body.remaining());
	}

	/**
	 * Reads the next message; its body is left ready to read.
	 */
	public void readFrom(DataInputStream in) throws IOException {
		code = in.readInt();
		request = in.readInt() != 0;
		int length = in.readInt();
		if (length < 0 || length > body.capacity()) {
			throw new IOException("invalid body length " + length);
		}
		body.clear();
		in.readFully(body.array(), body.arrayOffset(), length);
		body.limit(length);
	}
}
