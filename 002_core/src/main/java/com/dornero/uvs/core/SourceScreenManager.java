/*
 * Singleton that derives the mirroring layout from sink capabilities and the ScreenConfig it owns,
 * and publishes it as MirroringShotInfo to MediaShareListener instances. updateFromSource caps the
 * maximum sink resolution. updateMediaShare later builds a new record from that cap and the
 * configured resolution and rotation, gives it the next sequence id, replaces the current record
 * and notifies every listener. The legacy path setSinkScreen publishes a record from the sink size
 * alone.
 */
package com.dornero.uvs.core;

import android.graphics.Rect;

import com.dornero.uvs.core.common.CoreConfig;
import com.dornero.uvs.core.debug.DebugLog;
import com.dornero.uvs.core.mediashare.MirroringShotInfo;
import com.dornero.uvs.core.sink.SinkInfo;
import com.dornero.uvs.core.utils.AndroidVersions;
import com.dornero.uvs.core.utils.ImageSize;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

public class SourceScreenManager {
	private static SourceScreenManager INSTANCE = new SourceScreenManager();

	public interface MediaShareListener {
		void onMediaShareChanged(MirroringShotInfo sourceScreenInfo);
	}

	/**
	 * Ids handed out by updateMediaShare, counting 0, 1, 2 and so on.
	 */
	private AtomicInteger sequence = new AtomicInteger();
	private ScreenConfig config = new ScreenConfig();

	private ImageSize sourceResolution = new ImageSize(0, 0);
	private int sourceDisplayId = -1;
	private int sourceOrientation = 0;
	private int currentRotation = -1;
	private int currentLock = 0;

	private ImageSize maxSinkResolution = new ImageSize(1280, 720);

	private final ImageSize fallbackResolution = new ImageSize(1024, 600);

	private MirroringShotInfo mediaShareInfo = new MirroringShotInfo();
	private LinkedList<MediaShareListener> listeners = new LinkedList<>();
	/**
	 * Guards the listener list; notifications run while it is held.
	 */
	private Object lock = new Object();

	private boolean forceManual = false;

