package com.dornero.uvs.core.packet;

import com.dornero.uvs.core.uem.UemEnableFlag;
import com.dornero.uvs.core.uem.UemPing;
import com.dornero.uvs.core.uem.UemPrivacyEvent;
import com.dornero.uvs.core.uem.UemScreenLock;
import com.dornero.uvs.core.uem.UemServerMessage;
import com.dornero.uvs.core.uem.UemXml;

/**
 * Static helpers with one per message type. Each wraps its arguments in a new instance, without
 * pooling or checks.
 */
public final class PacketFactory {
    public static UemPing createPing(int id) {
        return new UemPing(id);
    }

    public static UemScreenLock createScreenLock(int state) {
        return new UemScreenLock(state);
    }

    public static UemPrivacyEvent createPrivacyEvent(int code) {
        return new UemPrivacyEvent(code);
    }

    public static UemServerMessage createServerMessage(int type, String message) {
        return new UemServerMessage(type, message);
    }

    public static UemEnableFlag createEnableFlag(boolean on) {
        return new UemEnableFlag(on);
    }

    public static UemXml createXml(String xml) {
        return new UemXml(xml);
    }
}
