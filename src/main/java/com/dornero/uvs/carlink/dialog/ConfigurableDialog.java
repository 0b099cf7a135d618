/*
 * Dialog built from a given layout. It finds a container view inside that layout, gives it a
 * minimum size, and writes titles into a header text view inside the container. show centers the
 * window, dims what lies behind it, keeps the screen on and applies SystemUiHelper's flags to the
 * decor view. The window is unfocusable only while super.show() runs and becomes focusable right
 * after. Outside touches are not passed on, and closing is forwarded to closeListener when one is
 * set.
 */
package com.dornero.uvs.carlink.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.util.SystemUiHelper;

public class ConfigurableDialog extends BaseDialog{

    private ViewGroup contentView;


    public ConfigurableDialog(Context context, int layoutId, int layoutIdToInsert, int minWidth, int minHeight) {
        super( context, R.style.CustomDialog );
        this.context = context;
        initLayout( context, layoutId, layoutIdToInsert, minWidth, minHeight );
    }


    public ConfigurableDialog(Context context, int themeResId, int layoutId, int layoutIdToInsert, int minWidth,
            int minHeight) {
        super(context, themeResId);
        this.context = context;
        initLayout( context, layoutId, layoutIdToInsert, minWidth, minHeight );
    }

    public void initLayout(Context context, int layoutId, int layoutIdToInsert, int minWidth, int minHeight) {
        setContentView( layoutId );
        // layoutIdToInsert must name a ViewGroup inside layoutId; if it is missing, contentView is
        // null and the next line throws.
        contentView = findViewById( layoutIdToInsert );
        contentView.setMinimumWidth( minWidth );
        contentView.setMinimumHeight( minHeight );
    }


    @Override
    public void setTitle(CharSequence title) {
        // contentView is null until initLayout runs, so a title set before then is dropped. The
        // container must hold the header zone and its text view.
        if (contentView != null) {
            ViewGroup headerZone = contentView.findViewById( R.id.udialog_header_zone );
            TextView textView = headerZone.findViewById( R.id.udialog_header_textview );
            textView.setText( title );
        }
    }

    @Override
    public void setTitle(int titleId) {
        if (contentView != null) {
            ViewGroup headerZone = contentView.findViewById( R.id.udialog_header_zone );
            TextView textView = headerZone.findViewById( R.id.udialog_header_textview );
            // Resolves the string through the dialog's own context resources.
            textView.setText( getContext().getResources().getString( titleId ) );
        }
    }

    @Override
    public void show() {
        Window window = getWindow();
        window.setFlags( WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE );
        window.addFlags( WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        WindowManager.LayoutParams params = window.getAttributes();
        // 0.6 dims the content behind to 60%, and it takes effect only with the FLAG_DIM_BEHIND
        // added below.
        params.dimAmount = 0.6f;
        params.gravity = Gravity.CENTER;
        window.setAttributes( params );
        window.addFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );

        SystemUiHelper.applyUiFlags( window.getDecorView() );
        super.show();
        window.clearFlags( WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE );
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false for ACTION_OUTSIDE keeps the event away from Dialog's own touch
        // handling, which could otherwise cancel the dialog.
        if (MotionEvent.ACTION_OUTSIDE == ev.getAction()) {
            return false;
        } else {
            return super.dispatchTouchEvent( ev );
        }
    }

    @Override
    public void onClose() {
        if (closeListener != null) {
            closeListener.onClose();
        }
    }
}
