package com.dornero.uvs.core.sink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SinkInfoXmlParserTest {

    private static ByteArrayInputStream xml(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void headUnitCapabilitiesAreReadAndOtherElementsGoToTheFallback() {
        SinkInfo info = new SinkInfo();
        List<String> others = new ArrayList<>();
        SinkInfoXmlParser parser = new SinkInfoXmlParser(info, p -> {
            others.add(p.getName());
            try {
                p.next();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        assertTrue(parser.parse(xml("<UVS><SinkInfo><DeviceInfo><Manufacturer>Acme</Manufacturer>"
                + "<Display><Resolution width=\"1280\" height=\"720\"/></Display></DeviceInfo></SinkInfo>"
                + "<Extra></Extra></UVS>")));

        assertEquals("Acme", info.getDetails().getManufacturer());
        assertEquals(1280, info.getDetails().getDisplay().getResolution().getWidth());
        assertEquals(720, info.getDetails().getDisplay().getResolution().getHeight());
        assertEquals(List.of("Extra"), others);
    }

    @Test
    public void eachInterfaceMacIsKeptAndAnEmptyInterfaceInfoLeavesTheLaterValuesRead() {
        SinkInfo info = new SinkInfo();

        assertTrue(new SinkInfoXmlParser(info, p -> { }).parse(xml("<UVS><SinkInfo>"
                + "<InterfaceInfo><Interface MAC=\"a\"/><Interface MAC=\"b\"/></InterfaceInfo><InterfaceInfo/>"
                + "<SoftwareInfo><Version>2.1.0</Version></SoftwareInfo></SinkInfo></UVS>")));

        assertEquals(2, info.getAuthEntryCount());
        assertEquals("b", info.getAuthEntry(1));
        assertEquals("2.1.0", info.getVersion());
    }

    @Test
    public void aDocumentWithoutTheUvsRootIsRefused() {
        assertFalse(new SinkInfoXmlParser(new SinkInfo(), p -> { }).parse(xml("<Other/>")));
    }
}
