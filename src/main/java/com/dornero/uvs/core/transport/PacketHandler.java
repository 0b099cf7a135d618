/*
 * Declares a contract that supplies Packet instances and sends them.
 */
package com.dornero.uvs.core.transport;

public interface PacketHandler {
	void sendPacket(Packet packet);

	Packet allocatePacket();
}
