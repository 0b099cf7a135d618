/*
 * Keeps one PagePresentation on the display named "presentation" by listening to DisplayManager
 * events. Added or changed events for other displays only track the physical screen size from
 * ScreenMonitor, and ask it to update when that size changes. The first valid presentation display
 * gets a presentation, and a different one later replaces it. Page, touch and status calls are
 * forwarded only while a presentation exists. A matching removal event, or release(), dismisses
 * the presentation and stops listening.
 */
package com.dornero.uvs.core.overlay.presentation;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.MotionEvent;

import com.dornero.uvs.core.am.MirrorWindow;
import com.dornero.uvs.core.am.presentation.display.DisplayPresentation;
import com.dornero.uvs.core.am.render.ProjectionRenderer;
import com.dornero.uvs.core.display2.ScreenMonitor;

import java.util.List;

/**
 * Controls a {@link android.app.Presentation} depending on display environment.
 */
public class DisplayPresenter implements DisplayManager.DisplayListener {

	public interface DisplayPresenterListener {
		void onPresentationShown(Display display, Context context);
		void onPageChanged(DisplayPresentation page, boolean sharing);
	}

	private Context context;
	private DisplayManager displayManager;
	private Display display;
	private int displayId;
	private PagePresentation presentation;
	private DisplayPresenterListener listener;
	private List<Integer> ignoredDisplayIds;
	/**
	 * Holds the last physical screen size seen. (0, 0) means none is recorded yet, so the first
	 * non-presentation event only stores a size.
	 */
	Point lastSize = new Point(0, 0);

	public DisplayPresenter(Context context, DisplayPresenterListener presenterListener, List<Integer> ignoredDisplayIds) {
		this.context = context;
		this.listener = presenterListener;
		this.ignoredDisplayIds = ignoredDisplayIds;
		displayManager = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
		// A null handler delivers display callbacks on the calling thread's looper.
		displayManager.registerDisplayListener(this, null);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		displayManager.unregisterDisplayListener(this);
	}

	public void release() {
		releaseDisplay(-1);
	}

	public void addPage(DisplayPresentation page) {
		// Requires a presentation to exist already. PagePresentation rejects a second page with
		// the same id.
		presentation.addPage(page);
	}

	public void selectPage(String name)
	{
		try {
			// A presentation that is not started is dropped, and a new one is shown on the tracked
			// display. A null or invalid display leaves presentation null, so the request is
			// ignored.
			if (presentation == null || !presentation.isStarted()) {
				presentation = null;
				showPresentation(display);
			}
			if (presentation == null) {
				return;
			}
			// An unknown name makes PagePresentation throw IllegalArgumentException, which the
			// catch below ignores.
			presentation.selectPage(name);
		}
		catch (IllegalArgumentException ex)
		{

		}

	}

	// Make the presentation take effect.
	private void showPresentation(Display display) {
		// If the associated display is not valid, do not try to present.
		if (display == null || !display.isValid()) {
			return;
		}

		// If already showing a presentation on the display, do not replace it.
		if (presentation != null) {
			return;
		}

		// The listener receives the presentation's display-bound context before show() runs.
		presentation = new PagePresentation(context, display, listener);
		if (listener != null) {
			listener.onPresentationShown(display, presentation.getContext());
		}
		presentation.show();
	}

	// Dismiss the presentation.
	private void dismissPresentation() {
		if (presentation != null) {
			presentation.dismiss();
			presentation = null;
		}
	}

	public boolean isShowing() {
		return (presentation != null);
	}

	public void updateStatus(int messageId, int timeout) {
		if (presentation != null) {
			presentation.updateStatus(messageId, timeout);
		}
	}

	public void setRegionActive(int id, boolean active) {
		if (presentation != null) {
			presentation.setRegionActive(id, active);
		}
	}

	public void setPageMode(int vkc) {
		if (presentation != null) {
			presentation.setPageMode(vkc);
		}
	}

	public boolean dispatchTouch(MotionEvent event) {
		if (presentation == null) {
			return false;
		}

		return presentation.dispatchTouchEvent(event);
	}

	public void setPageData(String name, MirrorWindow presentation) {
		if (this.presentation != null) {
			this.presentation.setPageData(name, presentation);
		}
	}

	public boolean handleTouch(int orientation, int x, int y) {
		if (presentation == null) {
			return false;
		}
		return presentation.handleTouch(orientation, x, y);
	}

	private boolean isPresentationDisplay(int id) {
		Display display = displayManager.getDisplay(id);
		if (display == null) return false;
		return display.getName().equals("presentation");
	}

	/**
	 * Synchronized so that overlapping added and changed events update lastSize and the tracked
	 * display one at a time.
	 */
	private synchronized void handleDisplayEvent(ProjectionRenderer.DisplayEvent event, int displayId) {
		Display newDisplay = displayManager.getDisplay(displayId);

		if (isPresentationDisplay(displayId) == false) {
			Point size = ScreenMonitor.getInstance().getPhysicalSize();
			if(lastSize.equals(0, 0)) { //first update.
				lastSize = size;
				return;
			}

			if(lastSize.equals(size) == false) { //different size.
				lastSize = size;
				ScreenMonitor.getInstance().update();
			}
			return;
		}

		// Ids recorded by releaseDisplay are skipped, so a released display is not presented on
		// again.
		if (ignoredDisplayIds.contains(displayId)) {
			return;
		}

		if (newDisplay != null && newDisplay.isValid()) {
			if (display == null) {
				// The first display we've seen.  Show the presentation.
				showPresentation(newDisplay);
				display = newDisplay;
				this.displayId = display.getDisplayId();
			}
			else if (display.getDisplayId() != newDisplay.getDisplayId()) {
				// A different display was found.  Show the presentation on the new display instead.
				dismissPresentation();
				showPresentation(newDisplay);
				display = newDisplay;
				this.displayId = display.getDisplayId();
			}
		}
	}

	/**
	 * An id of -1 releases unconditionally. Any other id releases only if it names a presentation
	 * display or the tracked display. Afterwards listening has stopped, so this instance never presents again.
	 */
	private void releaseDisplay(int id) {
		if (id != -1) {
			if (isPresentationDisplay(id) == false && (display == null || id != displayId)) return;
		}

		// Records the tracked id in the shared ignore list, so handleDisplayEvent skips that
		// display from then on.
		ignoredDisplayIds.add(displayId);
		displayManager.unregisterDisplayListener(this);
		dismissPresentation();

		display = null;
		listener = null;
	}


	@Override
	public void onDisplayAdded(int displayId) {
		handleDisplayEvent(ProjectionRenderer.DisplayEvent.DISPLAY_ADDED, displayId);
	}

	@Override
	public void onDisplayRemoved(int displayId) {
		// A removal goes straight to releaseDisplay, which filters out ids that are neither
		// presentation displays nor the tracked one.
		releaseDisplay(displayId);
	}

	@Override
	public void onDisplayChanged(int displayId) {
		handleDisplayEvent(ProjectionRenderer.DisplayEvent.DISPLAY_CHANGED, displayId);
	}
}
