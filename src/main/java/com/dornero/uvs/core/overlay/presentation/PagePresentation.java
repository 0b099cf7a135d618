/*
 * Presentation window on a secondary display that hosts named pages, a hotkey panel, a touch
 * region and notification banners. Pages must be added before the window is created. onCreate
 * attaches every page's view to a container, hides all the pages and blocks cancelling. selectPage
 * shows one page, hides the rest and reports changes to the listener. onStop releases the pages
 * and clears state, after which isStarted returns false.
 */
package com.dornero.uvs.core.overlay.presentation;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.preference.CarlinkPreferences;
import com.dornero.uvs.carlink.ui.overlay.ToastOverlay;
import com.dornero.uvs.core.am.MirrorWindow;
import com.dornero.uvs.core.am.presentation.display.DisplayPresentation;
import com.dornero.uvs.core.callscreen.CallStateMonitor;
import com.dornero.uvs.core.display.HidDevice;
import com.dornero.uvs.core.display.UVSInputManager;
import com.dornero.uvs.core.notification.NotificationInfo;

import java.util.HashMap;
import java.util.Set;

public class PagePresentation extends Presentation implements DisplayPresentation.PresentationListener {

	private boolean started = false;
	private Context context;
	private RelativeLayout container;

	private HotkeyPanel hotkeyPanel = null;
	private AutoHideView messagePanel = null;
	private TouchRegion touchRegion = null;
	private DisplayPresentation currentPage;
	private DisplayPresenter.DisplayPresenterListener listener;
	private HidDevice sessionInfo;
	private CarlinkPreferences preferences;

	/**
	 * Pages are keyed by their display id string, and addPage rejects a duplicate key.
	 */
	private HashMap<String, DisplayPresentation> pages = new HashMap<>();

