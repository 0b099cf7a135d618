/*
 * Holds the parameters of a mirroring scene behind chained setters. The string setters parse enum
 * names with valueOf and throw IllegalArgumentException for unknown names, such as "full" instead
 * of "Full". getEffectiveRect prefers the rectangle from the source response and falls back to the
 * screen display rectangle.
 */
package com.dornero.uvs.core;

import android.graphics.Rect;

public class MirroringScene {
    enum DisplayFit {
        Full,
        Tight,
    }

    enum SceneMode {
        Normal,
        PIP,
    }

    enum InfoSource {
        BySink,
        BySource,
    }

    private int id;
    private Rect screenDisplayRect = new Rect();
    private InfoSource sinkRequestInfo = InfoSource.BySource;
    private SceneMode sceneMode = SceneMode.Normal;
    private DisplayFit displayFit = DisplayFit.Tight;

    private Rect sourcePr = new Rect();
    private Rect sourceMr = new Rect();

    private SourceResponseInfo sourceResponseInfo = new SourceResponseInfo();

    public MirroringScene() {
    }

    public MirroringScene setId(int value) {
        id = value;
        return this;
    }

    /**
     * Keeps the caller's Rect itself, so later changes to it show up here. The source rectangles
     * instead copy the values.
     */
    public MirroringScene setScreenDisplayRect(Rect rect) {
        screenDisplayRect = rect;
        return this;
    }

    public MirroringScene setSinkRequestInfo(String value) {
        sinkRequestInfo = InfoSource.valueOf(value);
        return this;
    }

    public MirroringScene setSceneMode(String value) {
        sceneMode = SceneMode.valueOf(value);
        return this;
    }

    public MirroringScene setDisplayFit(String value) {
        displayFit = DisplayFit.valueOf(value);
        return this;
    }

    /**
     * Copies the values into the object this scene owns.
     */
    public MirroringScene setSourcePr(Rect rect) {
        sourcePr.set(rect);
        return this;
    }

    public MirroringScene setSourceMr(Rect rect) {
        sourceMr.set(rect);
        return this;
    }

    public Rect getScreenDisplayRect() {
        return screenDisplayRect;
    }

    /**
     * Inner class, so each instance belongs to a MirroringScene; the rectangle starts empty and
     * both fits start as Full.
     */
    public class SourceResponseInfo {
        private Rect rect = new Rect();
        private DisplayFit sinkFit = DisplayFit.Full;
        private DisplayFit sourceFit = DisplayFit.Full;

        public SourceResponseInfo setRect(Rect value) {
            rect.set(value);
            return this;
        }

        public SourceResponseInfo setSinkFit(String value) {
            sinkFit = DisplayFit.valueOf(value);
            return this;
        }

        public SourceResponseInfo setSourceFit(String value) {
            sourceFit = DisplayFit.valueOf(value);
            return this;
        }

        public Rect getRect() {
            return rect;
        }
    }

    public SourceResponseInfo getSourceResponseInfo() {
        return sourceResponseInfo;
    }

    /**
     * Rect.isEmpty is true when the width or height is zero or less. So a response rect of
     * (0,0,0,0), which is the state before setRect, returns the screen display rect;
     * (0,0,1280,720) is returned as is.
     */
    static public Rect getEffectiveRect(MirroringScene scene) {
        Rect rect = scene.getSourceResponseInfo().getRect();
        if (rect.isEmpty()) {
            return scene.getScreenDisplayRect();
        }
        return rect;
    }

    @Override
    public String toString() {
        // Under the source_response_info label, the text shows sourcePr and sourceMr, not the
        // fields of sourceResponseInfo.
        return "MirroringScene=[" +
                "id=" + id +
                ",screenDisplayRect=" + screenDisplayRect +
                ",sink_request_info=" + sinkRequestInfo + "," +
                sceneMode + "," + displayFit +
                ",source_response_info=[" +
                "pr=" + sourcePr + "," +
                "mr=" + sourceMr +
                "]" +
                "]";
    }
}
