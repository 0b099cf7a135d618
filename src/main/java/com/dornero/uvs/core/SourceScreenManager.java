/*
 * A single process-wide instance that computes the source capture and mirror rectangles and
 * publishes them as MirroringInfo to MediaShareListeners. applyScreenConfig takes the sink's
 * display resolution and caps maxResolution at 1024x600. setScreenRotation and
 * setScreenOrientation record the requested orientation and pass it to the shared
 * SourceScreenConfig. updateDisplayRect combines that config's resolution and angle with the
 * current scene, stores the result in currentMsi and notifies every listener. updateScreen
 * publishes a simpler record marked old, and each publish is also sent to DebugState.
 */
package com.dornero.uvs.core;

import android.graphics.Rect;

import com.dornero.uvs.core.common.CommonLimits;
import com.dornero.uvs.core.debug.DebugState;
import com.dornero.uvs.core.mediashare.MirroringInfo;
import com.dornero.uvs.core.sink.SinkInfo;
import com.dornero.uvs.core.utils.DeviceUtil;
import com.dornero.uvs.core.utils.Dimension;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

public class SourceScreenManager
{
    private static SourceScreenManager instance = new SourceScreenManager();
    /**
     * Gives each MirroringInfo built by updateDisplayRect a new, increasing id.
     */
    private AtomicInteger frameCounter = new AtomicInteger();
    private SourceScreenConfig sourceScreenConfig = new SourceScreenConfig();
    private Dimension sourceResolution = new Dimension(0, 0);
    private int sinkOrientation = -1;
    private int sinkRotation = 0;
    private int orientation = -1;
    private int rotation = 0;
    /**
     * The starting limit, used until applyScreenConfig replaces it with the sink's resolution.
     */
    private Dimension maxResolution = new Dimension(1280, 720);
    private final Dimension fallbackLimit = new Dimension(1024, 600);
    private MirroringInfo currentMsi = new MirroringInfo();
    private LinkedList<MediaShareListener> listeners = new LinkedList<>();
    private Object lock = new Object();
    private boolean fullScreenOverride = false;

    @Override
    public String toString()
    {
        return "SourceScreenManager=["
                + "maxSinkScreenResolution=" + maxResolution
                + "currentMSI=" + currentMsi
                + "]";
    }

    public interface MediaShareListener
    {
        void onMediaShareChanged(MirroringInfo msi);
    }

    private SourceScreenManager()
    {
    }

    public static SourceScreenManager getInstance()
    {
        return instance;
    }

    public void addListener(MediaShareListener listener, boolean init)
    {
        synchronized (lock)
        {
            // With init true the new listener is sent currentMsi at once, still under lock.
            listeners.add(listener);

            //notify once if init == true
            if (init)
                notifyListeners(listener);
        }
    }

    public void removeListener(MediaShareListener listener)
    {
        synchronized (lock)
        {
            listeners.remove(listener);
        }
    }

    public SourceScreenConfig getSourceScreenConfig()
    {
        return sourceScreenConfig;
    }

    public void updateScreen(int width, int height, int density, int orientation)
    {
        getSourceScreenConfig().setDisplaySize(width, height);
        MirroringInfo msi = new MirroringInfo();
        msi.setBounds(new Rect(0, 0, width, height));
        msi.setSourceRotation(orientation);
        msi.setOld(true);
        currentMsi = msi;
        notifyListeners(null);
    }

    public void applyScreenConfig(SinkInfo sinkInfo)
    {
        sourceResolution = sinkInfo.getDetails().getDisplay().getResolution();
        sinkOrientation = sinkInfo.getDetails().getDisplay().getOrientation();
        sinkRotation = sinkInfo.getDetails().getDisplay().getRotation();

        maxResolution = sourceResolution;

        // Going over either limit replaces both sides: 1280x720 and 1280x480 both become 1024x600,
        // while 800x480 is kept.
        if (maxResolution.getWidth() > fallbackLimit.getWidth() || maxResolution.getHeight() > fallbackLimit.getHeight())
            maxResolution = new Dimension(fallbackLimit);
    }

    public void setScreenRotation(int orientation, int rotation, int lock)
    {
        this.orientation = orientation;
        this.rotation = rotation;

        // Stores the values without notifying SourceScreenConfig listeners, unlike
        // setScreenOrientation.
        getSourceScreenConfig().setScreenState(rotation, orientation, lock);
    }

    public void setScreenOrientation(int orientation, int rotation)
    {
        this.orientation = orientation;
        this.rotation = rotation;
        getSourceScreenConfig().updateScreenOrientation(orientation, rotation);
    }

    public void setFullScreen(boolean full)
    {
        fullScreenOverride = full;
    }

    public boolean isFullScreen()
    {
        return fullScreenOverride;
    }

