/*
 * Performs the RFB-style handshake on a freshly opened ConnectionSource and fills the shared
 * SinkInfo. handshake() runs the version exchange, the security and authentication exchange, and
 * the server-init write, and the order is required because each step reads what the previous one
 * made the sink send. All I/O runs under a 5000 ms source timeout that is reset to 0 only after
 * all three steps succeed. The authentication step also reads a length-prefixed device-info block,
 * parsed as a binary V1 layout or as XML via SinkInfoXmlParser. It then decrypts a 112-byte reply
 * through UVSNatives to extract MAC, model and brand.
 */
package com.dornero.uvs.core.connection;

import com.dornero.uvs.core.UVSNatives;
import com.dornero.uvs.core.sink.SinkInfo;
import com.dornero.uvs.core.sink.SinkInfoXmlParser;
import com.dornero.uvs.core.connection3.ConnectionSource;
import com.dornero.uvs.core.log.CrashLogger;
import com.dornero.uvs.core.utils.Dimension;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UvsHandshake {
	ConnectionSource source;
	SinkInfo sinkInfo;
	SinkInfoXmlParser parser;
	Dimension dimension;
	
	
	
	public UvsHandshake( ConnectionSource source, SinkInfo sinkInfo, SinkInfoXmlParser parser,
                         Dimension dimension) {
        this.source = source;
        this.sinkInfo = sinkInfo;
        this.parser = parser;
        this.dimension = dimension;
    }

    public void handshake() throws ProtocolException {
		// VNC Handshake with timeout
		source.setTimeout(5000);
		processProtocolVersion();
		processAuthentication();
		processInitialization();
		source.setTimeout(0);
	}

	private boolean processProtocolVersion() throws ProtocolException {
        String serverCheckString;
        final int major = 3;
        final int minor = 8;

        // server -> client
        String clientCheckString = String.format(Locale.US, "RFB %03d.%03d\n", major, minor);
        try {
            byte[] buf = clientCheckString.getBytes("ASCII");
			try {
				source.write(buf, 0, buf.length);
			} catch (ProtocolException e) {
				throw new ProtocolException("processProtocolVersion - fails..");
			}

			// client -> server
            buf = new byte[12];
			try {
				source.read(buf, 0, 12);
			} catch (ProtocolException e) {
				throw new ProtocolException("processProtocolVersion - read fails..");
			}

            serverCheckString = new String(buf);
            CrashLogger.logInfo("UVSInitialization", "Sink RFB version : " + serverCheckString);

            // The pattern checks only the shape; the exact 3.8 match is done below on substrings
            // 4–7 and 8–11. For example, "RFB 003.007\n" passes the pattern but fails the minor
            // comparison.
            Pattern p = Pattern.compile("^RFB [0-9][0-9][0-9]\\.[0-9][0-9][0-9]\\\n");
            Matcher m = p.matcher(serverCheckString);

            if( !m.find()) {
                throw new ProtocolException("processProtocolVersion - not matched pattern");
            }

            String serverMajor = serverCheckString.substring(4,7);
            String serverMinor = serverCheckString.substring(8,11);
            String expectedMajor = String.format(Locale.US, "%03d", major);
            String expectedMinor = String.format(Locale.US, "%03d", minor);
            if( serverMajor.compareTo(expectedMajor) !=0 || serverMinor.compareTo(expectedMinor) != 0) {
                throw new ProtocolException("processProtocolVersion - not matched version");
            }

			return true;
        }
        catch( UnsupportedEncodingException e)
        {
			throw new ProtocolException("processProtocolVersion - " + e);
        }
    }

	private boolean processAuthentication() throws ProtocolException {
		ByteBuffer buffer = ByteBuffer.allocate(120);
		// Writes a count byte followed by the two offered security types; the sink answers with
		// one byte that must equal one of them.
		byte support_cnt = 2;
		byte support_01 = 9;
		byte support_02 = 10;

		buffer.put(support_cnt);
		buffer.put(support_01);
		buffer.put(support_02);

		((Buffer) buffer).flip();
		try {
			source.write(buffer);
		} catch (ProtocolException e) {
			throw new ProtocolException("processAuthentication - send security error");
		}

		((Buffer) buffer).clear();
		byte security_01;
		try {
			source.read(buffer.array(), buffer.arrayOffset(), 1);
			security_01 = buffer.get();
			CrashLogger.logVerbose("UVSInitialization", "processAuthentication - selected security - "
	                + security_01);
		} catch (ProtocolException e) {
			throw new ProtocolException("processAuthentication - read security");
		}

		if (security_01 == support_01 ||
			security_01 == support_02) {
			if (security_01 == support_02) {
				processSecondaryAuth(buffer);
			}
			((Buffer) buffer).position(UVSNatives.encrypt(buffer));
			((Buffer) buffer).flip();
			
			try {
				source.write(buffer);
			} catch (ProtocolException e) {
				throw new ProtocolException("processAuthentication - send key error");
			}
			
			((Buffer) buffer).clear();
			try {
				// The 112-byte encrypted response stays in buffer until it is decrypted after the
				// device info has been read.
				source.read(buffer.array(), buffer.arrayOffset(), 112);
			} catch (ProtocolException e) {
				throw new ProtocolException("processAuthentication - get resoponse error");
			}

			try
			{
				ByteBuffer length_buffer = ByteBuffer.allocate(4);
				source.read(length_buffer.array(), length_buffer.arrayOffset(), 4);
                // Defaults to product type SMARTCAR and protocol 0.0 before any device info
                // arrives, so a length of 0 leaves these defaults in place.
                sinkInfo.setProductType(SinkInfo.ProductType.SMARTCAR.name());
                sinkInfo.setProtocol((short) 0, (short) 0);
				
				// The 4-byte length is read big-endian (the ByteBuffer default). Zero skips device
				// info, negative values or values over 10240 bytes abort, and every failure in
				// this block is rethrown as a ProtocolException.
				int length = length_buffer.getInt();					
				if( length > 0)
				{
					if( length > 10*1024)
					{
						throw new ProtocolException("processAuthentication - too big DeviceInfo");
					}
					
					ByteBuffer data_buffer = ByteBuffer.allocate(length);
					source.read(data_buffer.array(), length_buffer.arrayOffset(), length);
					processDeviceInfo(data_buffer);
				}
				else if( length < 0 )
				{
					throw new ProtocolException("processAuthentication - get ExData : size error");
				}
			}
			catch( ProtocolException e)
			{
				throw new ProtocolException("processAuthentication - get ExData error");
			}
			catch( Exception e) 
			{
				throw new ProtocolException("processAuthentication - exception");
			}


			((Buffer) buffer).clear();
			ByteBuffer vnc_buf_direct = ByteBuffer.allocate(112);
            int authenticationLength = UVSNatives.decrypt(buffer, 112, vnc_buf_direct);
            // A nonzero decrypted length counts as success. Status 0 is written into buffer and
            // the decrypted bytes are limited to that length for parsing; otherwise status 1 is
            // written. The 4-byte status is then flipped and sent, but a parse failure throws
            // before it goes out.
            if (authenticationLength != 0) {
                CrashLogger.logInfo("UVSInitialization", "processAuthentication - Authentication successful");
            	buffer.putInt(0);
            	((Buffer) vnc_buf_direct).position(authenticationLength);
            	((Buffer) vnc_buf_direct).flip();

				parseAuthenticationData(vnc_buf_direct);
            } else {
                CrashLogger.logError("UVSInitialization", "processAuthentication - Authentication "
                        + "data decrytion failure");
            	buffer.putInt(1);
            }            

            ((Buffer) buffer).flip();
			try
			{
				source.write(buffer);
			}
			catch (ProtocolException e)
			{	
				throw new ProtocolException("processAuthentication - send auth result error");
			}
			
			return true;
		}
		else
		{
			throw new ProtocolException("processAuthentication - not supported security : "
                    + security_01);
		}
	}
	
    private void processSecondaryAuth(ByteBuffer buffer) {
		throw new UnsupportedOperationException("not implemented");
	}

	private void processDeviceInfo(ByteBuffer buffer) throws ProtocolException {
        // The first two shorts are the protocol version and select the layout: exactly 1.0 takes
        // the binary V1 path, and any other pair treats the rest as XML.
        int size = buffer.position();
        short protocol_version = buffer.getShort();
        short protocol_ver_min = buffer.getShort();
        CrashLogger.logInfo("UVSInitialization", "processDeviceInfo - size : " + size);
        CrashLogger.logInfo("UVSInitialization", "processDeviceInfo - Protocol Version : "
                + protocol_version + "." + protocol_ver_min);

        sinkInfo.setProtocol(protocol_version, protocol_ver_min);

        if (protocol_version == 1 && protocol_ver_min == 0) {
        	processDeviceInfoV1(protocol_version, protocol_ver_min, buffer);
        } else {
        	processDeviceInfoV2(protocol_version, protocol_ver_min, buffer);
        }
    }

    private void processDeviceInfoV2(short protocolVersion, short protocolSubVersion,
                                     ByteBuffer buffer)
		throws ProtocolException
	{
		byte[] buf = new byte[buffer.remaining()];
		buffer.get(buf);
		String xmlInfo = new String(buf);

		ByteArrayInputStream stream = new ByteArrayInputStream(buf);

        // The XML parser writes into the same SinkInfo passed to the constructor; a false return
        // aborts the handshake.
        if (!parser.parse(stream)) {
            throw new ProtocolException("processDeviceInfoV2 : invalid Sink info ");
        }
    }

    private void processDeviceInfoV1(short protocolVersion, short protocolSubVersion,
                                     ByteBuffer buffer) {
        // V1 layout: a short name length, that many manufacturer bytes, then an optional 3-byte
        // version read only when exactly 3 bytes remain.
        short legacyPacketNameLength = buffer.getShort();
        byte[] buf = new byte[legacyPacketNameLength];
        buffer.get(buf, 0, legacyPacketNameLength);
        String manufacturer = new String(buf);
        sinkInfo.getDetails().setManufacturer(manufacturer);

        if (buffer.remaining() == 3) {
            byte major = buffer.get();
            byte middle = buffer.get();
            byte minor = buffer.get();
            sinkInfo.setVersionParts(major, middle, minor);
        }
    }
	
	private void parseAuthenticationData(ByteBuffer authBytes) throws ProtocolException {
		// The decrypted block must be exactly 70 bytes. From offset 16 it goes to setAuthBytes,
		// bytes 32–37 form the MAC, 38–53 the model, and 54–69 the brand.
		if (authBytes == null || authBytes.limit() != 70) {
			throw new ProtocolException("parseAuthenticationData - Authentication data is not vaild.");
		}

		int offset = authBytes.arrayOffset();

		sinkInfo.setAuthBytes( authBytes.array(), offset + 16);
		// Formatter treats a negative byte as unsigned, so 0xAB prints as "AB", giving MACs like
		// "00-1A-AB-…".
		String mac = String.format("%02X-%02X-%02X-%02X-%02X-%02X", authBytes.array()[offset + 32], authBytes.array()[offset + 33],
				authBytes.array()[offset + 34], authBytes.array()[offset + 35], authBytes.array()[offset + 36], authBytes.array()[offset + 37]);
		sinkInfo.setMac(mac);
		
		byte[] model = new byte[16];
		System.arraycopy(authBytes.array(), offset+38, model, 0, 16);
		try
		{
            String modelName = new String(model, "ASCII").trim();
			sinkInfo.getDetails().setModel(modelName);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			throw new ProtocolException("parseAuthenticationData - model parsing error");
		}
        System.arraycopy(authBytes.array(), offset+54, model, 0, 16);
		try
		{
			String brand = new String(model, "ASCII").trim();
            sinkInfo.getDetails().setBrand(brand);
	        // For protocol codes below 10 the brand also becomes the manufacturer, overriding any
	        // V1 manufacturer string.
	        if (sinkInfo.getProtocolCode() < 10) {
				sinkInfo.getDetails().setManufacturer(brand);
			}
		}
		catch (UnsupportedEncodingException e)
		{
			throw new ProtocolException("parseAuthenticationData - vendor parsing error");
		}
	}

	private boolean processInitialization() throws ProtocolException {
		ByteBuffer buffer = ByteBuffer.allocate(50);
		((Buffer) buffer).clear();
		try
		{
			// One byte is read and logged; its value does not change the reply.
			source.read(buffer.array(), buffer.arrayOffset(), 1);
		}
		catch (ProtocolException e)
		{
				throw new ProtocolException("processInitialization - read client init error");
		}
		CrashLogger.logAssert("UVSInitialization", "processInitialization - client init " + buffer.get());

		byte[] name = { 0x55,0x56,0x53 };

		((Buffer) buffer).clear();
		
		// Width and height are cast to short, so values above 32767 wrap. They are followed by the
		// 16-byte RFB pixel-format block (four bytes, three shorts, six zero bytes), a name length
		// of 3 matching the 3-byte name array, and the name, for 27 bytes in all.
		buffer.putShort((short)this.dimension.getWidth());
		buffer.putShort((short)this.dimension.getHeight());
		buffer.put((byte)0x8);
		buffer.put((byte)0x8);
		buffer.put((byte)0x8);
		buffer.put((byte)0x8);
		buffer.putShort((short)0x100);
		buffer.putShort((short)0x100);
		buffer.putShort((short)0x100);
		buffer.put((byte)0x0);
		buffer.put((byte)0x0);
		buffer.put((byte)0x0);
		buffer.put((byte)0x0);
		buffer.put((byte)0x0);
		buffer.put((byte)0x0);
		buffer.putInt(0x3);
		buffer.put(name);
		((Buffer) buffer).flip();

        CrashLogger.logInfo("UVSInitialization", "processInitialization - UVS ( "
                + this.dimension + " )");

		try
		{
			source.write(buffer);
		}
		catch (ProtocolException e)
		{
			throw new ProtocolException("processInitialization - send server init error");
		}

		return true;
	}
}
