/*
 * Shows a notification card with a title, icon, description and optional background, chosen by a
 * NotificationStyle. applyStyle only records resource ids. Nothing visible changes until
 * onKeyChanged, which pushes each recorded id into the views bound in onViewCreated. An id of -1
 * means "leave that view as it is", so onViewCreated must have run before onKeyChanged.
 */
package com.dornero.uvs.carlink.ui.overlay.presentation;

import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.core.am.presentation.display.DisplayPresentation;

public class NotificationPresentation extends DisplayPresentation {

    private View layout;
    private TextView titleText;
    private ImageView iconView;
    private TextView descText;
    /**
     * -1 marks "no resource"; onKeyChanged skips any field still at -1.
     */
    private int titleResId = -1, iconResId = -1, descResId = -1, backgroundResId = -1;

    public NotificationPresentation(Context context, Display display, String mainLabel, int density) {
        super(context, display, mainLabel, density);
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

    }

    @Override
    protected void onViewCreated(View view) {
        currentKey = 2;
        layout = view.findViewById(R.id.notification_layout);
        iconView = view.findViewById(R.id.notification_icon_image);
        titleText = view.findViewById(R.id.notification_msg_text);
        // Typeface.createFromAsset throws a RuntimeException if the font file is not in the app's
        // assets.
        titleText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/notosans_kr_regular.otf"));

        descText = view.findViewById(R.id.notification_msg_text_desc);
        descText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/notosans_kr_light.otf"));
    }

    @Override
    public void onInputEvent(RemoteKey key) {

    }

    /**
     * Each part is updated on its own, so a style lacking one resource keeps whatever that view
     * showed before.
     */
    @Override
    public void onKeyChanged(int curKey) {
        if (titleResId != -1) {
            titleText.setText(getContext().getString(titleResId));
        }
        if (iconResId != -1) {
            iconView.setImageDrawable(getContext().getDrawable(iconResId));
        }
        if (descResId != -1) {
            descText.setText(getContext().getString(descResId));
        }
        if (backgroundResId != -1) {
            layout.setBackground(getContext().getDrawable(backgroundResId));
        }
    }

    /**
     * Overwrites all four ids. Switching from SafeDrivingPrima to SafeDrivingDefault sets
     * backgroundResId back to -1, and the Prima background already on the layout then stays,
     * because onKeyChanged skips -1.
     */
    public void applyStyle(NotificationStyle style) {
        titleResId = style.getTitleResId();
        iconResId = style.getIconResId();
        descResId = style.getDescResId();
        backgroundResId = style.getBackgroundResId();
    }

    @Override
    protected void onVisibilityChanged(boolean isForegroundActivity) {

    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void onDismiss() {

    }



    @Override
    protected void onHide() {

    }


    /**
     * Both styles share the title, icon and description. Only SafeDrivingPrima adds a background;
     * the three-argument constructor leaves backgroundResId at -1.
     */
    public enum NotificationStyle {
        SafeDrivingDefault(R.string.notification_save_driving, R.drawable.b_osd_ico_safety_noti, R.string.notification_save_driving_desc),
        SafeDrivingPrima(R.string.notification_save_driving, R.drawable.b_osd_ico_safety_noti, R.string.notification_save_driving_desc, R.drawable.block_bg_tata);
        private int titleResId;
        private int iconResId;
        private int descResId;
        private int backgroundResId = -1;

        NotificationStyle(int title, int icon, int desc) {
            titleResId = title;
            iconResId = icon;
            descResId = desc;
        }
        NotificationStyle(int title, int icon, int desc, int bkg) {
            titleResId = title;
            iconResId = icon;
            descResId = desc;
            backgroundResId = bkg;
        }

        public int getTitleResId() {
            return titleResId;
        }

        public int getIconResId() {
            return iconResId;
        }

        public int getBackgroundResId() {
            return backgroundResId;
        }

        public int getDescResId() {
            return descResId;
        }
    }

}
