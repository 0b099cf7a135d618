/*
 * Static factory methods that each build one message type from the uem package. The three create
 * overloads are chosen by argument type alone, so a call's literal decides which message is built.
 */
package com.dornero.uvs.core.protocol;

import com.dornero.uvs.core.message.uem.BooleanStateMessage;
import com.dornero.uvs.core.message.uem.PingMessage;
import com.dornero.uvs.core.message.uem.PrivacyEventMessage;
import com.dornero.uvs.core.message.uem.ScreenLockMessage;
import com.dornero.uvs.core.message.uem.ServerMessage;
import com.dornero.uvs.core.message.uem.XmlMessage;

public final class MessageFactory {
    /**
     * An int picks this overload, so create(5) builds a ping and not a boolean state or XML
     * message.
     */
    public static PingMessage create(int id) {
        return new PingMessage(id);
    }

    public static ScreenLockMessage createLockMessage(int state) {
        return new ScreenLockMessage(state);
    }

    public static PrivacyEventMessage createPrivacyEvent(int code) {
        return new PrivacyEventMessage(code);
    }

    public static ServerMessage getServerMessage(int type, String message) {
        return new ServerMessage(type, message);
    }

    /**
     * create(true) resolves here, while create("...") resolves to the XML overload below.
     */
    public static BooleanStateMessage create(boolean on) {
        return new BooleanStateMessage(on);
    }

    public static XmlMessage create(String xml) {
        return new XmlMessage(xml);
    }
}
