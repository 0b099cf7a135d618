/*
 * Reads a sink's capability document from an XML stream and writes each recognised value straight
 * into the SinkInfo given to the constructor, including its DeviceInfo parts. The public parse
 * sets up an Android pull parser and descends through one private method per element level: UVS,
 * then SinkInfo, then DeviceInfo, AuthInfo, SoftwareInfo and InterfaceInfo with their own nested
 * readers. Each nested reader starts on its element's start tag and advances to that element's end
 * tag, so the caller's next() steps past it. UVS children other than SinkInfo go to the
 * ElementHandler, and leaf text is converted by XmlValues.
 */
package com.dornero.uvs.core.sink;

import android.util.Log;
import android.util.Xml;

import com.dornero.uvs.core.sink.DeviceInfo.DisplayInfo;
import com.dornero.uvs.core.sink.DeviceInfo.MultimediaInfo;
import com.dornero.uvs.core.sink.DeviceInfo.TouchInfo;
import com.dornero.uvs.core.mediashare.AudioUtils;
import com.dornero.uvs.core.xml.XmlValues;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Each parse call writes into the same SinkInfo, so parsing a second document overwrites matching
 * fields and calls addAuthId again for each Interface element.
 */
public class SinkInfoXmlParser {

	private static final String TAG = "SinkInfoXmlParser";
	/**
	 * Passing null as the namespace to require() makes it skip the namespace check and compare
	 * only the event type and the name.
	 */
	private static final String namespace = null;

	/**
	 * Receives the parser positioned on the start tag of any UVS child other than SinkInfo. It
	 * must advance to that element's end tag before returning, because parseUvs treats the next
	 * END_TAG it meets as the end of UVS.
	 */
	public interface ElementHandler {

		void parse(XmlPullParser parser);
	}
	/**
	 * Target of every value read; fields are written as soon as each element is read, so a parse
	 * that fails part way leaves the earlier values in place.
	 */
	SinkInfo sinkInfo;
	ElementHandler handler;

	public SinkInfoXmlParser(SinkInfo info, ElementHandler handler) {
		this.sinkInfo = info;
		this.handler = handler;
	}

	/**
	 * Returns true when parsing reaches the end of UVS without an exception, and false when the
	 * stream cannot be read or the XML breaks the expected structure; those exceptions are
	 * printed, not rethrown. A null handler causes a NullPointerException, which is not caught, as
	 * soon as a UVS child other than SinkInfo appears.
	 */
	public boolean parse(InputStream in) {
		boolean result = false;
		Log.i(TAG, "Parser start.....");
		try {
			XmlPullParser parser = Xml.newPullParser();
			// With namespace processing off, getName returns names as written, prefix included, so
			// a prefixed tag such as "x:Type" matches none of the constants below.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, "UTF-8");
			// nextTag skips whitespace to the first tag and throws on other text; parseUvs then
			// requires that tag to be the UVS start tag, so any other root makes parse return
			// false.
			parser.nextTag();
			result = parseUvs(parser);

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Walks the direct children of UVS. The loop stops at the first END_TAG that next() returns,
	 * so each child reader must leave the parser on its own end tag; the following next() then
	 * steps past it.
	 */
	private boolean parseUvs(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, _sType_UVS);
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			if (name.equals(_sType_SinkInfo)) {
				parseSinkInfo(parser);
			} else {
				handler.parse(parser);
			}
		}

		// Failures only arrive as exceptions, so reaching this line always means true.
		return true;
	}

