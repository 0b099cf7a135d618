/*
 * Hosts page controllers, keyed by id, on a secondary display as a non-focusable, transparent
 * Presentation window. Pages must be registered before creation. onCreate attaches every page's
 * root view to the main panel, adds a ControlsOverlay and hides all pages. onStop releases the
 * pages and controls, clears every reference and sets started to false. switchToPage shows one
 * page and tells the PresentationManager listener only when the current page changes. handleTouch
 * checks overlays before the current page.
 */
package com.dornero.uvs.core.am.presentation;

import android.annotation.TargetApi;
import android.app.Presentation;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.dornero.uvs.R;
import com.dornero.uvs.carlink.preference.PreferenceStore;
import com.dornero.uvs.carlink.ui.indicator.PageIndicator;
import com.dornero.uvs.core.am.LayerState;
import com.dornero.uvs.core.am.presentation.controller.PresentationController;
import com.dornero.uvs.core.call.CallMonitor;
import com.dornero.uvs.core.input.InputHandler;
import com.dornero.uvs.core.input.UVSInputManager;
import com.dornero.uvs.core.notification.NotificationInfo;

import java.util.HashMap;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class PagePresentation extends Presentation implements PresentationController.PresentationListener {
    private RelativeLayout container;
    private boolean started = false;
    private PresentationController currentPage;
    private InputHandler session;
    private PreferenceStore preferences;
    private PresentationManager.PresentationListener listener;
    private ControlsOverlay controls = null;
    private InfoOverlay infoOverlay = null;
    private ViewVisibilityController visibilityView = null;
    private HashMap<String, PresentationController> pages = new HashMap<>();
    private Context context;

    /**
     * Message 0 carries a Bundle with pkg, title and contents. Each such message builds a new
     * InfoOverlay on container1, replacing the previous reference, and shows it. The no-argument
     * Handler binds to the Looper of the thread that constructs the presentation.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == 0) {
                Bundle data = msg.getData();
                String pkg = data.getString("pkg");
                String title = data.getString("title");
                String contents = data.getString("contents");
                infoOverlay = new InfoOverlay(findViewById(R.id.container1), new NotificationInfo(pkg, title, contents));
                if (infoOverlay != null) {
                    infoOverlay.show();
                }
            }
        }
    };

    /**
     * TYPE_PRIVATE_PRESENTATION places the window on the given display. FLAG_NOT_FOCUSABLE keeps
     * key focus away from it, and the transparent background lets whatever is behind show through.
     */
    public PagePresentation(Context outerContext, Display display, PresentationManager.PresentationListener listener) {
        super(outerContext, display);
        this.context = outerContext;
        this.listener = listener;
        Window window = getWindow();
        window.setType(WindowManager.LayoutParams.TYPE_PRIVATE_PRESENTATION);
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        session = UVSInputManager.getInstance();
        preferences = PreferenceStore.getInstance();
    }

    /**
     * Ids must be unique: a second page with the same id throws IllegalArgumentException and the
     * first one stays. Pages are attached only in onCreate, so they must be added before the
     * window is shown.
     */
    public void addPage(PresentationController page) {
        String id = page.getId();
        PresentationController existing = pages.get(id);
        if (existing != null) {
            throw new IllegalArgumentException("already have id " + id);
        }
        pages.put(id, page);
    }

    /**
     * Depends on container, which is set in onCreate and nulled in onStop.
     */
    public void updateIndicator(int count, int selected) {
        PageIndicator.obtain(context, container).update(count, selected);
    }

    /**
     * Only panel 0 is handled, and only while visibilityView is set; other ids are ignored.
     */
    public void setPanelVisible(int panelId, boolean visible) {
        switch (panelId) {
            case 0: {
                if (visibilityView != null) {
                    visibilityView.setShown(visible);
                }
                break;
            }
        }
    }

    /**
     * Forwards the key code, converted by KeyCode.fromCode, to the current page, and does nothing
     * when there is no current page.
     */
    public void showPage(int keyCode) {
        if (currentPage != null) {
            currentPage.onKey(PresentationController.KeyCode.fromCode(keyCode));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.presentation_single_display);
        container = findViewById(R.id.mainPanel);

        // An empty page map throws IllegalStateException, so addPage must come first.
        if (pages.size() == 0) {
            throw new IllegalStateException("No PPage");
        }

        Set<String> ids = pages.keySet();

        // Each page lays itself out in mainPanel and gets this presentation as its state listener.
        for (String id : ids) {
            PresentationController page = pages.get(id);
            page.attachLayout(container);
            page.setStateListener(this);
            container.addView(page.getRootView());
        }

        controls = new ControlsOverlay(findViewById(R.id.controls));

        // A null id hides every page without selecting one, so nothing shows until switchToPage
        // gets a real id.
        switchToPage(null);
        // Back presses cannot dismiss the presentation.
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

        // Pages are released before their views are detached and the map is cleared. Setting
        // started to false makes PresentationManager build a fresh presentation on the next page
        // switch.
        Set<String> ids = pages.keySet();

        for (String id : ids) {
            PresentationController page = pages.get(id);
            page.release();
        }

        container.removeAllViews();
        container = null;
        pages.clear();

        controls.release();
        controls = null;

        PageIndicator.clear();
        session = null;
        preferences = null;
        listener = null;
        currentPage = null;
        preferences = null;
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * For a known id, the chosen page is shown, and every other page gets onShown() and
     * then hide(). An unknown id throws before any other page is touched.
     */
    public void switchToPage(String id) {
        Set<String> ids = pages.keySet();
        PresentationController last = currentPage;
        boolean updated = false;

        // Example: with pages a and b and a current, switchToPage("b") shows b, then gives a
        // onShown() and hide(), and reports b with b.canShow(). Calling it again with "b" repeats
        // those calls but sends no callback.
        if (id != null) {
            boolean found = false;

            for (String did : ids) {
                PresentationController page = pages.get(did);
                if (did.equals(id)) {
                    currentPage = page;
                    currentPage.show();
                    found = true;
                }
            }

            if (!found) {
                throw new IllegalArgumentException("unknown page...");
            }

            for (String did : ids) {
                PresentationController page = pages.get(did);

                if (!did.equals(id)) {
                    page.onShown();
                    page.hide();
                }
            }
        } else {
            // With a null id every page is hidden while currentPage keeps its old value, so no
            // change is reported.
            for (String did : ids) {
                PresentationController page = pages.get(did);
                page.onShown();
                page.hide();
            }
        }

        if (last != currentPage) {
            if (currentPage != null) {
                updated = currentPage.canShow();
            }
            if (listener != null) {
                listener.onPageChanged(currentPage, updated);
            }
        }
    }

    /**
     * id must be non-null; an unknown id changes nothing.
     */
    public void updatePage(String id, LayerState state) {
        Set<String> ids = pages.keySet();
        for (String check : ids) {
            if (id.equals(check)) {
                PresentationController page = pages.get(check);
                page.saveState(state);
            }
        }
    }

    /**
     * Returns true when the touch at (x, y) is consumed by an overlay or the current page.
     */
    public boolean handleTouch(int orientation, int x, int y) {
        // Fields are read once into locals so every check in this call uses the same objects.
        boolean isVisible = false;
        ViewVisibilityController view = visibilityView;
        ControlsOverlay controls = this.controls;
        PresentationController currentPage = this.currentPage;

        if (view != null && view.isVisible(x, y)) {
            return true;
        }
        if (controls != null) {
            // Visibility is sampled before the page tests, and showControls runs for a touch on
            // the page body only if the controls were VISIBLE at that moment.
            isVisible = controls.isVisible();
            if (controls.isTouchInside(x, y)) {
                return true;
            }
        }
        if (currentPage != null) {
            if (currentPage.hitTest(x, y)) {
                return true;
            }
            if (currentPage.containsPoint(x, y)) {
                if (isVisible) {
                    showControls();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onShown() {}

    private void showControls() {
        ControlsOverlay controls = this.controls;
        if (controls != null) {
            controls.show();
        }
    }

    @Override
    public void onStateChanged(boolean changed, LayerState state) {
        // Any state change, whatever its arguments, leads to showControls.
        showControls();
    }

    @Override
    public void onShowing() {
        // Passes the input session, which onStop sets to null.
        CallMonitor.sendHeadsetHookKey(session);
    }

    @Override
    public void onHidden() {
        CallMonitor.endCallIfIdle(context, session);
    }
}