	// Shows a notification message panel built from the message data.
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message code 0 carries pkg, title and contents in its data bundle. It shows a new
			// banner in the presentation_message_base layout.
			if (msg.what == 0) {
				Bundle data = msg.getData();
				String pkg = data.getString("pkg");
				String title = data.getString("title");
				String contents = data.getString("contents");
				messagePanel = new AutoHideView((ConstraintLayout) findViewById(R.id.presentation_message_base),
						new NotificationInfo(pkg, title, contents));
				if (messagePanel != null) {
					messagePanel.show();
				}
			}
		}
	};

	public PagePresentation(Context context, Display display, DisplayPresenter.DisplayPresenterListener presenterListener) {
		super(context, display);

		this.context = context;
		this.listener = presenterListener;
		Window window = getWindow();
		window.setType(WindowManager.LayoutParams.TYPE_PRIVATE_PRESENTATION);
		// The window is not focusable, so key input stays with the focused window. The transparent
		// background shows through wherever no page view is drawn.
		window.setFlags(
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		sessionInfo = UVSInputManager.getInstance();
		preferences = CarlinkPreferences.getInstance();

	}

	public void addPage(DisplayPresentation instance) {
		String keyName = instance.getDisplayId();
		DisplayPresentation presentation = pages.get(keyName);

		if (presentation != null) {
			throw new IllegalArgumentException("already have id " + keyName);
		}

		pages.put(keyName, instance);
	}

	public void updateStatus(int messageId, int timeout) {
		ToastOverlay.getInstance(context, container).show(messageId, timeout);
	}

	public void setRegionActive(int id, boolean active) {
		// Only region id 0 is handled. Other ids, or a call while no touch region is set, are
		// ignored.
		if (id == 0 && touchRegion != null) {
			touchRegion.setActive(active);
		}
	}

	public void setPageMode(int vkc) {
		if (currentPage != null) {
			currentPage.onInputEvent(DisplayPresentation.RemoteKey.fromKeyCode(vkc));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.presentation_container);
		container = (RelativeLayout) findViewById(R.id.view_container);

		// Throws if no page was added before the first show(), which is when onCreate runs.
		if (pages.size() == 0) {
			throw new IllegalStateException("No PPage");
		}

		Set<String> keys = pages.keySet();
		for (String key : keys) {
			DisplayPresentation presentation = pages.get(key);
			presentation.attachTo(container);
			presentation.setListener(this);
			container.addView(presentation.getView());
		}
		hotkeyPanel = new HotkeyPanel(findViewById(R.id.presentation_hotkey));

		// Selecting null hides every page and leaves currentPage as it is. At creation that is
		// still null, so no change is reported.
		selectPage(null);

		setCancelable(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
		started = true;
	}

	@Override
	protected void onStop() {
		super.onStop();

		Set<String> keys = pages.keySet();
		for (String key : keys) {
			DisplayPresentation presentation = pages.get(key);
			presentation.release();
		}

		// All pages are released and removed, so the instance holds no pages after it stops.
		container.removeAllViews();
		container = null;
		pages.clear();

		hotkeyPanel.release();
		hotkeyPanel = null;
		ToastOverlay.release();

		sessionInfo = null;
		preferences = null;
		listener = null;
		currentPage = null;
		preferences = null;
		started = false;
	}

	public boolean isStarted() {
		return started;
	}

	public void selectPage(String name) {
		// With a name, the matching page is shown, and every other page gets onDismiss and hide.
		// An unknown name throws before any page is hidden. For example, with pages a and b,
		// selectPage("b") shows b, dismisses and hides a, and reports b if it differs from the old
		// page.
		Set<String> keys = pages.keySet();
		DisplayPresentation oldPage = currentPage;
		if (name != null) { //New page requested.
			boolean found = false;
			for (String key : keys) {
				DisplayPresentation page = pages.get(key);
				if (key.equals(name)) {
					currentPage = page;
					currentPage.show();
					found = true;
				}
			}

			if (found == false) {
				throw new IllegalArgumentException("unknown page...");
			}

			//HIDE OTHER PAGES.
			for (String key : keys) {
				DisplayPresentation page = pages.get(key);
				if (key.equals(name) == false) {
					page.onDismiss(); //Notify to hidden page.
					page.hide();
				}
			}
		}
		else { //HIDE ALL PAGES.
			for (String key : keys) {
				DisplayPresentation page = pages.get(key);
				page.onDismiss(); //Notify to hidden page.
				page.hide();
			}
		}

		// The check compares references, so reselecting the same page reports nothing. sharing
		// comes from the new page's isActive, and is false when there is no page.
		if (oldPage != currentPage) {
			boolean sharing = (currentPage != null) ? currentPage.isActive() : false;
			if(listener != null) {
				listener.onPageChanged(currentPage, sharing);
			}
		}
	}

	public void setPageData(String name, MirrorWindow presentation) {
		Set<String> keys = pages.keySet();
		for (String key : keys) {
			// name.equals is called on the argument, so a null name throws. A name with no page
			// does nothing.
			if (name.equals(key)) {
				DisplayPresentation page = pages.get(key);
				page.putPresentation(presentation);
			}
		}
	}

	public boolean handleTouch(int orientation, int x, int y) {
		TouchRegion region = touchRegion;
		HotkeyPanel panel = hotkeyPanel;
		DisplayPresentation page = currentPage;
		// The checks run in order: the touch region, then the hotkey panel, then the current
		// page's hit test, and the first match claims the point. A point in the page's visible
		// area while hotkeys show only dismisses the hotkeys and is claimed. Any other point
		// returns false.
		if (region != null) { //call screen.
			if (region.contains(x, y)) {
				return true;
			}
		}

		boolean result = false;
		boolean hotkeysVisible = false;
		if (panel != null) {
			hotkeysVisible = panel.isVisible(); //Hotkey panel is visible?
			if (panel.containsPoint(x, y)) { //Hotkey panel area?
				return true;
			}
		}
		if (page != null) {
			result = page.dispatchHitTest(x, y);
			if (result) {
				return true;
			}
			result = page.isInsideVisibleRect(x, y); //is visible
			if (result && hotkeysVisible) {
				dismissHotkeys();
				return true;
			}
		}
		return false;
	}

	private void dismissHotkeys() {
		if (hotkeyPanel != null) {
			hotkeyPanel.dismiss();
		}
	}

	@Override
	public void onPresentationChanged(boolean sharing, MirrorWindow page) {
		// Every presentation change reported by a page closes the hotkey panel.
		dismissHotkeys();
	}

	@Override
	public void onPrevious() {
		// Previous and next map to a headset hook and to ending the call, sent through
		// CallStateMonitor with the input session.
		CallStateMonitor.sendHeadsetHook(sessionInfo);
	}

	@Override
	public void onNext() {
		CallStateMonitor.endCall2(context, sessionInfo);
	}

	@Override
	public void onFinish() {
	}
}