	/**
	 * Same loop shape as parseUvs: only start tags are dispatched, and text and whitespace between
	 * children are skipped. The ProtocolVersion text is stored through setAuthId.
	 */
	private boolean parseSinkInfo(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, _sType_SinkInfo);
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			if (name.equals(_sType_ProtocolVersion)) {
				sinkInfo.setAuthId(XmlValues.readText(parser));
			} else if (name.equals(_sType_DeviceInfo)) {
				parseDeviceInfo(parser);
			} else if (name.equals(_sType_AuthInfo)) {
				parseAuthInfo(parser);
			} else if (name.equals(_sType_SoftwareInfo)) {
				parseSoftwareInfo(parser);
			} else if (name.equals(_sType_InterfaceInfo)) {
				parseInterfaceInfo(parser);
			}
		}

		return true;
	}

	/**
	 * Fills the SinkInfo's DeviceInfo in place. The loop starts on DeviceInfo's own start tag,
	 * which matches no child name, and runs until DeviceInfo's end tag; end tags of children such
	 * as Manufacturer do not stop it because the name must match too. Product and brand have no
	 * element here, so they keep their constructor defaults.
	 */
	private void parseDeviceInfo(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, _sType_DeviceInfo);
		DeviceInfo info = sinkInfo.getCapabilities();

		int eventType = parser.getEventType();
		String name = parser.getName();
		// For text events getName is null, but the && stops before name.equals is reached, since
		// eventType is not END_TAG.
		while (!(eventType == XmlPullParser.END_TAG && name.equals(_sType_DeviceInfo))) {
			if (eventType == XmlPullParser.START_TAG) {
				if (name.equals(_sType_Manufacturer)) {
					info.setManufacturer(XmlValues.readText(parser));
				} else if (name.equals(_sType_VendorCode)) {
					info.setVendorCode(XmlValues.readText(parser));
				} else if (name.equals(_sType_OSType)) {
					info.setOsType(XmlValues.readText(parser));
				} else if (name.equals(_sType_OSVersion)) {
					info.setOsVersion(XmlValues.readText(parser));
				} else if (name.equals(_sType_CountryCode)) {
					info.setCountryCode(XmlValues.readText(parser));
				} else if (name.equals(_sType_Display)) {
					parseDisplay(parser);
				} else if (name.equals(_sType_Input)) {
					parseInput(parser);
				} else if (name.equals(_sType_Multimedia)) {
					parseMultimedia(parser);
				}
			}

			eventType = parser.next();
			name = parser.getName();
		}
	}

	/**
	 * Reads Resolution as a size and Orientation and DisplaySize as integers, each through
	 * XmlValues; missing children leave the DisplayInfo defaults, for example 800 by 480.
	 */
	private void parseDisplay(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, _sType_Display);
		DisplayInfo info = sinkInfo.getCapabilities().getDisplayInfo();

		int eventType = parser.getEventType();
		String name = parser.getName();
		while (!(eventType == XmlPullParser.END_TAG && name.equals(_sType_Display))) {
			if (eventType == XmlPullParser.START_TAG) {
				if (name.equals(_sType_Resolution)) {
					// readSize builds the ImageSize that replaces the default resolution object.
					info.setResolution(XmlValues.readSize(parser));
				} else if (name.equals(_sType_Orientation)) {
					info.setOrientation(XmlValues.readInt(parser));
				} else if (name.equals(_sType_DisplaySize)) {
					info.setDisplaySize(XmlValues.readInt(parser));
				}
			}

			eventType = parser.next();
			name = parser.getName();
		}
	}

	/**
	 * Only Touch is looked at inside Input; other input kinds are passed over.
	 */
	private void parseInput(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, _sType_Input);
		DisplayInfo info = sinkInfo.getCapabilities().getDisplayInfo();

		int eventType = parser.getEventType();
		String name = parser.getName();
		while (!(eventType == XmlPullParser.END_TAG && name.equals(_sType_Input))) {
			if (eventType == XmlPullParser.START_TAG) {
				if (name.equals(_sType_Touch)) {
					parseTouch(parser);
				}
			}

			eventType = parser.next();
			name = parser.getName();
		}
	}

	/**
	 * The Type here is the touch type, kept apart from the SoftwareInfo and AuthInfo Type elements
	 * because each is read only by its own parent's method.
	 */
	private void parseTouch(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, _sType_Touch);
		TouchInfo info = sinkInfo.getCapabilities().getTouchInfo();

		int eventType = parser.getEventType();
		String name = parser.getName();
		while (!(eventType == XmlPullParser.END_TAG && name.equals(_sType_Touch))) {
			if (eventType == XmlPullParser.START_TAG) {
				if (name.equals(_sType_Type)) {
					info.setType(XmlValues.readInt(parser));
				} else if (name.equals(_sType_MultiTouch)) {
					parseMultiTouch(parser);
				}
			}

			eventType = parser.next();
			name = parser.getName();
		}
	}

	/**
	 * Support sets the multi-touch flag and MaxInput sets the touch count, which otherwise stays
	 * 1.
	 */
	private void parseMultiTouch(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, _sType_MultiTouch);
		TouchInfo info = sinkInfo.getCapabilities().getTouchInfo();

		int eventType = parser.getEventType();
		String name = parser.getName();
		while (!(eventType == XmlPullParser.END_TAG && name.equals(_sType_MultiTouch))) {
			if (eventType == XmlPullParser.START_TAG) {
				if (name.equals(_sType_Support)) {
					info.setMultiTouch(XmlValues.readBoolean(parser));
				} else if (name.equals(_sType_MaxInput)) {
					info.setMaxInput(XmlValues.readInt(parser));
				}
			}

			eventType = parser.next();
			name = parser.getName();
		}
	}

	/**
	 * Only GPU is looked at inside Multimedia; its Scaler and Rotator flags land in the
	 * MultimediaInfo.
	 */
	private void parseMultimedia(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, _sType_Multimedia);
		TouchInfo info = sinkInfo.getCapabilities().getTouchInfo();

		int eventType = parser.getEventType();
		String name = parser.getName();
		while (!(eventType == XmlPullParser.END_TAG && name.equals(_sType_Multimedia))) {
			if (eventType == XmlPullParser.START_TAG) {
				if (name.equals(_sType_GPU)) {
					parseGpu(parser);
				}
			}

			eventType = parser.next();
			name = parser.getName();
		}
	}

	/**
	 * Scaler and Rotator are read as booleans into the MultimediaInfo; any that are absent stay
	 * false.
	 */
	private void parseGpu(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, _sType_GPU);
		MultimediaInfo info = sinkInfo.getCapabilities().getMultimediaInfo();

		int eventType = parser.getEventType();
		String name = parser.getName();
		while (!(eventType == XmlPullParser.END_TAG && name.equals(_sType_GPU))) {
			if (eventType == XmlPullParser.START_TAG) {
				if (name.equals(_sType_Scaler)) {
					info.setScaler(XmlValues.readBoolean(parser));
				} else if (name.equals(_sType_Rotator)) {
					info.setRotator(XmlValues.readBoolean(parser));
				}
			}

			eventType = parser.next();
			name = parser.getName();
		}
	}

	/**
	 * Type gives the auth type as an integer and Length is stored with setRawLength; both are read
	 * with XmlValues.readInt.
	 */
	private void parseAuthInfo(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, _sType_AuthInfo);

		int eventType = parser.getEventType();
		String name = parser.getName();
		while (!(eventType == XmlPullParser.END_TAG && name.equals(_sType_AuthInfo))) {
			if (eventType == XmlPullParser.START_TAG) {
				if (name.equals(_sType_Type)) {
					sinkInfo.setAuthType(XmlValues.readInt(parser));
				} else if (name.equals(_sType_Length)) {
					sinkInfo.setRawLength(XmlValues.readInt(parser));
				}

			}
			eventType = parser.next();
			name = parser.getName();
		}
	}

	/**
	 * Called only from parseSinkInfo on the SoftwareInfo start tag, so it starts there without a
	 * require() check. SupportMediaShare here and Support inside MediaShare both call
	 * setMediaShare, so whichever comes later in the document wins; for example SupportMediaShare
	 * true followed by MediaShare with Support false leaves it false.
	 */
	private void parseSoftwareInfo(XmlPullParser parser) throws IOException, XmlPullParserException {
		int eventType = parser.getEventType();
		String name = parser.getName();
		while (!(eventType == XmlPullParser.END_TAG && name.equals(_sType_SoftwareInfo))) {
			if (eventType == XmlPullParser.START_TAG) {
				if (name.equals(_sType_Type)) {
					sinkInfo.setDeviceType(XmlValues.readText(parser));
				} else if (name.equals(_sType_Subtype)) {
					sinkInfo.setSubType(XmlValues.readText(parser));
				} else if (name.equals(_sType_Version)) {
					sinkInfo.setVersion(XmlValues.readText(parser));
				} else if (name.equals(_sType_SupportMediaShare)) {
					sinkInfo.setMediaShare(XmlValues.readBoolean(parser));
				} else if (name.equals(_sType_SupportADisconnection)) {
					sinkInfo.setAdvancedDisconnection(XmlValues.readBoolean(parser));
				} else if (name.equals(_sType_MediaShare)) {
					parseMediaShare(parser);
				} else if (name.equals(_sType_AOAP)) {
					parseAoap(parser);
				} else if (name.equals(_sType_SafeDriving)) {
					parseSafeDriving(parser);
				} else if (name.equals(_sType_UI)) {
					parseUi(parser);
				} else if (name.equals(_sType_TempOptions)) {
					parseTempOptions(parser);
				}
			}
			eventType = parser.next();
			name = parser.getName();
		}
	}

	/**
	 * An AudioSource text that AudioUtils.getSourceOrdinal rejects with IllegalArgumentException
	 * is logged and leaves the audio preference unchanged; other exceptions propagate up to parse.
	 */
	private void parseMediaShare(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, _sType_MediaShare);

		int eventType = parser.getEventType();
		String name = parser.getName();
		while (!(eventType == XmlPullParser.END_TAG && name.equals(_sType_MediaShare))) {
			if (eventType == XmlPullParser.START_TAG) {
				if (name.equals(_sType_Support)) {
					sinkInfo.setMediaShare(XmlValues.readBoolean(parser));
				} else if (name.equals(_sType_AudioSource)) {
					String e = XmlValues.readText(parser);
					try {
						int audioSource = AudioUtils.getSourceOrdinal(e);
						sinkInfo.setAudioPref(audioSource);
					} catch (IllegalArgumentException exception) {
						Log.e(TAG, "invalid string for audio source : " + e);
					}
				} else if (name.equals(_sType_AudioSilence)) {
					parseAudioSilence(parser);
				}
			}
			eventType = parser.next();
			name = parser.getName();
		}
	}

	/**
	 * Transfer sets the silence-transfer flag and DetectionCount is stored through
	 * setSilenceTimeout; both values are also logged.
	 */
	private void parseAudioSilence(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, _sType_AudioSilence);

		int eventType = parser.getEventType();
		String name = parser.getName();
		while (!(eventType == XmlPullParser.END_TAG && name.equals(_sType_AudioSilence))) {
			if (eventType == XmlPullParser.START_TAG) {
				if (name.equals(_sType_Transfer)) {
					boolean flag = XmlValues.readBoolean(parser);
					sinkInfo.setSilenceTransfer(flag);
					Log.i(TAG, "AudioSilence " + flag);
				} else if (name.equals(_sType_DetectionCount)) {
					int v = XmlValues.readInt(parser);
					sinkInfo.setSilenceTimeout(v);
					Log.i(TAG, "AudioSilence DetectionCount " + v);
				}
			}

			eventType = parser.next();
			name = parser.getName();
		}
	}

	/**
	 * Version is read as an integer; HID and Audio each carry a Support flag read by their own
	 * methods.
	 */
	private void parseAoap(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, _sType_AOAP);

		int eventType = parser.getEventType();
		String name = parser.getName();
		while (!(eventType == XmlPullParser.END_TAG && name.equals(_sType_AOAP))) {
			if (eventType == XmlPullParser.START_TAG) {
				if (name.equals(_sType_Version)) {
					sinkInfo.setAoapVersion(XmlValues.readInt(parser));
				} else if (name.equals(_sType_AOAP_HID)) {
					parseHid(parser);
				} else if (name.equals(_sType_AOAP_Audio)) {
					parseAudio(parser);
				}
			}

			eventType = parser.next();
			name = parser.getName();
		}
	}

	private void parseHid(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, _sType_AOAP_HID);

		int eventType = parser.getEventType();
		String name = parser.getName();
		while (!(eventType == XmlPullParser.END_TAG && name.equals(_sType_AOAP_HID))) {
			if (eventType == XmlPullParser.START_TAG) {
				if (name.equals(_sType_Support)) {
					sinkInfo.setAoapHid(XmlValues.readBoolean(parser));
				}
			}

			eventType = parser.next();
			name = parser.getName();
		}
	}

	private void parseAudio(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, _sType_AOAP_Audio);

		int eventType = parser.getEventType();
		String name = parser.getName();
		while (!(eventType == XmlPullParser.END_TAG && name.equals(_sType_AOAP_Audio))) {
			if (eventType == XmlPullParser.START_TAG) {
				if (name.equals(_sType_Support)) {
					sinkInfo.setAoapAudio(XmlValues.readBoolean(parser));
				}
			}

			eventType = parser.next();
			name = parser.getName();
		}
	}

	/**
	 * Support sets the safe-driving flag and ShowWhiteList sets the white-list flag.
	 */
	private void parseSafeDriving(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, _sType_SafeDriving);

		int eventType = parser.getEventType();
		String name = parser.getName();
		while (!(eventType == XmlPullParser.END_TAG && name.equals(_sType_SafeDriving))) {
			if (eventType == XmlPullParser.START_TAG) {
				if (name.equals(_sType_Support)) {
					sinkInfo.setSafeDriving(XmlValues.readBoolean(parser));
				} else if (name.equals(_sType_ShowWhiteList)) {
					sinkInfo.setShowWhiteList(XmlValues.readBoolean(parser));
				}
			}

			eventType = parser.next();
			name = parser.getName();

		}

	}

	/**
	 * Maps the two UI button flags, SupportUIVendorButton and SupportUIPIPButton, onto
	 * setVendorBtn and setPip.
	 */
	private void parseUi(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, _sType_UI);

		int eventType = parser.getEventType();
		String name = parser.getName();
		while (!(eventType == XmlPullParser.END_TAG && name.equals(_sType_UI))) {
			if (eventType == XmlPullParser.START_TAG) {
				if (name.equals(_sType_SupportUIVendorButton)) {
					sinkInfo.setVendorBtn(XmlValues.readBoolean(parser));
				} else if (name.equals(_sType_SupportUIPIPButton)) {
					sinkInfo.setPip(XmlValues.readBoolean(parser));
				}
			}

			eventType = parser.next();
			name = parser.getName();

		}
	}

	/**
	 * ShowOrientationWarningPopup is the only option read, and it is stored with
	 * setOrientationWarning.
	 */
	private void parseTempOptions(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, _sType_TempOptions);

		int eventType = parser.getEventType();
		String name = parser.getName();
		while (!(eventType == XmlPullParser.END_TAG && name.equals(_sType_TempOptions))) {
			if (eventType == XmlPullParser.START_TAG) {
				if (name.equals(_sType_ShowWarningPopup)) {
					sinkInfo.setOrientationWarning(XmlValues.readBoolean(parser));
				}
			}

			eventType = parser.next();
			name = parser.getName();

		}

	}

	/**
	 * There is no require() here either. On the InterfaceInfo start tag, nextTag() jumps to the
	 * next tag, which ends the loop when it is the end tag of an empty InterfaceInfo, and on each
	 * Interface start tag its MAC attribute is stored. nextTag() throws if non-whitespace
	 * text comes first. getAttributeValue yields null when the MAC attribute is absent.
	 */
	private void parseInterfaceInfo(XmlPullParser parser) throws IOException, XmlPullParserException {
		int eventType = parser.getEventType();
		String name = parser.getName();
		while (!(eventType == XmlPullParser.END_TAG && name.equals(_sType_InterfaceInfo))) {
			if (eventType == XmlPullParser.START_TAG) {
				if (name.equals(_sType_InterfaceInfo)) {
					if (parser.nextTag() == XmlPullParser.END_TAG)
						break;
					name = parser.getName();
				}
				Log.i(TAG, "NAME = " + name);
				// Each Interface element adds one entry, so three Interface children lead to three
				// addAuthId calls in document order.
				if (name.equals(_sType_Interface)) {
					// the address is carried as an attribute of the Interface element
					String address = parser.getAttributeValue(null, "MAC");
					Log.i(TAG, "MAC = " + address);
					sinkInfo.addAuthId(address);
				}
			}
			// Interface end tags do not end the loop, since only the InterfaceInfo end tag
			// matches.
			eventType = parser.next();
			name = parser.getName();
		}

	}

	/**
	 * Element names are compared with String.equals, so matching is case sensitive: "type" would
	 * not match "Type".
	 */
	private static final String _sType_UVS = "UVS";
	private static final String _sType_SinkInfo = "SinkInfo";
	private static final String _sType_DeviceInfo = "DeviceInfo";
	private static final String _sType_Manufacturer = "Manufacturer";
	private static final String _sType_VendorCode = "VendorCode";
	private static final String _sType_OSType = "OSType";
	private static final String _sType_OSVersion = "OSVersion";
	private static final String _sType_CountryCode = "CountryCode";
	private static final String _sType_Display = "Display";
	private static final String _sType_Resolution = "Resolution";
	private static final String _sType_DisplaySize = "DisplaySize";
	private static final String _sType_Orientation = "Orientation";
	private static final String _sType_Input = "Input";
	private static final String _sType_Touch = "Touch";
	private static final String _sType_Type = "Type";
	private static final String _sType_MultiTouch = "MultiTouch";
	private static final String _sType_MaxInput = "MaxInput";
	private static final String _sType_Multimedia = "Multimedia";
	private static final String _sType_GPU = "GPU";
	private static final String _sType_Scaler = "Scaler";
	private static final String _sType_Rotator = "Rotator";
	private static final String _sType_AuthInfo = "AuthInfo";
	private static final String _sType_Length = "Length";
	private static final String _sType_SoftwareInfo = "SoftwareInfo";
	private static final String _sType_Subtype = "SubType";
	private static final String _sType_Version = "Version";
	private static final String _sType_MediaShare = "MediaShare";
	/**
	 * Support, Type and Version recur under several parents; they mean different things because
	 * each is only checked inside the method for its parent element.
	 */
	private static final String _sType_Support = "Support";
	private static final String _sType_AOAP = "AOAP";
	private static final String _sType_AOAP_HID = "HID";
	private static final String _sType_AOAP_Audio = "Audio";
	private static final String _sType_SafeDriving = "SafeDriving";
	private static final String _sType_ShowWhiteList = "ShowWhiteList";
	private static final String _sType_SupportADisconnection = "SupportAdvancedDisconnection";
	private static final String _sType_SupportMediaShare = "SupportMediaShare";
	private static final String _sType_UI = "UI";
	private static final String _sType_SupportUIVendorButton = "SupportUIVendorButton";
	private static final String _sType_SupportUIPIPButton = "SupportUIPIPButton";
	private static final String _sType_ProtocolVersion = "ProtocolVersion";

	private static final String _sType_TempOptions = "TempOptions";
	private static final String _sType_ShowWarningPopup = "ShowOrientationWarningPopup";

	private static final String _sType_AudioSource = "AudioSource";
	private static final String _sType_Transfer = "Transfer";
	private static final String _sType_DetectionCount = "DetectionCount";
	private static final String _sType_AudioSilence = "AudioSilence";
	private static final String _sType_InterfaceInfo = "InterfaceInfo";
	private static final String _sType_Interface = "Interface";

}
