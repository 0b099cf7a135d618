/*
 * Parses an AppState element into an AppStateData and passes it to the AppStateListener given at
 * construction. parseAppStates consumes events up to the AppState end tag. It reads AppExit
 * directly and hands AppNotification to parseAppNotification, which fills the navigation, speech
 * and phone states. Unless parsing throws, the listener is called once, after the end tag. If no
 * child was recognized, it receives the defaults.
 */
package com.dornero.uvs.core.protocol.messages;

import com.dornero.uvs.core.connection.DisplayTarget;
import com.dornero.uvs.carlink.launcher.SlotInfo;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppStateHandler implements ElementHandler
{

    public interface AppStateListener
    {
        void onAppState(AppStateData data);
    }

    private AppStateListener listener;

    public AppStateHandler(AppStateListener l)
    {
        listener = l;
    }

    @Override
    public void parse(XmlPullParser parser, DisplayTarget target) throws IOException,
            XmlPullParserException
    {
        parseAppStates(parser);
    }

    /**
     * A new AppStateData is created for each call, so values never carry over between messages.
     * When several elements set the same field, the last one read wins.
     */
    private void parseAppStates(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        int event = parser.getEventType();
        String tName = parser.getName();

        AppStateData data = new AppStateData();
        while ((event == XmlPullParser.END_TAG && tName.equals("AppState")) == false)
        {
            if (event == XmlPullParser.START_TAG)
            {
                if (tName.equals("AppNotification"))
                {
                    parseAppNotification(parser, data);
                }
                else if (tName.equals("AppExit"))
                {
                    data.setAppType(XmlParseUtils.parseInt(parser));
                }
            }
            event = parser.next();
            tName = parser.getName();
        }
        listener.onAppState(data);
    }

    private void parseAppNotification(XmlPullParser parser, AppStateData data) throws IOException, XmlPullParserException {
        // Steps from the AppNotification start tag to its first child tag. An empty element lands
        // on its own end tag and leaves all three states unchanged.
        parser.nextTag();
        int event = parser.getEventType();
        String tName = parser.getName();

        while ((event == XmlPullParser.END_TAG && tName.equals("AppNotification")) == false)
        {
            if (event == XmlPullParser.START_TAG)
            {
                if (tName.equals("NavigationAppState"))
                {
                    data.setNavigationState(XmlParseUtils.parseInt(parser));
                }
                else if (tName.equals("SpeechAppState"))
                {
                    data.setSpeechState(XmlParseUtils.parseInt(parser));
                }
                else if (tName.equals("PhoneAppState"))
                {
                    data.setPhoneState(XmlParseUtils.parseInt(parser));
                }
            }
            event = parser.next();
            tName = parser.getName();
        }
    }

    @Override
    public String getTagName()
    {
        return "AppState";
    }

    /**
     * Stores the states as SlotInfo enum values and exposes them as ordinals. The integers callers
     * see therefore follow the declaration order of those SlotInfo enums, and reordering constants
     * there changes them.
     */
    public static class AppStateData
    {
        private SlotInfo.NodeType navigationState = SlotInfo.NodeType.UNKNOWN;

        private SlotInfo.SourceType speechState = SlotInfo.SourceType.UNKNOWN;

        private SlotInfo.ProviderType phoneState = SlotInfo.ProviderType.UNKNOWN;

        /**
         * Has no default value. It stays null until an AppExit with code 0, 1 or 2 is parsed, and
         * getAppType then gives -1.
         */
        private SlotInfo.SlotKind appType;

        /**
         * Maps wire codes 0, 1 and 2 to PROJECTION, NATIVE and UNKNOWN. Any other code leaves the
         * current value, which starts as UNKNOWN. For example, a 7 arriving after a 1 keeps
         * NATIVE.
         */
        public void setNavigationState(int state)
        {
            switch (state)
            {
                case 0:
                    navigationState = SlotInfo.NodeType.PROJECTION;
                    break;
                case 1:
                    navigationState = SlotInfo.NodeType.NATIVE;
                    break;

                case 2:
                    navigationState = SlotInfo.NodeType.UNKNOWN;
                    break;
            }
        }

        /**
         * Uses the same 0/1/2 mapping as setNavigationState, onto SlotInfo.SourceType. Other codes
         * keep the previous value.
         */
        public void setSpeechState(int state)
        {
            switch (state)
            {
                case 0:
                    speechState = SlotInfo.SourceType.PROJECTION;
                    break;
                case 1:
                    speechState = SlotInfo.SourceType.NATIVE;
                    break;

                case 2:
                    speechState = SlotInfo.SourceType.UNKNOWN;
                    break;
            }
        }

        /**
         * Uses the same 0/1/2 mapping, onto SlotInfo.ProviderType. Other codes keep the previous
         * value.
         */
        public void setPhoneState(int state)
        {
            switch (state)
            {
                case 0:
                    phoneState = SlotInfo.ProviderType.PROJECTION;
                    break;
                case 1:
                    phoneState = SlotInfo.ProviderType.NATIVE;
                    break;
                case 2:
                    phoneState = SlotInfo.ProviderType.UNKNOWN;
                    break;
            }
        }

        /**
         * Codes 0, 1 and 2 select NAVIGATION, SPEECH and CALL. Any other code leaves appType as it
         * was.
         */
        public void setAppType(int state)
        {
            switch (state)
            {
                case 0:
                    appType = SlotInfo.SlotKind.NAVIGATION;
                    break;
                case 1:
                    appType = SlotInfo.SlotKind.SPEECH;
                    break;
                case 2:
                    appType = SlotInfo.SlotKind.CALL;
                    break;
            }
        }

        public int getNavigationState()
        {
            return navigationState.ordinal();
        }

        public int getSpeechState()
        {
            return speechState.ordinal();
        }

        public int getPhoneState()
        {
            return phoneState.ordinal();
        }

        public int getAppType()
        {
            return appType == null ? -1 : appType.ordinal();
        }
    }
}
