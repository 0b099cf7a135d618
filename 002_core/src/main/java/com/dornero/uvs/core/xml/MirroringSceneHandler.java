/*
 * Reads a MirroringScene element into a MirroringScene object and passes it, with its Connection,
 * to a listener. parseMirroringScene walks the element and hands ScreenInfo, SinkRequestInfo,
 * SourceResponseInfo and SinkRenderingInfo to their own readers, with ShotMode read inside
 * SinkRenderingInfo. Each reader steps past its own start tag, then loops until its matching end
 * tag and leaves the parser there. The listener is called once, only after the closing
 * MirroringScene tag, so any exception reaches the caller without calling it.
 */
package com.dornero.uvs.core.xml;

import android.graphics.Rect;

import com.dornero.uvs.core.MirroringScene;
import com.dornero.uvs.core.protocol.Connection;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MirroringSceneHandler implements XmlElementParser {
	public interface MirroringSceneListener {
		void onMirroringScene(MirroringScene ms, Connection conn);
	}

	private MirroringSceneListener listener;

	public MirroringSceneHandler(MirroringSceneListener newListener) {
		listener = newListener;
	}

	@Override
	public String getName() {
		return "MirroringScene";
	}

	@Override
	public void parse(XmlPullParser xpp, Connection conn) throws IOException, XmlPullParserException {
		parseMirroringScene(xpp, conn);
	}

	/**
	 * The scene is built from scratch on each call, so nothing carries over between messages.
	 */
	private void parseMirroringScene(XmlPullParser xpp, Connection conn) throws IOException, XmlPullParserException {
		int eventType = xpp.getEventType();
		String tagName = xpp.getName();
		MirroringScene scene = new MirroringScene();

		while (!(eventType == XmlPullParser.END_TAG && tagName.equals("MirroringScene"))) {
			if (eventType == XmlPullParser.START_TAG) {
				if (tagName.equals("Id")) {
					scene.setSceneId(XmlValues.readInt(xpp));
				}
				else if (tagName.equals("ScreenInfo")) {
					parseScreenInfo(xpp, scene);
				}
				else if (tagName.equals("SinkRequestInfo")) {
					parseSinkRequestInfo(xpp, scene);
				}
				else if (tagName.equals("SourceResponseInfo")) {
					parseSourceResponseInfo(xpp, scene);
				}
				else if (tagName.equals("SinkRenderingInfo")) {
					parseSinkRenderingInfo(xpp, scene);
				}
			}
			// Each child reader returns while standing on its own end tag, so this next moves past
			// it to the following content.
			eventType = xpp.next();
			tagName = xpp.getName();
		}

		listener.onMirroringScene(scene, conn);
	}

	private void parseScreenInfo(XmlPullParser xpp, MirroringScene scene) throws IOException, XmlPullParserException {
		// nextTag skips whitespace to the next start or end tag, and throws XmlPullParserException
		// if text or other content comes first. For an empty <ScreenInfo/> it lands straight on
		// the end tag, and the loop body never runs.
		int eventType = xpp.nextTag();
		String tagName = xpp.getName();

		while (!(eventType == XmlPullParser.END_TAG && tagName.equals("ScreenInfo"))) {
			if (eventType == XmlPullParser.START_TAG) {
				if (tagName.equals("DisplayRect")) {
					scene.setScreenDisplayRect(XmlValues.readRect(xpp));
				}
			}
			eventType = xpp.next();
			tagName = xpp.getName();
		}
	}

	private void parseSinkRequestInfo(XmlPullParser xpp, MirroringScene scene) throws IOException, XmlPullParserException {
		int eventType = xpp.nextTag();
		String tagName = xpp.getName();

		while (!(eventType == XmlPullParser.END_TAG && tagName.equals("SinkRequestInfo"))) {
			if (eventType == XmlPullParser.START_TAG) {
				// The three children feed setters with other names: Reason goes to setInfoSource,
				// Mode to setSceneMode and Shot to setScreenFit.
				if (tagName.equals("Reason")) {
					scene.setInfoSource(XmlValues.readText(xpp));
				}
				else if (tagName.equals("Mode")) {
					scene.setSceneMode(XmlValues.readText(xpp));
				}
				else if (tagName.equals("Shot")) {
					scene.setScreenFit(XmlValues.readText(xpp));
				}
			}
			eventType = xpp.next();
			tagName = xpp.getName();
		}
	}

	private void parseSourceResponseInfo(XmlPullParser xpp, MirroringScene scene) throws IOException, XmlPullParserException {
		int eventType = xpp.nextTag();
		String tagName = xpp.getName();

		while (!(eventType == XmlPullParser.END_TAG && tagName.equals("SourceResponseInfo"))) {
			if (eventType == XmlPullParser.START_TAG) {
				// ProjectionRect is stored as the preview rectangle and MirroringRect as the
				// mirror rectangle.
				if (tagName.equals("ProjectionRect")) {
					scene.setPreviewRect(XmlValues.readRect(xpp));
				}
				else if (tagName.equals("MirroringRect")) {
					scene.setMirrorRect(XmlValues.readRect(xpp));
				}
			}
			eventType = xpp.next();
			tagName = xpp.getName();
		}
	}

	private void parseSinkRenderingInfo(XmlPullParser xpp, MirroringScene scene) throws IOException, XmlPullParserException {
		int eventType = xpp.nextTag();
		String tagName = xpp.getName();

		while (!(eventType == XmlPullParser.END_TAG && tagName.equals("SinkRenderingInfo"))) {
			if (eventType == XmlPullParser.START_TAG) {
				if (tagName.equals("ScreenRect")) {
					Rect rt = XmlValues.readRect(xpp);
					// The rendering rectangle and, through parseShotMode, the shot modes are
					// stored on the object returned by getSinkRequest, not on the scene itself.
					scene.getSinkRequest().setScreenRect(rt);
				}
				else if (tagName.equals("ShotMode")) {
					parseShotMode(xpp, scene);
				}
			}
			eventType = xpp.next();
			tagName = xpp.getName();
		}
	}

	/**
	 * Portrait and Landscape each carry a text mode. If one of them is absent, its setter is not
	 * called and the sink request keeps whatever it held.
	 */
	private void parseShotMode(XmlPullParser xpp, MirroringScene scene) throws IOException, XmlPullParserException {
		int eventType = xpp.nextTag();
		String tagName = xpp.getName();

		while (!(eventType == XmlPullParser.END_TAG && tagName.equals("ShotMode"))) {
			if (eventType == XmlPullParser.START_TAG) {
				if (tagName.equals("Portrait")) {
					String mode = XmlValues.readText(xpp);
					scene.getSinkRequest().setPortrait(mode);
				}
				else if (tagName.equals("Landscape")) {
					String mode = XmlValues.readText(xpp);
					scene.getSinkRequest().setLandscape(mode);
				}
			}
			eventType = xpp.next();
			tagName = xpp.getName();
		}
	}
}
