package com.dornero.uvs.carlink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Starts activities the way the system does under Robolectric and tells what their screen shows.
 */
final class Screen {
    private Screen() {
    }

    /**
     * Creates the activity named by the intent's component. An activity that finishes in onCreate
     * goes no further, as on a device; otherwise it is started, resumed and made visible, and the
     * work it posted runs.
     */
    static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
        }
        settle();
        return controller.get();
    }

    /**
     * Does what the system does for the services the app started: creates each of the app's own
     * and delivers the start command.
     */
    static void startServices(Application app) throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            }
        }
        settle();
    }

    /**
     * Runs what the main looper holds, including work posted for the next second, and what the
     * app's worker threads hand back to it within half a second.
     */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity's visible views, one a line, with their ids and texts, then dialogs and toast. */
    static String describe(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getName());
        out.append(activity.isFinishing() ? " (finished)\n" : "\n");
        if (!activity.isFinishing()) {
            describe(activity.getWindow().getDecorView(), 1, out);
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                out.append("  dialog\n");
                describe(dialog.getWindow().getDecorView(), 2, out);
            }
        }
        if (ShadowToast.getLatestToast() != null) {
            out.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static void describe(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                if (!"android".equals(view.getResources().getResourcePackageName(view.getId()))) {
                    id = " #" + view.getResources().getResourceEntryName(view.getId());
                }
            } catch (Resources.NotFoundException e) {
                id = "";
            }
        }
        String text = "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text = " \"" + ((TextView) view).getText() + "\"";
        }
        if (view instanceof CompoundButton) {
            text += ((CompoundButton) view).isChecked() ? " [x]" : " [ ]";
        }
        boolean shown = !id.isEmpty() || !text.isEmpty() || !(view instanceof ViewGroup);
        if (shown) {
            for (int i = 0; i < depth; i++) {
                out.append("  ");
            }
            out.append(view.getClass().getSimpleName()).append(id).append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), shown ? depth + 1 : depth, out);
            }
        }
    }
}
