package com.dornero.uvs.core.usb;

public interface PacketQueue {
	void offer(Packet packet);

	Packet poll();
}
