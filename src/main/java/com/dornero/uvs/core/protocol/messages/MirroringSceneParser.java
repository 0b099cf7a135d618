/*
 * Turns a MirroringScene element into one MirroringScene object and hands it, with the requesting
 * target, to the listener. parseScene walks events until the MirroringScene end tag and sends each
 * known child section to a helper that fills the same scene. Each helper steps in with nextTag()
 * and returns on its own end tag, so the next() in the caller's loop moves past that section.
 * ShotMode is read one level deeper, from inside SinkRenderingInfo.
 */
package com.dornero.uvs.core.protocol.messages;

import android.graphics.Rect;

import com.dornero.uvs.core.MirroringScene;
import com.dornero.uvs.core.connection.DisplayTarget;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Builds a MirroringScene from its child elements and hands it to the listener.
 */
public class MirroringSceneParser implements ElementHandler {

	private MirroringSceneListener listener;
	
	public interface MirroringSceneListener {
		void onScene(MirroringScene scene, DisplayTarget requestor);
	}
	
	public MirroringSceneParser(MirroringSceneListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public void parse(XmlPullParser parser, DisplayTarget requstor) throws IOException, XmlPullParserException {
		// The requestor is not used while parsing; it is only passed through to onScene with the
		// finished scene.
		parseScene(parser, requstor);
	}

	/**
	 * The scene is delivered only once the closing MirroringScene tag is reached. Parse errors
	 * propagate without any listener callback.
	 */
	private void parseScene(XmlPullParser parser, DisplayTarget requstor) throws IOException, XmlPullParserException
	{
		// Reading from the current event means the caller must leave the parser on the
		// MirroringScene start tag; that tag matches no child name, so the first next() simply
		// moves past it.
		int event = parser.getEventType();
		String tagName = parser.getName();
		
		// All sections write into this one object, so if a section repeats, its setters run again
		// with the later values.
		MirroringScene scene = new MirroringScene();
		
		// Names are matched wherever they occur before the end tag, not only at direct-child
		// depth; an Id nested inside an element that no helper consumes is still taken.
		while (!(event == XmlPullParser.END_TAG && tagName.equals("MirroringScene"))) {
			if (event == XmlPullParser.START_TAG) {
				if (tagName.equals("Id")) {
					scene.setId(XmlParseUtils.parseInt(parser));
				} else if (tagName.equals("ScreenInfo")) {
					parseScreenInfo(parser, scene);
				} else if (tagName.equals("SinkRequestInfo")) {
					parseSinkRequestInfo(parser, scene);
				} else if (tagName.equals("SourceResponseInfo")) {
					parseSourceResponseInfo(parser, scene);
				} else if (tagName.equals("SinkRenderingInfo")) {
					parseSinkRenderingInfo(parser, scene);
				}
			}
			
			event = parser.next();
			tagName = parser.getName();
		}
		
		listener.onScene(scene, requstor);
	}
	
	private void parseScreenInfo(XmlPullParser parser, MirroringScene scene) throws IOException, XmlPullParserException
	{
		// nextTag() steps off the ScreenInfo start tag. For an empty element it returns that
		// element's end tag and the loop never runs. Non-whitespace text in between makes
		// nextTag() throw.
		int event = parser.nextTag();
		String tagName = parser.getName();
		
		while (!(event == XmlPullParser.END_TAG && tagName.equals("ScreenInfo"))) {
			if (event == XmlPullParser.START_TAG) {
				if (tagName.equals("DisplayRect"))
					scene.setScreenDisplayRect(XmlParseUtils.parseRect(parser));
			}

			event = parser.next();
			tagName = parser.getName();
		}
	}

	private void parseSinkRequestInfo(XmlPullParser parser, MirroringScene scene) throws IOException, XmlPullParserException
	{
		// Same entry as parseScreenInfo: an empty SinkRequestInfo leaves the scene's request info,
		// mode and fit untouched.
		int event = parser.nextTag();
		String tagName = parser.getName();
		
		while (!(event == XmlPullParser.END_TAG && tagName.equals("SinkRequestInfo"))) {
			if (event == XmlPullParser.START_TAG) {
				if (tagName.equals("Reason")) {
					// The Reason text is what is stored as the sink request info.
					scene.setSinkRequestInfo(XmlParseUtils.parseText(parser));
				} else if (tagName.equals("Mode")) {
					scene.setSceneMode(XmlParseUtils.parseText(parser));
				} else if (tagName.equals("Shot")) {
					scene.setDisplayFit(XmlParseUtils.parseText(parser));
				}
			}

			event = parser.next();
			tagName = parser.getName();
		}
	}

	private void parseSourceResponseInfo(XmlPullParser parser, MirroringScene scene) throws IOException, XmlPullParserException
	{
		int event = parser.nextTag();
		String tagName = parser.getName();
		
		while (!(event == XmlPullParser.END_TAG && tagName.equals("SourceResponseInfo"))) {
			if (event == XmlPullParser.START_TAG) {
				// Both rectangles go through the same parseRect helper, and either may be absent;
				// a missing one leaves that scene field as it was.
				if (tagName.equals("ProjectionRect"))
					scene.setSourcePr(XmlParseUtils.parseRect(parser));
				else if (tagName.equals("MirroringRect"))
					scene.setSourceMr(XmlParseUtils.parseRect(parser));
			}

			event = parser.next();
			tagName = parser.getName();
		}
	}
	
	private void parseSinkRenderingInfo(XmlPullParser parser, MirroringScene scene) throws IOException, XmlPullParserException
	{
		int event = parser.nextTag();
		String tagName = parser.getName();
		
		while (!(event == XmlPullParser.END_TAG && tagName.equals("SinkRenderingInfo"))) {
			if (event == XmlPullParser.START_TAG) {
				if(tagName.equals("ScreenRect")) {
					Rect rect = XmlParseUtils.parseRect(parser);
					// The screen rect and shot modes come from SinkRenderingInfo but are stored on
					// the scene's source response info.
					scene.getSourceResponseInfo().setRect(rect);
				}
				else if (tagName.equals("ShotMode"))
					parseShotMode(parser, scene);
			}

			event = parser.next();
			tagName = parser.getName();
		}
	}
	
	private void parseShotMode(XmlPullParser parser, MirroringScene scene) throws IOException, XmlPullParserException
	{
		int event = parser.nextTag();
		String tagName = parser.getName();
		
		while (!(event == XmlPullParser.END_TAG && tagName.equals("ShotMode"))) {
			if (event == XmlPullParser.START_TAG) {
				// Portrait text becomes the sink fit and Landscape text the source fit, so a
				// ShotMode holding Portrait then Landscape calls setSinkFit with the first text
				// and setSourceFit with the second.
				if (tagName.equals("Portrait")) {
					String shotMode = XmlParseUtils.parseText(parser);
					scene.getSourceResponseInfo().setSinkFit(shotMode);
				} else if (tagName.equals("Landscape")) {
					String shotMode = XmlParseUtils.parseText(parser);
					scene.getSourceResponseInfo().setSourceFit(shotMode);
				}
			}
			
			event = parser.next();
			tagName = parser.getName();
		}
	}
	
	/**
	 * Must stay equal to the end-tag name that parseScene waits for, since its loop stops only on
	 * that name.
	 */
	@Override
	public String getTagName() {
		return "MirroringScene";
	}
}
