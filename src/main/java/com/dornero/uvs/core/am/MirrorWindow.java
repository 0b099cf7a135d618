package com.dornero.uvs.core.am;

import android.graphics.Point;
import android.graphics.Rect;

import com.dornero.uvs.core.am.presentation.display.DisplayState;
import com.dornero.uvs.core.display2.ScreenInfo;

/**
 * Where one presentation's share of the phone screen is drawn: the viewport that holds the whole
 * screen on the output, the canvas (dest) of the page, the crop of the virtual display that is
 * shown, and the zoom state of a zoom page (zoomed app area, thumbnail and scroll point).
 * update() derives the screen, content and source rects; applyCrop() shows only the crop.
 */
public class MirrorWindow {
    private ScreenInfo screenInfo;
    private DisplayState source;
    private Rect viewport;
    private Rect destRect;
    private Rect cropRect;
    private int appearanceEffect;

    private Rect screenRect;
    private Rect contentRect;
    private Rect sourceRect;

    private boolean zoomEnabled;
    private int zoomStyle;
    private int zoomMode;
    private Rect zoomRect;
    private Rect thumbRect;
    private Point scrollPoint = new Point(0, 0);

    public MirrorWindow copy() {
        MirrorWindow w = new MirrorWindow();
        w.screenInfo = screenInfo;
        w.source = source;
        w.viewport = copyOf(viewport);
        w.destRect = copyOf(destRect);
        w.cropRect = copyOf(cropRect);
        w.appearanceEffect = appearanceEffect;
        w.screenRect = copyOf(screenRect);
        w.contentRect = copyOf(contentRect);
        w.sourceRect = copyOf(sourceRect);
        w.zoomEnabled = zoomEnabled;
        w.zoomStyle = zoomStyle;
        w.zoomMode = zoomMode;
        w.zoomRect = copyOf(zoomRect);
        w.thumbRect = copyOf(thumbRect);
        w.scrollPoint = new Point(scrollPoint);
        return w;
    }

    private static Rect copyOf(Rect r) {
        return (r != null) ? new Rect(r) : null;
    }

    public void setScreenInfo(ScreenInfo screenInfo) {
        this.screenInfo = screenInfo;
    }

    public ScreenInfo getScreenInfo() {
        return screenInfo;
    }

    /**
     * The phone screen this window shows; its orientation is the window's key.
     */
    public ScreenInfo getDescriptor() {
        return screenInfo;
    }

    public void setSource(DisplayState source) {
        this.source = source;
    }

    /**
     * The page state the window was built from.
     */
    public DisplayState getSource() {
        return source;
    }

    public void setViewport(Rect viewport) {
        this.viewport = new Rect(viewport);
    }

    public void setDestRect(Rect destRect) {
        this.destRect = new Rect(destRect);
    }

    public void setCropRect(Rect cropRect) {
        this.cropRect = new Rect(cropRect);
    }

    public void setAppearanceEffect(int effect) {
        this.appearanceEffect = effect;
    }

    /**
     * The whole screen is drawn into the viewport; the source is the whole virtual display until
     * applyCrop().
     */
    public void update() {
        screenRect = new Rect(viewport);
        contentRect = new Rect(viewport);
        sourceRect = new Rect(0, 0, viewport.width(), viewport.height());
    }

    public void applyCrop() {
        if (cropRect != null) {
            sourceRect = new Rect(cropRect);
        }
    }

    public boolean contains(int x, int y) {
        return screenRect != null && screenRect.contains(x, y);
    }

    public boolean isSame(MirrorWindow other) {
        return other != null && equal(viewport, other.viewport) && equal(destRect, other.destRect)
                && equal(cropRect, other.cropRect) && equal(sourceRect, other.sourceRect);
    }

    private static boolean equal(Rect a, Rect b) {
        return (a == null) ? b == null : a.equals(b);
    }

    public Rect getScreenRect() {
        return screenRect;
    }

    public Rect getContentRect() {
        return contentRect;
    }

    public Rect getSourceRect() {
        return sourceRect;
    }

    public Rect getCropRect() {
        return cropRect;
    }

    /**
     * The page canvas the window belongs to.
     */
    public Rect getDisplayRect() {
        return destRect;
    }

    /**
     * A zoomed window draws the crop a second time, into the thumbnail.
     */
    public boolean hasDestRect() {
        return zoomEnabled && thumbRect != null;
    }

    public Rect getDestRect() {
        return hasDestRect() ? thumbRect : destRect;
    }

    public void setZoomStyle(int style, int mode) {
        this.zoomStyle = style;
        this.zoomMode = mode;
    }

    public boolean isZoomMode() {
        return zoomStyle != 0;
    }

    public void setZoomEnabled(boolean enabled) {
        this.zoomEnabled = enabled;
    }

    public void setZoomRect(Rect zoomRect) {
        this.zoomRect = copyOf(zoomRect);
    }

    public void setThumbRect(Rect thumbRect) {
        this.thumbRect = copyOf(thumbRect);
    }

    public void setScrollPoint(Point scrollPoint) {
        this.scrollPoint = new Point(scrollPoint);
    }

    /**
     * The part of the screen the app shows: in zoom mode the zoom rect's size moved to the scroll
     * point and kept on the screen, otherwise the crop.
     */
    public Rect getAppRect() {
        Rect area = (zoomRect != null) ? zoomRect : cropRect;
        if (!isZoomMode() || area == null || screenRect == null) {
            return copyOf(area);
        }
        int left = Math.max(0, Math.min(scrollPoint.x, screenRect.width() - area.width()));
        int top = Math.max(0, Math.min(scrollPoint.y, screenRect.height() - area.height()));
        return new Rect(left, top, left + area.width(), top + area.height());
    }

    /**
     * Maps a rect of the phone screen onto the page canvas.
     */
    public Rect getPopupRect(int key, Rect partialRect) {
        return map(partialRect, destRect);
    }

    /**
     * Maps a rect of the phone screen onto the thumbnail.
     */
    public Rect getThumbPopupRect(int key, Rect thumbRect, Rect partialRect) {
        return map(partialRect, thumbRect);
    }

    private Rect map(Rect rect, Rect target) {
        if (rect == null || target == null || screenInfo == null) {
            return new Rect();
        }
        float sx = (float) target.width() / screenInfo.getSize().getWidth();
        float sy = (float) target.height() / screenInfo.getSize().getHeight();
        return new Rect(target.left + (int) (rect.left * sx), target.top + (int) (rect.top * sy),
                target.left + (int) (rect.right * sx), target.top + (int) (rect.bottom * sy));
    }
}
