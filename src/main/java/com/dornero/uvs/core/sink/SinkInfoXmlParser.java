/*
 * Fills a SinkInfo from the sink's XML description. parse wraps the stream in an Android pull
 * parser, moves to the root, which must be UVS, and hands each child element either to
 * parseSinkInfo or to the caller's fallback. From there one method per element walks its children
 * and writes values into the shared SinkInfo and into the DeviceInfo it returns, so results build
 * up in place instead of being returned. Children a method does not name cause no writes, and
 * values missing from the XML keep whatever SinkInfo already held.
 */
package com.dornero.uvs.core.sink;

import android.util.Log;
import android.util.Xml;

import com.dornero.uvs.core.sink.DeviceInfo.Display;
import com.dornero.uvs.core.sink.DeviceInfo.Multimedia;
import com.dornero.uvs.core.sink.DeviceInfo.Touch;
import com.dornero.uvs.core.mediashare.AudioUtils;
import com.dornero.uvs.core.protocol.messages.XmlParseUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SinkInfoXmlParser {
    /**
     * Null tells require not to check the namespace, which fits parsing with namespace processing
     * turned off.
     */
    private static final String NAMESPACE = null;
    
    /**
     * Receives the parser positioned on the START_TAG of a UVS child other than SinkInfo. It must
     * leave the parser on that element's END_TAG, because parseUvs calls next() right after and
     * ends its loop at the first END_TAG it meets. Its signature declares no checked exceptions,
     * so any IO error must be handled inside the implementation.
     */
    public interface ElementParser {
        void parse(XmlPullParser parser);
    }
    
    /**
     * Target of every value read; this parser creates no SinkInfo or DeviceInfo of its own and
     * only writes into the ones reachable from here.
     */
    SinkInfo sinkInfo;
    ElementParser fallbackParser;
    
    public SinkInfoXmlParser (SinkInfo sinkInfo, ElementParser fallbackParser) {
        this.sinkInfo = sinkInfo;
        this.fallbackParser = fallbackParser;
    }
    
        /**
         * Returns true when the whole UVS element was walked, even if it had no SinkInfo child.
         * Returns false when the XML is malformed, the root is not UVS (require throws) or the
         * stream fails; those exceptions are printed, not rethrown. Runtime exceptions from the
         * walk are not caught, and the stream is left open for its owner.
         */
        public boolean parse (InputStream stream) {
            Log.i("SinkInfoXmlParser","Parser start.....");
            try {
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces off, getName returns the raw tag name, prefix included, so every
                // comparison below is against the literal name as written.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(stream, "UTF-8");
                // nextTag skips leading whitespace and stops on the root's START_TAG, which
                // parseUvs then requires to be UVS.
                parser.nextTag();
                return parseUvs(parser);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }
        
        private boolean parseUvs(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, "UVS");
            // Each handler consumes its child through that child's own END_TAG, so the next
            // END_TAG seen here is UVS's and ends the loop; text between children is skipped by
            // the check below.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("SinkInfo")) {
                    parseSinkInfo(parser);
                } else {
                    fallbackParser.parse(parser);
                }
            }
            return true;
        }
        
        private boolean parseSinkInfo(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, "SinkInfo");
            // Same loop shape as parseUvs: a handled child returns with the parser on its end tag,
            // so the first END_TAG that next() returns closes SinkInfo.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name =  parser.getName(); 
                if (name.equals("ProtocolVersion")) {
                	// The ProtocolVersion text is handed to ignoreAuthString as read.
                	sinkInfo.ignoreAuthString(XmlParseUtils.parseText(parser));
                } else if (name.equals("DeviceInfo")) {
                    parseDeviceInfo(parser);
                } else if (name.equals("AuthInfo")) {
                    parseAuthInfo(parser);
                } else if (name.equals("SoftwareInfo")) {
                    parseSoftwareInfo(parser);
                } else if(name.equals("InterfaceInfo")) {
                	parseInterfaceInfo(parser);
                }
            }
            return true;
        }
        
        private void parseDeviceInfo(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, "DeviceInfo");
            // Writes straight into the DeviceInfo returned by getDetails, so fields whose tags are
            // absent keep earlier values; Model and Brand are not read here.
            DeviceInfo info = sinkInfo.getDetails();
            // Starts on the DeviceInfo START_TAG itself; that first pass matches no branch and
            // only advances.
            int eventType = parser.getEventType();
            String tag = parser.getName();
            // Ends only on the END_TAG named DeviceInfo, so end tags of children such as
            // Manufacturer do not stop it. The && short-circuits, so tag, which getName leaves
            // null on text events, is used only on tag events.
            while(!(eventType == XmlPullParser.END_TAG && tag.equals("DeviceInfo"))) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (tag.equals("Manufacturer")) {
                        info.setManufacturer(XmlParseUtils.parseText(parser));
                    } else if (tag.equals("VendorCode")) {
                        info.setVendorCode(XmlParseUtils.parseText(parser));
                    } else if (tag.equals("OSType")) {
                        info.setOsType(XmlParseUtils.parseText(parser));
                    } else if (tag.equals("OSVersion")) {
                        info.setOsVersion(XmlParseUtils.parseText(parser));
                    } else if (tag.equals("CountryCode")) {
                        info.setCountryCode(XmlParseUtils.parseText(parser));
                    } else if (tag.equals("Display")) {
                        parseDisplay(parser);
                    } else if (tag.equals("Input")) {
                        parseInput(parser);
                    } else if (tag.equals("Multimedia")) {
                        parseMultimedia(parser);
                    }
                }
                eventType = parser.next();
                tag = parser.getName();
            }
        }
        
        private void parseDisplay(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, "Display");
            Display display = sinkInfo.getDetails().getDisplay();
            int eventType = parser.getEventType();
            String tag = parser.getName();
            while(!(eventType == XmlPullParser.END_TAG && tag.equals("Display"))) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (tag.equals("Resolution")) {
                        // parseSize turns the Resolution element into a Dimension that replaces
                        // the default 800x480 object.
                        display.setResolution(XmlParseUtils.parseSize(parser));
                    } else if (tag.equals("Orientation")) {
                        display.setOrientation(XmlParseUtils.parseInt(parser));
                    } else if (tag.equals("DisplaySize")) {
                        display.setDisplaySize(XmlParseUtils.parseInt(parser));
                    }
                }
                eventType = parser.next();
                tag = parser.getName();
            }
        }
        
        private void parseInput(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, "Input");
            int eventType = parser.getEventType();
            String tag = parser.getName();
            while(!(eventType == XmlPullParser.END_TAG && tag.equals("Input"))) {
                if (eventType == XmlPullParser.START_TAG) {
                    // Only Touch is read; any other child of Input is walked past until Input's
                    // own end tag.
                    if (tag.equals("Touch")) {
                        parseTouch(parser);
                    }
                }
                eventType = parser.next();
                tag = parser.getName();
            }
        }
        
        private void parseTouch(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, "Touch");
            Touch touch = sinkInfo.getDetails().getTouch();
            int eventType = parser.getEventType();
            String tag = parser.getName();
            while(!(eventType == XmlPullParser.END_TAG && tag.equals("Touch"))) {
                if (eventType == XmlPullParser.START_TAG) {
                    // This Type belongs to Touch; the Type inside AuthInfo is read by
                    // parseAuthInfo, because each loop sees only its own element's children.
                    if (tag.equals("Type")) {
                        touch.setType(XmlParseUtils.parseInt(parser));
                    } else if (tag.equals("MultiTouch")) {
                        parseMultiTouch(parser);
                    }
                }
                eventType = parser.next();
                tag = parser.getName();
            }
        }
        
        private void parseMultiTouch(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, "MultiTouch");
            Touch touch =sinkInfo.getDetails().getTouch();
            int eventType = parser.getEventType();
            String tag = parser.getName();
            while(!(eventType == XmlPullParser.END_TAG && tag.equals("MultiTouch"))) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (tag.equals("Support")) {
                        // Support sets the multi-touch flag and MaxInput the input limit, both on
                        // the same Touch record that parseTouch fills.
                        touch.setMultiTouch(XmlParseUtils.parseBoolean(parser));
                    } else if (tag.equals("MaxInput")) {
                        touch.setMaxInput(XmlParseUtils.parseInt(parser));
                    }
                }
                eventType = parser.next();
                tag = parser.getName();
            }
        }
        
        private void parseMultimedia(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, "Multimedia");
            int eventType = parser.getEventType();
            String tag = parser.getName();
            while(!(eventType == XmlPullParser.END_TAG && tag.equals("Multimedia"))) {
                if (eventType == XmlPullParser.START_TAG) {
                    // Only the GPU child is read; its Scaler and Rotator flags go into the
                    // DeviceInfo Multimedia record.
                    if (tag.equals("GPU")) {
                        parseGpu(parser);
                    }
                }
                eventType = parser.next();
                tag = parser.getName();
            }
        }
        
        private void parseGpu(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, "GPU");
            Multimedia mm = sinkInfo.getDetails().getMultimedia();
            int eventType = parser.getEventType();
            String tag = parser.getName();
            while(!(eventType == XmlPullParser.END_TAG && tag.equals("GPU"))) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (tag.equals("Scaler")) {
                        mm.setScaler(XmlParseUtils.parseBoolean(parser));
                    } else if (tag.equals("Rotator")) {
                        mm.setRotator(XmlParseUtils.parseBoolean(parser));
                    }
                }
                eventType = parser.next();
                tag = parser.getName();
            }
        }
        
        private void parseAuthInfo(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, "AuthInfo");
            int eventType = parser.getEventType();
            String tag = parser.getName();
            while(!(eventType == XmlPullParser.END_TAG && tag.equals("AuthInfo"))) {
                if (eventType == XmlPullParser.START_TAG) {
                    // Type and Length are read as integers into SinkInfo's auth fields; an absent
                    // tag leaves its field unchanged.
                    if (tag.equals("Type")) {
                        sinkInfo.setAuthType(XmlParseUtils.parseInt(parser));
                    } else if (tag.equals("Length")) {
                        sinkInfo.setAuthLength(XmlParseUtils.parseInt(parser));
                    }
                }
                eventType = parser.next();
                tag = parser.getName();
            }
        }
        
        private void parseSoftwareInfo(XmlPullParser parser) throws IOException, XmlPullParserException {
            // Unlike its siblings it does not call require; it relies on parseSinkInfo having
            // matched the SoftwareInfo tag before the call.
            int eventType = parser.getEventType();
            String tag = parser.getName();
            while(!(eventType == XmlPullParser.END_TAG && tag.equals("SoftwareInfo"))) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (tag.equals("Type")) { 
                        sinkInfo.setProductType(XmlParseUtils.parseText(parser));
                    } else if (tag.equals("SubType")) {
                        sinkInfo.setSubType(XmlParseUtils.parseText(parser));
                    } else if (tag.equals("Version")) {
                        sinkInfo.setVersion(XmlParseUtils.parseText(parser));
                    } else if (tag.equals("SupportMediaShare")) {
                        // Both SupportMediaShare here and Support inside MediaShare call
                        // setMediaShare, so the later one in the document wins; for example,
                        // SupportMediaShare true followed by MediaShare/Support false leaves
                        // false.
                        sinkInfo.setMediaShare(XmlParseUtils.parseBoolean(parser));
                    } else if (tag.equals("SupportAdvancedDisconnection")) {
                        sinkInfo.setAdvancedDisconnection(XmlParseUtils.parseBoolean(parser));
                    } else if (tag.equals("MediaShare")) {
                        parseMediaShare(parser);
                    } else if (tag.equals("AOAP")) {
                        parseAoap(parser);
                    } else if (tag.equals("SafeDriving")) {
                        parseSafeDriving(parser);
                    } else if (tag.equals("UI")) {
                        parseUi(parser);
                    } else if (tag.equals("TempOptions")) {
                        parseTempOptions(parser);
                    }
                }
                eventType = parser.next();
                tag = parser.getName();
            }
        }
    
        private void parseMediaShare(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, "MediaShare");
            int eventType = parser.getEventType();
            String tag = parser.getName();
            while(!(eventType == XmlPullParser.END_TAG && tag.equals("MediaShare"))) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (tag.equals("Support")) { 
                        sinkInfo.setMediaShare(XmlParseUtils.parseBoolean(parser));
                    } else if (tag.equals("AudioSource")) {
                        // An AudioSource string that parseSourceType rejects with
                        // IllegalArgumentException is logged and skipped, leaving the previous
                        // audio preference; parsing then goes on with the next tag.
                        String text = XmlParseUtils.parseText(parser);
                        try {
                            int source = AudioUtils.parseSourceType(text);
                            sinkInfo.setAudioPref(source);
                        } catch (IllegalArgumentException e) {
                            Log.e("SinkInfoXmlParser", "invalid string for audio source : " + text);
                        }
                    } else if (tag.equals("AudioSilence")) {
                    	parseAudioSilence(parser);
                    }
                }
                eventType = parser.next();
                tag = parser.getName();
            }
        }
        
        private void parseAudioSilence( XmlPullParser parser ) throws IOException, XmlPullParserException {
        	parser.require(XmlPullParser.START_TAG, NAMESPACE, "AudioSilence");
            int eventType = parser.getEventType();
            String tag = parser.getName();
            while(!(eventType == XmlPullParser.END_TAG && tag.equals("AudioSilence"))) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (tag.equals("Transfer")) { 
                        boolean flag = XmlParseUtils.parseBoolean(parser);
                        sinkInfo.setSilenceTransfer(flag);
                        Log.i("SinkInfoXmlParser","AudioSilence " + flag);
                    } else if (tag.equals("DetectionCount")) {
                        // The DetectionCount value is passed to setSilenceTimeout as read, with no
                        // range check here.
                        int count = XmlParseUtils.parseInt(parser);
                        sinkInfo.setSilenceTimeout(count);
                        Log.i("SinkInfoXmlParser","AudioSilence DetectionCount " + count);
                    }
                }
                eventType = parser.next();
                tag = parser.getName();
            }
        }
        
        private void parseAoap(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, "AOAP");
            int eventType = parser.getEventType();
            String tag = parser.getName();
            while(!(eventType == XmlPullParser.END_TAG && tag.equals("AOAP"))) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (tag.equals("Version")) { 
                        // AOAP Version is read as an integer; HID and Audio are nested elements,
                        // each with its own Support flag.
                        sinkInfo.setAoapVersion(XmlParseUtils.parseInt(parser));
                    } else if (tag.equals("HID")) {
                        parseHid(parser);
                    } else if (tag.equals("Audio")) {
                        parseAudio(parser);
                    }
                }
                eventType = parser.next();
                tag = parser.getName();
            }
        }
        
        private void parseHid(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, "HID");
            int eventType = parser.getEventType();
            String tag = parser.getName();
            while(!(eventType == XmlPullParser.END_TAG && tag.equals("HID"))) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (tag.equals("Support")) { 
                        // Only Support is read inside HID; other children are walked past until
                        // HID's end tag.
                        sinkInfo.setHid(XmlParseUtils.parseBoolean(parser));
                    }
                }
                eventType = parser.next();
                tag = parser.getName();
            }
        }
        
        private void parseAudio(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, "Audio");
            int eventType = parser.getEventType();
            String tag = parser.getName();
            while(!(eventType == XmlPullParser.END_TAG && tag.equals("Audio"))) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (tag.equals("Support")) { 
                        // Sets the AOAP audio flag, which is separate from the media share flag
                        // set in parseMediaShare.
                        sinkInfo.setAoapAudio(XmlParseUtils.parseBoolean(parser));
                    }
                }
                eventType = parser.next();
                tag = parser.getName();
            }
        }
        
        
        /**
         * Support is stored through setSafeDriving and ShowWhiteList through setShowWhiteList.
         */
        private void parseSafeDriving(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, "SafeDriving");
            int eventType = parser.getEventType();
            String tag = parser.getName();
            // Stops only at SafeDriving's own end tag, so the end tags of Support and
            // ShowWhiteList do not end it early.
            while(!(eventType == XmlPullParser.END_TAG && tag.equals("SafeDriving"))) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (tag.equals("Support")) { 
                        sinkInfo.setSafeDriving(XmlParseUtils.parseBoolean(parser));
                    } else if (tag.equals("ShowWhiteList")) {
                        sinkInfo.setShowWhiteList(XmlParseUtils.parseBoolean(parser));
                    }
                }
                eventType = parser.next();
                tag = parser.getName();
            }
        }
        
        private void parseUi(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, "UI");
            int eventType = parser.getEventType();
            String tag = parser.getName();
            while(!(eventType == XmlPullParser.END_TAG && tag.equals("UI"))) {
                if (eventType == XmlPullParser.START_TAG) {
                    // The two UI button flags are independent booleans; a tag that is absent
                    // leaves SinkInfo's value untouched.
                    if (tag.equals("SupportUIVendorButton")) { 
                        sinkInfo.setVendorButton(XmlParseUtils.parseBoolean(parser));
                    } else if (tag.equals("SupportUIPIPButton")) {
                        sinkInfo.setPip(XmlParseUtils.parseBoolean(parser));
                    }
                }
                eventType = parser.next();
                tag = parser.getName();
            }
        }
        
        private void parseTempOptions(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, "TempOptions");
            int eventType = parser.getEventType();
            String tag = parser.getName();
            while(!(eventType == XmlPullParser.END_TAG && tag.equals("TempOptions"))) {
                if (eventType == XmlPullParser.START_TAG) {
                    // Only ShowOrientationWarningPopup is read from TempOptions; other options are
                    // walked past.
                    if (tag.equals("ShowOrientationWarningPopup")) { 
                        sinkInfo.setOrientationWarning(XmlParseUtils.parseBoolean(parser));
                    }
                }
                eventType = parser.next();
                tag = parser.getName();
            }
        }
        
        private void parseInterfaceInfo( XmlPullParser parser ) throws IOException, XmlPullParserException {
        	// Entered on the InterfaceInfo START_TAG from parseSinkInfo, with no require. Passes
        	// the MAC attribute of each Interface child to addAuthEntry in document order, so two
        	// Interface elements give two calls.
        	int eventType = parser.getEventType();
            String tag = parser.getName();
            while(!(eventType == XmlPullParser.END_TAG && tag.equals("InterfaceInfo"))) {
                if (eventType == XmlPullParser.START_TAG) {
                	// on InterfaceInfo step into its first child, or stop on the end tag of an empty
                	// one; read the MAC attribute of each Interface
                	String name = tag;
                	if (name.equals("InterfaceInfo")) {
                		// nextTag throws XmlPullParserException if non-whitespace text comes
                		// first. The break leaves the parser on InterfaceInfo's END_TAG, where
                		// parseSinkInfo expects it.
                		if (parser.nextTag() == XmlPullParser.END_TAG)
                			break;
                		name = parser.getName();
                	}
                	Log.i("SinkInfoXmlParser","NAME = " + name);
                	if ( name.equals("Interface")) {
                		// getAttributeValue returns null when the Interface has no MAC attribute,
                		// and that null is logged and passed on unchanged.
                		String mac = parser.getAttributeValue(null, "MAC");
                		Log.i("SinkInfoXmlParser","MAC = " + mac);
                		sinkInfo.addAuthEntry(mac);
                	}
                }
                
                // After an Interface start tag this moves into it and then past its end tag; the
                // loop stops only at InterfaceInfo's end tag.
                eventType = parser.next();
                tag = parser.getName();
            }
        }
    
}
