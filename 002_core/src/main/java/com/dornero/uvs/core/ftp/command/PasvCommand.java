/*
 * Handles PASV: opens a listening data port and tells the client its IPv4 address and port in the
 * 227 format the client uses to connect.
 */
package com.dornero.uvs.core.ftp.command;

import com.dornero.uvs.core.ftp.SessionThread;

import java.net.Inet4Address;
import java.net.InetAddress;

public class PasvCommand extends UftpTask {

	public PasvCommand(SessionThread session) {
		super(session);
	}

	@Override
	public void execute() {
		int portNumber = session.getConnection().listen();
		if (portNumber < 1) {
			String line = "502 Couldn't open a port\r\n";
			session.getConnection().writeLine(line);
		} else {
			InetAddress addr = session.getConnection().getLocalAddress();
			// The 227 reply can only carry four address bytes, so a non-IPv4 control address is
			// refused.
			if (!(addr instanceof Inet4Address)) {
				String line = "502 Couldn't open a port\r\n";
				session.getConnection().writeLine(line);
			} else {
				// The port is sent as two bytes, high then low; for example port 50000 gives 195
				// and 80, since 195*256+80 = 50000.
				int p1 = portNumber/256;
				int p2 = portNumber%256;
				String ip = addr.getHostAddress().replace('.', ',');
				String line = "227 Entering Passive Mode ("+ip+","+p1+","+p2+")\r\n";
				session.getConnection().writeLine(line);
			}
		}
	}

}
