package com.dornero.uvs.core.protocol.messages;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceStateHandlerTest {

    @Test
    public void aBluetoothStateIsReadAndTheMessagesLaterElementsAreStillHandled() {
        List<Integer> navigationStates = new ArrayList<>();
        MirroringXmlManager manager = new MirroringXmlManager();
        manager.addHandler(new DeviceStateHandler());
        manager.addHandler(new AppStateHandler(data -> navigationStates.add(data.getNavigationState())));

        manager.parse("<UVS><DeviceState><Bluetooth><State>on</State><Address>00:11:22:33:44:55</Address>"
                + "</Bluetooth></DeviceState><AppState><AppNotification><NavigationAppState>1"
                + "</NavigationAppState></AppNotification></AppState></UVS>", null);

        assertEquals(1, navigationStates.size());
    }
}
