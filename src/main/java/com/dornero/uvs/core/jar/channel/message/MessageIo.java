package com.dornero.uvs.core.jar.channel.message;

import com.dornero.uvs.core.jar.channel.EntryBuffer;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Length-prefixed encoding helpers and the Message2 base shared by every message type.
 */
public class MessageIo
{

	final static Charset utf8 = Charset.forName("UTF-8");

	public static boolean writeString(ByteBuffer out, String text)
	{
		// text must be non-null. The prefix counts UTF-8 bytes, not characters.
		byte[] stringBytes = text.getBytes(utf8);
		int stringBytesLen = stringBytes.length;
		// When the text does not fit with its 4-byte prefix, only the whole characters that fit in
		// what remains are written, and false is returned. Example: 10 bytes left and a 12-byte
		// ASCII text gives prefix 6 followed by 6 bytes. The prefix always matches the bytes written,
		// so readString still decodes it.
		if (out.remaining() < stringBytesLen + 4)
		{
			// partial
			int subLen = out.remaining() - 4;
			while (subLen > 0 && (stringBytes[subLen] & 0xC0) == 0x80)
			{
				subLen--;
			}
			out.putInt(subLen);
			out.put(stringBytes, 0, subLen);
			return false;
		}
		else
		{
			// write full
			out.putInt(stringBytes.length);
			out.put(stringBytes, 0, stringBytes.length);
			return true;
		}
	}

	public static String readString(ByteBuffer in)
	{
		int length = readLength(in);
		byte[] arr = new byte[length];
		in.get(arr);
		return new String(arr, utf8);
	}

	public static boolean writeBytes(ByteBuffer out, byte[] bytes)
	{
		out.putInt(bytes.length);
		out.put(bytes);
		return true;
	}

	public static byte[] readBytes(ByteBuffer in)
	{
		int length = readLength(in);
		byte[] bytes = new byte[length];
		in.get(bytes);
		return bytes;
	}

	private static int readLength(ByteBuffer in)
	{
		int length = in.getInt();
		// Rejects negative or oversized lengths before allocating, so a corrupt prefix cannot
		// demand a huge array.
		if (length < 0 || length > in.remaining())
		{
			throw new BufferUnderflowException();
		}
		return length;
	}

	public static abstract class Message2
	{
		/**
		 * The header is set first. The body is then cleared, filled from position 0 and flipped,
		 * leaving exactly the written bytes ready to read.
		 */
		public void send(EntryBuffer out)
		{
			out.setHeaderType(getCode(), isRequest());
			ByteBuffer buf = out.getBody();
			buf.clear();
			writeTo(buf);
			buf.flip();
		}

		public abstract void writeTo(ByteBuffer body);

		public abstract int getCode();

		public abstract boolean isRequest();
	}

}
