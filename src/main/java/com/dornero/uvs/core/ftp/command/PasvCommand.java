package com.dornero.uvs.core.ftp.command;

import com.dornero.uvs.core.ftp.FtpSession;

import java.net.Inet4Address;
import java.net.InetAddress;

public class PasvCommand extends Command {
	public PasvCommand(FtpSession session) {
		super(session);
	}

	@Override
	public void execute() {
		int port = session.getConnection().openPassiveServer();
		// Ports below 1 are refused with 502 before any address is looked up.
		if (port < 1) {
			session.getConnection().sendLine("502 Couldn't open a port\r\n");
			return;
		}

		/** Convert the dots of address to comma */
		InetAddress ip = session.getConnection().getLocalAddress();
		if (!(ip instanceof Inet4Address)) {
			session.getConnection().sendLine("502 Couldn't open a port\r\n");
			return;
		}
		String quads = ip.getHostAddress().replace('.', ',');

		/**
		 * 227 Entering Passive Mode (h1,h2,h3,h4,p1,p2). where the series of
		 * h1,h2,h3,h4,p1,p2 is the IP address and port number
		 */
		session.getConnection().sendLine(
				"227 Entering Passive Mode (" + quads + "," + (port / 256)
						+ "," + (port % 256) + ")\r\n");
	}
}
