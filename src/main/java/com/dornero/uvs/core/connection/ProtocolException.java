package com.dornero.uvs.core.connection;

/**
 * A read, write or parse failure on a sink connection. The connection that gets it gives up.
 */
public class ProtocolException extends Exception {

	public ProtocolException(String message) {
		super(message);
	}

}
