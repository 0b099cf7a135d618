/*
 * Builds toasts from string resources or text using the app's layouts. The portrait toast is a
 * single Toast created on first use and reused, with only its message and duration updated on
 * later calls. Each landscape call inflates a fresh full-display toast placed near the bottom.
 * create makes a new helper every time it is called, and the synchronized methods keep calls on
 * one helper from interleaving on these fields.
 */
package com.dornero.uvs.carlink.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.dornero.uvs.carlink.R;

public class ToastHelper {
    private static ToastHelper instance;
    private Context context;
    private Toast toast;
    private Toast landscapeToast;
    private static String tag = "ToastSet";
    private int screenWidth = 0;
    private int screenHeight = 0;

    private ToastHelper(Context ctx) {
        context = ctx;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    public static ToastHelper create(Context ctx) {
        // Each call replaces the stored instance with a new helper that has its own toast.
        instance = new ToastHelper(ctx);
        return instance;
    }

    public synchronized Toast createPortraitToast(int title, int msg, int duration){
        // Both ids are resolved with getString, so an unknown id throws
        // Resources.NotFoundException.
        return buildPortraitToast(context.getString(title),context.getString(msg),duration);
    }

    public synchronized Toast buildPortraitToast(CharSequence title, CharSequence msg,int duration){

        View toastView = null;
        // Gravity and view are set only when the toast is created; later calls reuse them.
        if (toast == null) {

            toast = new Toast(context);
            toastView = View.inflate(context, R.layout.toast_layout, null);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setView(toastView);
        }else {
            toastView = toast.getView();
        }

        TextView textView = (TextView) toastView.findViewById(R.id.toast_main_textview);
        // msg goes into the layout's main text view.
        textView.setText(msg);

        toast.setDuration(duration);

        return toast;
    }

    public synchronized Toast createLandscapeToast(int title, int msg, int duration){
        return buildLandscapeToast(context.getString(title),context.getString(msg),duration);
    }

    public synchronized Toast buildLandscapeToast(CharSequence title, CharSequence msg,int duration){

        Point displaySize = new Point();

        ((WindowManager) context.getSystemService(context.WINDOW_SERVICE)).getDefaultDisplay().getSize(displaySize);

        landscapeToast = new Toast(context);
        View toastView = View.inflate(context, R.layout.toast_layout_landscapemode_info, null);
        // A minimum size equal to the display size from getSize makes the view span the whole
        // display.
        toastView.setMinimumWidth(displaySize.x);
        toastView.setMinimumHeight(displaySize.y);
        toastView.setBackgroundColor(0xCC000000);
        landscapeToast.setView(toastView);

        // move to the bottom of the screen
        int heightMenuBar = context.getResources().getDimensionPixelSize(R.dimen.menu_bar_height);
        // Bottom gravity with a y offset of menu_bar_height pixels lifts the toast that far above
        // the bottom edge.
        landscapeToast.setGravity(Gravity.BOTTOM, 0, heightMenuBar);

        TextView textView = (TextView) toastView.findViewById(R.id.toast_main_textview);
        textView.setText(msg);

        landscapeToast.setDuration(duration);

        return landscapeToast;
    }

}
