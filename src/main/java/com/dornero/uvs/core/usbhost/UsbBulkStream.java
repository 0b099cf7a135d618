/*
 * Adapts a device connection and its IN and OUT endpoints to ByteTransport, reading and writing
 * with bulk transfers.
 */
package com.dornero.uvs.core.usbhost;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.dornero.uvs.core.transport.ByteTransport;

import java.io.IOException;

public class UsbBulkStream implements ByteTransport
{
	private UsbDeviceConnection connection;
	private UsbEndpoint inEndpoint;
	private UsbEndpoint outEndpoint;
	
	public UsbBulkStream(UsbDeviceConnection connection, UsbEndpoint in, UsbEndpoint out)
	{
		this.connection = connection;
		this.inEndpoint = in;
		this.outEndpoint = out;
	}
	
	@Override
	public int read(byte[] buf, int off, int len, int timeout)
	throws IOException
	{
		if (this.connection != null && this.inEndpoint != null)
		{
			// Returns bulkTransfer's count directly, which is negative on failure or timeout, so
			// callers must check it rather than expect an exception.
			return connection.bulkTransfer(inEndpoint, buf, off, len, timeout);
		}
		
		throw new IOException("stream was closed.");
	}

	@Override
	public void write(byte[] buf, int off, int len)
	throws IOException
	{
		if (connection == null || outEndpoint == null)
		{
			throw new IOException("stream was closed.");
		}
		
		// A timeout of 0 makes the write wait with no time limit.
		writeBulk(buf, off, len, 0);
	}
	
	public void writeBulk(byte[] buf, int off, int len, int timeout)
	throws IOException
	{
		if (connection == null || outEndpoint == null)
		{
			throw new IOException("stream was closed.");
		}

		int written = connection.bulkTransfer(this.outEndpoint, buf, off, len, timeout);
		// Any short or negative count throws; a 512-byte write returning -1 reports -1 of 512
		// bytes.
		if (written < len)
		{
			throw new IOException("bulk write failed: " + written + " of " + len + " bytes.");
		}
	}
	
	/**
	 * Does nothing; UsbHostConnection.releaseDevice closes the shared connection.
	 */
	@Override
	public void close()
	{
	}
}