    public int getRequestedOrientation(int defaultValue)
    {
        // -1 means no orientation has been requested yet, so the caller's default is returned.
        return orientation == -1 ? defaultValue : orientation;
    }

    public int getRequestedRotation(int defaultValue)
    {
        return rotation;
    }

    public Dimension getMaxResolution()
    {
        return maxResolution;
    }

    private void notifyListeners(MediaShareListener newListener)
    {
        synchronized (lock)
        {
            if (newListener != null)
            {
                newListener.onMediaShareChanged(currentMsi);
            }
            else
            {
                for (MediaShareListener listener : listeners)
                    listener.onMediaShareChanged(currentMsi);
            }
        }

        // Runs outside lock, after the listeners have been called.
        DebugState.getInstance().setMirroringInfo(currentMsi);
    }

    /**
     * Clamps each side to CommonLimits.MAX_RESOLUTION, rounds it down to a multiple of 16 and
     * anchors the rectangle at the origin; a 1024x600 input within the limits gives 0,0,1024,592.
     */
    private Rect computeCaptureRect(Dimension dimension)
    {
        int w = dimension.getWidth();
        int h = dimension.getHeight();
        if (w > CommonLimits.MAX_RESOLUTION.getWidth())
            w = CommonLimits.MAX_RESOLUTION.getWidth();

        if (h > CommonLimits.MAX_RESOLUTION.getHeight())
            h = CommonLimits.MAX_RESOLUTION.getHeight();
        w = AspectRatioUtils.alignDown(w);
        h = AspectRatioUtils.alignDown(h);
        return new Rect(0, 0, w, h);
    }

    public void updateDisplayRect(MirroringScene ms)
    {
        MirroringInfo msi = new MirroringInfo();
        Rect screen = new Rect();
        Rect display;
        int angle = 0;
        DebugState.getInstance().setScene(ms);

        // On listed device models the capture area comes from maxResolution, and the mirror image
        // is either the whole area or a centred fit of the source; the angle stays 0.
        if (DeviceUtil.DeviceQuirks.isBlacklistedModel())
        {
            screen = computeCaptureRect(maxResolution);
            if (fullScreenOverride)
            {
                display = new Rect(screen);
            }
            else
            {
                display = computeFittedRect(getSourceScreenConfig().getResolution(),
                        getSourceScreenConfig().getScreenAngle(),
                        new Dimension(screen.width(), screen.height()));
            }
        }
        else
        {
            Dimension effectiveArea = new Dimension(MirroringScene.getEffectiveRect(ms));
            Dimension workArea = effectiveArea;
            // If the scene's effective area goes over maxResolution on either side, maxResolution
            // is used whole rather than clamping just one side.
            if (effectiveArea.getWidth() > maxResolution.getWidth() ||
                    effectiveArea.getHeight() > maxResolution.getHeight())
            {
                workArea = maxResolution;
            }
            angle = getSourceScreenConfig().getScreenAngle();
            display = computeRotatedRect(getSourceScreenConfig().getResolution(),
                    angle, workArea);
            // On other models the capture and mirror rectangles are the same.
            screen.set(display);
        }

        msi.setId(frameCounter.getAndIncrement());
        msi.setBounds(screen);
        msi.setMirrorBounds(display);
        msi.setRemoteMirrorValue(angle);

        currentMsi = msi;

        notifyListeners(null);
    }

    /**
     * Centres the fitted size in output: a 1080x1920 source at angle 0 in 1024x592 fits as
     * 336x592, giving left 344, top 0, right 680 and bottom 592.
     */
    private static Rect computeFittedRect(Dimension source, int angle, Dimension output)
    {

        Rect result = new Rect();

        Dimension dim = AspectRatioUtils.fitInRotation(source, angle, output);

        int widthTopLeft = (output.getWidth() - dim.getWidth()) / 2;
        int heightTopLeft = (output.getHeight() - dim.getHeight()) / 2;
        int widthBottomRight = widthTopLeft + dim.getWidth();
        int heightBottomRight = heightTopLeft + dim.getHeight();

        result.set(widthTopLeft, heightTopLeft, widthBottomRight, heightBottomRight);

        return result;
    }

    private static Rect computeRotatedRect(Dimension source, int angle, Dimension output)
    {
        Rect result = new Rect();

        Dimension dim = AspectRatioUtils.cropInRotation(source, angle, output);

        int w = dim.getWidth();
        int h = dim.getHeight();

        // cropInRotation gives the size in the rotated frame, so for 90 or 270 the sides are
        // swapped back: 1080x1920 at 90 in 1024x592 gives 1024x576 and a 576x1024 rectangle.
        if (angle % 180 != 0)
        {
            w = dim.getHeight();
            h = dim.getWidth();
        }

        result.set(0, 0, w, h);
        return result;
    }
}