	private SourceScreenManager() {
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SourceScreenManager=[");
		builder.append("maxSinkScreenResolution=").append(maxSinkResolution);
		builder.append("currentMSI=").append(mediaShareInfo);
		builder.append("]");
		return builder.toString();
	}

	public static SourceScreenManager getInstance() {
		return INSTANCE;
	}

	public void addListener(MediaShareListener l, boolean notify) {
		synchronized (lock) {
			listeners.add(l);
			// With notify true the new listener immediately receives the current record, even the
			// initially constructed one.
			if (notify) {
				notifyListeners(l);
			}
		}
	}

	public void removeListener(MediaShareListener l) {
		synchronized (lock) {
			listeners.remove(l);
		}
	}

	public ScreenConfig getScreenConfig() {
		return config;
	}

	// legacy device
	public void setSinkScreen(int width, int height, int orientation, int orientationLocked) {
		getScreenConfig().setDisplaySize(width, height);

		MirroringShotInfo ssi = new MirroringShotInfo();
		ssi.setPreviewRect(new Rect(0, 0, width, height));
		ssi.setSourceRotation(orientationLocked);
		ssi.setLegacy(true);
		// No sequence id is assigned on this path.
		mediaShareInfo = ssi;

		notifyListeners(null);
	}

	public void updateFromSource(SinkInfo sinkInfo) {
		sourceResolution = sinkInfo.getCapabilities().getDisplayInfo().getResolution();
		sourceDisplayId = sinkInfo.getCapabilities().getDisplayInfo().getDisplayId();
		sourceOrientation = sinkInfo.getCapabilities().getDisplayInfo().getOrientation();
		maxSinkResolution = sourceResolution;

		// If either dimension exceeds 1024x600 the whole size is replaced by it: 1280x720 becomes
		// 1024x600 and so does 1024x768, while 800x480 is kept.
		if ((maxSinkResolution.getWidth() > fallbackResolution.getWidth()) ||
			(maxSinkResolution.getHeight() > fallbackResolution.getHeight()))
		{
			maxSinkResolution = new ImageSize(fallbackResolution);
		}
	}

	public void setSourceConfig(int screenOrientation, int lock, int rotation) {
		currentRotation = screenOrientation;
		currentLock = lock;

		// setAll does not notify, so ScreenConfig listeners are not told of this update.
		getScreenConfig().setAll(lock, screenOrientation, rotation);
	}

	public void setCurrentRotationAndLock(int rotation, int lock) {
		currentRotation = rotation;
		currentLock = lock;

		// This goes through setRotationAndOrientation, so ScreenConfig listeners hear of it only
		// when a value changes.
		getScreenConfig().setRotationAndOrientation(rotation, lock);
	}

	private void notifyListeners(MediaShareListener target) {
		synchronized (lock) {
			if (target != null) {
				target.onMediaShareChanged(mediaShareInfo);
			}
			else {
				Iterator<MediaShareListener> itr = listeners.iterator();
				while (itr.hasNext()) {
					itr.next().onMediaShareChanged(mediaShareInfo);
				}
			}
		}
		// Logging runs after the lock is released.
		DebugLog.getInstance().logMediaShare(mediaShareInfo);
	}

	public ImageSize getMaxSinkResolution() {
		return maxSinkResolution;
	}

	private Rect computeRect(ImageSize size) {
		int w = size.getWidth();
		int h = size.getHeight();

		// Each dimension is capped to CoreConfig.resolution1024x600 separately and then rounded
		// down to 16.
		int width = (w > CoreConfig.resolution1024x600.getWidth()) ? CoreConfig.resolution1024x600.getWidth() : w;
		int height = (h > CoreConfig.resolution1024x600.getHeight()) ? CoreConfig.resolution1024x600.getHeight() : h;

		width = ResolutionMath.roundDown16(width);
		height = ResolutionMath.roundDown16(height);

		return new Rect(0, 0, width, height);
	}

	public void updateMediaShare(MirroringScene mirroringScene) {
		Rect mirror;
		Rect preview;

		MirroringShotInfo ssi = new MirroringShotInfo();
		preview = new Rect();

		int rotation = 0;

		DebugLog.getInstance().logMirroringScene(mirroringScene);

		// On devices passing this check the preview covers the capped sink area and the mirror is
		// placed inside it; otherwise both rectangles come from the rotated fit and the rotation
		// is recorded.
		boolean background = AndroidVersions.DeviceQuirks.isNotBlacklistedModel();
		if (background) {
			Rect rect = computeRect(maxSinkResolution);
			preview = rect;

			// forceManual makes the mirror fill the whole preview instead of keeping the source
			// aspect.
			if (forceManual) {
				mirror = new Rect(preview);
			} else {
				mirror = fitRect(getScreenConfig().getResolution(), getScreenConfig().getRotation(),
						new ImageSize(preview.width(), preview.height()));
			}
		}
		else {
			Rect displayRect = MirroringScene.resolveDisplayRect(mirroringScene);
			ImageSize target = new ImageSize(displayRect);
			ImageSize maxResolution = maxSinkResolution;
			// A display rect larger than the cap in either dimension is replaced by the cap
			// entirely.
			if ((target.getWidth() > maxResolution.getWidth()) || (target.getHeight() > maxResolution.getHeight())) {
				target = maxResolution;
			}

			rotation = getScreenConfig().getRotation();
			mirror = fitRectRotated(getScreenConfig().getResolution(), rotation, target);
			preview.set(mirror);
		}

		ssi.setId(sequence.getAndIncrement());

		ssi.setPreviewRect(preview);
		ssi.setMirrorRect(mirror);
		ssi.setMirrorRotation(rotation);

		mediaShareInfo = ssi;
		notifyListeners(null);
	}

	private static Rect fitRect(ImageSize srcSize, int rotation, ImageSize dstSize) {
		Rect rect = new Rect();

		ImageSize outSize = ResolutionMath.fitToScreen(srcSize, rotation, dstSize);

		// The fitted size is centred in the destination: a 272x592 fit inside 1024x592 gives x =
		// 376, y = 0 and the rect 376,0,648,592.
		int x = (dstSize.getWidth() - outSize.getWidth()) / 2;
		int y = (dstSize.getHeight() - outSize.getHeight()) / 2;

		rect.set(x, y, x + outSize.getWidth(), y + outSize.getHeight());
		return rect;
	}

	private static Rect fitRectRotated(ImageSize srcSize, int rotation, ImageSize dstSize) {
		Rect rect = new Rect();

		ImageSize target = ResolutionMath.fitToScreenRotated(srcSize, rotation, dstSize);
		int width = target.getWidth();
		int height = target.getHeight();

		width = target.getWidth();
		height = target.getHeight();
		// The fit was done on transposed sizes, so for rotations that are not a multiple of 180
		// the result is swapped back: a 1024x464 fit at rotation 90 becomes the rect 0,0,464,1024.
		if (rotation % 180 != 0) {
			width = target.getHeight();
			height = target.getWidth();
		}

		rect.set(0, 0, width, height);
		return rect;
	}

	public int getRotation(int currentRotation) {
		return this.currentRotation;
	}

	public int getLock(int currentLock) {
		return this.currentLock;
	}

	public void setForceManual(boolean flag) {
		forceManual = flag;
	}
}
