/*
 * Reads DeviceState messages that report Bluetooth, Wi-Fi and hotspot status, and writes
 * DeviceState responses for Bluetooth and hotspot. parseDeviceState walks the element. It hands
 * Bluetooth and WiFi blocks to the matching ConnectionType constant, which fills a
 * ConnectionState, and Hotspot blocks to parseHotspot, which fills a HotspotInfo. Results reach
 * the DeviceStateListener only when one is set. The two static builders each produce a UVS
 * document with a single Bluetooth or Hotspot block, using the same child tag names the parser
 * reads.
 */
package com.dornero.uvs.core.protocol.messages;

import android.util.Xml;

import com.dornero.uvs.core.bluetooth.BluetoothInfo;
import com.dornero.uvs.core.connection.DisplayTarget;
import com.dornero.uvs.core.wifi.HotspotInfo;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class DeviceStateHandler implements ElementHandler
{

    public interface DeviceStateListener
    {
        public void onBluetooth(ConnectionState state);

        public void onWifi(ConnectionState state);

        public void onHotspot(HotspotInfo info);
    }

    /**
     * Mutable result of one Bluetooth or WiFi block. ConnectionType.parseState sets error instead
     * of throwing, and parseDeviceState checks it before any callback. toString leaves error out.
     */
    public static class ConnectionState
    {
        private String state;

        private String address;

        private boolean discoverable = false;

        /**
         * Null after a clean parse. Otherwise it holds the XmlPullParserException or IOException
         * that parseState caught.
         */
        private Exception error;

        public void setState(String state)
        {
            this.state = state;
        }

        public void setAddress(String addr)
        {
            address = addr;
        }

        public void setDiscoverable(boolean visible)
        {
            discoverable = visible;
        }

        public String toString()
        {
            return "state : " + state + " address : " + address + " discoverable : "
                    + discoverable;
        }
    }

    /**
     * Checked for null before every callback. When it is null, blocks are still parsed but their
     * results are discarded.
     */
    private DeviceStateListener listener;

    @Override
    public void parse(XmlPullParser parser, DisplayTarget target) throws IOException,
            XmlPullParserException
    {
        parseDeviceState(parser);
    }

    /**
     * Each recognized block is reported as soon as its end tag is read, so a later error in the
     * same message does not undo earlier callbacks.
     */
    private boolean parseDeviceState(XmlPullParser parser) throws IOException,
            XmlPullParserException
    {
        int event = parser.getEventType();
        String tName = parser.getName();

        while ((event == XmlPullParser.END_TAG && tName.equals("DeviceState")) == false)
        {
            if (event == XmlPullParser.START_TAG)
            {
                if (tName.equals("Bluetooth"))
                {
                    // Bluetooth
                    ConnectionState state = new ConnectionState();
                    // parseState prints its own parse and IO errors and records them in the
                    // state. A broken block is reported as a parse error instead of reaching
                    // the listener.
                    ConnectionType.BT.parseState(parser, state);
                    if (state.error != null)
                        throw new XmlPullParserException(state.error.toString(), parser, state.error);
                    if (listener != null)
                        listener.onBluetooth(state);
                }
                else if (tName.equals("WiFi"))
                {
                    // WiFi
                    ConnectionState state = new ConnectionState();
                    // Handled the same way as the Bluetooth branch, but reported through onWifi.
                    ConnectionType.WIFI.parseState(parser, state);
                    if (state.error != null)
                        throw new XmlPullParserException(state.error.toString(), parser, state.error);
                    if (listener != null)
                        listener.onWifi(state);
                }
                else if (tName.equals("Hotspot"))
                {
                    parseHotspot(parser);
                }
            }
            event = parser.next();
            tName = parser.getName();
        }
        return true;
    }

    /**
     * Starts on the Hotspot start tag and gathers every recognized child into one HotspotInfo, and
     * repeated children overwrite earlier values. Here State is read with parseOnOff, while a
     * ConnectionState keeps its State as raw text.
     */
    private void parseHotspot(XmlPullParser parser) throws IOException, XmlPullParserException
    {

        int event = parser.getEventType();
        String tName = parser.getName();

        HotspotInfo info = new HotspotInfo();
        while ((event == XmlPullParser.END_TAG && tName.equals("Hotspot")) == false)
        {
            if (event == XmlPullParser.START_TAG)
            {
                if (tName.equals("State"))
                {
                    info.setEnabled(XmlParseUtils.parseOnOff(parser));
                }
                else if (tName.equals("Address"))
                {
                    info.setMac(XmlParseUtils.parseText(parser));
                }
                else if (tName.equals("SSID"))
                {
                    info.setSsid(XmlParseUtils.parseText(parser));
                }
                else if (tName.equals("Password"))
                {
                    info.setPassword(XmlParseUtils.parseText(parser));
                }
                else if (tName.equals("Type"))
                {
                    info.setSecurityName(XmlParseUtils.parseText(parser));
                }
                else if(tName.equals("ControlPort"))
                {
                    info.setControlPort(XmlParseUtils.parseInt(parser));
                }
            }
            event = parser.next();
            tName = parser.getName();
        }
        // The info is delivered only when HotspotInfo.isValid accepts it and a listener is set.
        // Otherwise the block is dropped without any callback.
        if (info.isValid() && listener != null)
            listener.onHotspot(info);
    }

    /**
     * Each constant carries the element name that ends its loop, so one parseState walk serves
     * both Bluetooth and WiFi blocks.
     */
    private enum ConnectionType
    {
        BT("Bluetooth"), WIFI("WiFi");

        private String tag;

        private ConnectionType(String tag)
        {
            this.tag = tag;
        }

        private String getTag()
        {
            return tag;
        }

        /**
         * Reads State and Address as text and Discoverable through parseBoolean. It never throws:
         * XML and I/O failures are printed and stored in state.error. The walk stops at the point
         * of failure and keeps the fields read so far.
         */
        public void parseState(XmlPullParser parser, ConnectionState state)
        {
            try
            {
                int event = parser.getEventType();
                String tName = parser.getName();
                while ((event == XmlPullParser.END_TAG && tName.equals(getTag())) == false)
                {
                    if (event == XmlPullParser.START_TAG)
                    {
                        if (tName.equals("State"))
                        {
                            state.setState(XmlParseUtils.parseText(parser));
                        }
                        else if (tName.equals("Address"))
                        {
                            state.setAddress(XmlParseUtils.parseText(parser));
                        }
                        else if (tName.equals("Discoverable"))
                        {
                            state.setDiscoverable(XmlParseUtils.parseBoolean(parser));
                        }
                    }
                    event = parser.next();
                    tName = parser.getName();
                }
            }
            catch (XmlPullParserException e)
            {
                e.printStackTrace();
                state.error = e;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                state.error = e;
            }
        }
    }

    /**
     * Writes State as on or off from isEnabled, the MAC as Address, and Discoverable as a boolean
     * tag. Serializer errors are printed and the partial buffer is returned, so the result is
     * never null.
     */
    public static String buildBluetoothXml(BluetoothInfo info)
    {
        XmlSerializer serializer = Xml.newSerializer();
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

        try
        {
            serializer.setOutput(baos, "UTF-8");
            serializer.startDocument("UTF-8", true);

            serializer.startTag(null, "UVS");

            serializer.startTag(null, "DeviceState").attribute(null, "version", "1.0")
                    .attribute(null, "type", "response").attribute(null, "activation", "true");

            serializer.startTag(null, "Bluetooth"); // start Bluetooth

            XmlParseUtils.writeTag(serializer, "State", (info.isEnabled()) ? "on" : "off");
            XmlParseUtils.writeTag(serializer, "Address", info.getMac());
            XmlParseUtils.writeBooleanTag(serializer, "Discoverable", info.isDiscoverable());
            serializer.endTag(null, "Bluetooth"); // end Bluetooth

            serializer.endTag(null, "DeviceState");
            serializer.endTag(null, "UVS");
            serializer.endDocument();
            serializer.flush();
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return baos.toString();
    }
    /**
     * Address, SSID, Password and Type are written only when the hotspot is enabled, and Password
     * is also left out when the security name is exactly NONE. ControlPort is always written. For
     * example, enabled with security NONE gives State on, Address, SSID, Type NONE and
     * ControlPort, while disabled gives just State off and ControlPort.
     */
    public static String buildHotspotXml(HotspotInfo info)
    {
        XmlSerializer serializer = Xml.newSerializer();
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

        try
        {
            serializer.setOutput(baos, "UTF-8");
            serializer.startDocument("UTF-8", true);

            serializer.startTag(null, "UVS");

            serializer.startTag(null, "DeviceState").attribute(null, "version", "1.0")
                    .attribute(null, "type", "response").attribute(null, "activation", "true");

            serializer.startTag(null, "Hotspot"); // start Hotspot

            XmlParseUtils.writeTag(serializer, "State", (info.isEnabled()) ? "on" : "off");
            if(info.isEnabled())
            {
                XmlParseUtils.writeTag(serializer, "Address", info.getMac());
                XmlParseUtils.writeTag(serializer, "SSID", info.getSsid());
                // getSecurityName must be non-null when the hotspot is enabled, because equals is
                // called on it.
                if(false == info.getSecurityName().equals("NONE"))
                    XmlParseUtils.writeTag(serializer, "Password", info.getPassword());
                XmlParseUtils.writeTag(serializer, "Type", info.getSecurityName());
            }
            XmlParseUtils.writeIntTag(serializer, "ControlPort", info.getControlPort());
            serializer.endTag(null, "Hotspot"); // end Hotspot

            serializer.endTag(null, "DeviceState");
            serializer.endTag(null, "UVS");
            serializer.endDocument();
            serializer.flush();
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return baos.toString();
    }

    @Override
    public String getTagName()
    {
        return "DeviceState";
    }

}
