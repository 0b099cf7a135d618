/*
 * Parses a DeviceControl element and turns its Power, Bluetooth and Hotspot blocks into
 * DeviceControlListener calls. Bluetooth and hotspot callbacks fire immediately while the element
 * is walked. The power request is instead collected in powerOn and powerDelay and reported once,
 * through onPower, after the whole element has parsed. parse resets those fields first, so a
 * message without a Power block still produces onPower(true, 0). An XmlPullParserException calls
 * onError and is rethrown, and onPower is then skipped.
 */
package com.dornero.uvs.core.protocol.messages;

import com.dornero.uvs.core.connection.DisplayTarget;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DeviceControlHandler implements ElementHandler
{
    public interface DeviceControlListener
    {
        public void onPower(boolean on, int delay);

        public void onBluetooth(boolean on);

        public void onHotspot(boolean on);

        public void onDiscoverable(int time);

        public void onError();
    }

    private DeviceControlListener listener;

    /**
     * Holds the power request gathered by parsePower until the onPower call at the end of parse.
     * Both fields are reset at the start of every parse.
     */
    private boolean powerOn;

    private int powerDelay;

    public DeviceControlHandler(DeviceControlListener l)
    {
        listener = l;
    }

    @Override
    public void parse(XmlPullParser parser, DisplayTarget target) throws IOException,
            XmlPullParserException
    {
		powerOn = true;
		powerDelay = 0;
		try
		{
			parseDeviceControl(parser);
			// Runs after all Bluetooth and Hotspot callbacks of the same message, because those
			// are issued during parseDeviceControl.
			listener.onPower(powerOn, powerDelay);
		}
		catch(XmlPullParserException e)
		{
			listener.onError();
			throw e;
		}
        
    }

    private boolean parseDeviceControl(XmlPullParser parser) throws IOException,
            XmlPullParserException
    {
        int event = parser.getEventType();
        String tName = parser.getName();
        while ((event == XmlPullParser.END_TAG && tName.equals("DeviceControl")) == false)
        {
            if (event == XmlPullParser.START_TAG)
            {
                if (tName.equals("Power"))
                {
                    parsePower(parser);
                }
                else if (tName.equals("Bluetooth"))
                {
                    parseBluetooth(parser);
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
     * Starts on the Power start tag. Each Action child overwrites both fields, so when there are
     * several actions the last one wins. For example, <Action time="5">Sleep</Action> leaves
     * powerOn false and powerDelay 5, giving onPower(false, 5).
     */
    private boolean parsePower(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        int event = parser.getEventType();
        String tName = parser.getName();

        while ((event == XmlPullParser.END_TAG && tName.equals("Power")) == false)
        {
            if (event == XmlPullParser.START_TAG)
            {
                if (tName.equals("Action"))
                {
                    String sValue = "0";
                    try
                    {
                        // A missing time attribute means no delay. A non-numeric value becomes an
                        // XmlPullParserException carrying the raw text, which parse then reports
                        // through onError.
                        sValue = parser.getAttributeValue(null, "time");
                        if (null == sValue)
                        {
                            powerDelay = 0;
                        }
                        else
                        {
                            powerDelay = Integer.parseInt(sValue);
                        }
                    }
                    catch (NumberFormatException ne)
                    {
                        throw new XmlPullParserException("invalid time value " + sValue);
                    }

                    String value = XmlParseUtils.parseText(parser);
                    // Only the exact, case-sensitive texts WakeUp and Sleep are accepted. Anything
                    // else throws, and the whole message is abandoned.
                    if (value.equals("WakeUp"))
                    {
                        powerOn = true;
                    }
                    else if (value.equals("Sleep"))
                    {
                        powerOn = false;
                    }
                    else
                    {
                        throw new XmlPullParserException("invalid value : " + value);
                    }
                }
            }
            event = parser.next();
            tName = parser.getName();
        }
        return true;
    }

    /**
     * Each Action child calls onBluetooth with its on/off value, and each Discoverable child calls
     * onDiscoverable with its integer text, in document order.
     */
    private void parseBluetooth(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        int event = parser.getEventType();
        String tName = parser.getName();

        while ((event == XmlPullParser.END_TAG && tName.equals("Bluetooth")) == false)
        {
            if (event == XmlPullParser.START_TAG)
            {
                if (tName.equals("Action"))
                {
                    boolean on = XmlParseUtils.parseOnOff(parser);
                    listener.onBluetooth(on);
                }
                else if (tName.equals("Discoverable"))
                {
                    int time = XmlParseUtils.parseInt(parser);
                    listener.onDiscoverable(time);
                }

            }
            event = parser.next();
            tName = parser.getName();
        }
    }

    /**
     * Reports each Action child through onHotspot. Other children are ignored.
     */
    private void parseHotspot(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        int event = parser.getEventType();
        String tName = parser.getName();

        while ((event == XmlPullParser.END_TAG && tName.equals("Hotspot")) == false)
        {
            if (event == XmlPullParser.START_TAG)
            {
                if (tName.equals("Action"))
                {
                    boolean on = XmlParseUtils.parseOnOff(parser);
                    listener.onHotspot(on);
                }
            }
            event = parser.next();
            tName = parser.getName();
        }
        
    }

    @Override
    public String getTagName()
    {
        return "DeviceControl";
    }

}
