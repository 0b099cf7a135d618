/*
 * Reads an AppState element into a fresh AppState and passes it to the listener once the AppState
 * end tag is reached. AppExit sets the exit state directly, while an AppNotification block may set
 * the navigation, speech and phone states. Each setter maps 0, 1 and 2 to INACTIVE, ACTIVE and
 * NONE, and the getters report enum ordinals.
 */
package com.dornero.uvs.core.xml;

import com.dornero.uvs.carlink.state.AppStates.ExitState;
import com.dornero.uvs.carlink.state.AppStates.NavigationState;
import com.dornero.uvs.carlink.state.AppStates.PhoneState;
import com.dornero.uvs.carlink.state.AppStates.SpeechState;
import com.dornero.uvs.core.protocol.Connection;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppStateParser implements XmlElementParser {
	/**
	 * Called once per parse, and only if the end tag is reached without an exception.
	 */
	public interface AppStateListener {
		public void onAppState(AppState appState);
	}

	private AppStateListener listener = null;

	public AppStateParser(AppStateListener listener) {
		this.listener = listener;
	}

	@Override
	public String getName() {
		return "AppState";
	}

	@Override
	public void parse(XmlPullParser parser, Connection serverConn) throws IOException, XmlPullParserException {
		parseAppState(parser);
	}

	private void parseAppState(XmlPullParser parser) throws IOException, XmlPullParserException {
		int event = parser.getEventType();
		String tag = parser.getName();

		// States whose elements are absent stay NONE; for example, a document holding only
		// <AppExit>1</AppExit> yields exit ACTIVE and the other three NONE.
		AppState appState = new AppState();

		// tag is null on text events; the && compares it only once the event is known to be an end
		// tag.
		while ((event == XmlPullParser.END_TAG && tag.equals("AppState")) == false) {
			if (event == XmlPullParser.START_TAG) {
				if (tag.equals("AppNotification")) {
					parseNotification(parser, appState);
				}
				else if (tag.equals("AppExit")) {
					appState.setExitState(XmlValues.readInt(parser));
				}
			}

			event = parser.next();
			tag = parser.getName();
		}

		listener.onAppState(appState);
	}

	private void parseNotification(XmlPullParser parser, AppState appState) throws IOException, XmlPullParserException {
		// nextTag moves to the first child, and the loop ends on the AppNotification end tag;
		// unrecognised children are skipped.
		int event = parser.nextTag();
		String tag = parser.getName();

		while ((event == XmlPullParser.END_TAG && tag.equals("AppNotification")) == false) {
			if (event == XmlPullParser.START_TAG) {
				if (tag.equals("NavigationAppState")) {
					appState.setNavigationState(XmlValues.readInt(parser));
				}
				else if (tag.equals("SpeechAppState")) {
					appState.setSpeechState(XmlValues.readInt(parser));
				}
				else if (tag.equals("PhoneAppState")) {
					appState.setPhoneState(XmlValues.readInt(parser));
				}
			}

			event = parser.next();
			tag = parser.getName();
		}
	}

	public static class AppState {
		private SpeechState speechState = SpeechState.NONE;
		private NavigationState navigationState = NavigationState.NONE;
		/**
		 * Defaults to NONE; changed only when an AppExit element supplies 0, 1 or 2.
		 */
		private ExitState exitState = ExitState.NONE;
		private PhoneState phoneState = PhoneState.NONE;

		/**
		 * Values outside 0 to 2 leave the current state unchanged, so sending 7 keeps the previous
		 * value; when an element repeats, the last valid value wins.
		 */
		public void setNavigationState(int state) {
			switch (state) {
			case 0:
				this.navigationState = NavigationState.INACTIVE;
				break;

			case 1:
				this.navigationState = NavigationState.ACTIVE;
				break;

			case 2:
				this.navigationState = NavigationState.NONE;

			default:
				break;
			}
		}

		public void setSpeechState(int state) {
			switch (state) {
			case 0:
				this.speechState = SpeechState.INACTIVE;
				break;

			case 1:
				this.speechState = SpeechState.ACTIVE;
				break;

			case 2:
				this.speechState = SpeechState.NONE;
				break;

			default:
				break;
			}
		}

		public void setPhoneState(int state) {
			switch (state) {
			case 0:
				this.phoneState = PhoneState.INACTIVE;
				break;

			case 1:
				this.phoneState = PhoneState.ACTIVE;
				break;

			case 2:
				this.phoneState = PhoneState.NONE;
				break;

			default:
				break;
			}
		}

		public void setExitState(int state) {
			switch (state) {
			case 0:
				this.exitState = ExitState.INACTIVE;
				break;

			case 1:
				this.exitState = ExitState.ACTIVE;
				break;

			case 2:
				this.exitState = ExitState.NONE;
				break;

			default:
				break;
			}
		}

		/**
		 * These return ordinal(), so the numbers follow the declaration order of the AppStates
		 * enums rather than the 0, 1, 2 wire values; reordering those constants changes them.
		 */
		public int getNavigationState() {
			return navigationState.ordinal();
		}

		public int getSpeechState() {
			return speechState.ordinal();
		}

		public int getPhoneState() {
			return phoneState.ordinal();
		}

		public int getExitState() {
			return exitState.ordinal();
		}
	}
}
