/*
 * Checked exception that carries only a message string to its superclass.
 */
package com.dornero.uvs.core.transport;

public class ShutdownException extends Exception {

	public ShutdownException(String message) {
        super(message);
    }

}
