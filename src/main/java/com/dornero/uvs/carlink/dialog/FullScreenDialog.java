/*
 * Dialog whose window fills the screen. It is shown with the same dimmed, screen-on, briefly
 * unfocusable setup as ConfigurableDialog, but without centering. It stores an integer result
 * code, -1 until setResultCode is called, and forwards closing to closeListener when one is set.
 */
package com.dornero.uvs.carlink.dialog;

import android.content.Context;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.util.SystemUiHelper;

public class FullScreenDialog extends BaseDialog {
    private Context dialogContext;

    private int resultCode = -1;

    public FullScreenDialog(Context context, int layoutId, int minWidth, int minHeight) {
        super( context, R.style.CustomDialog );
        dialogContext = context;
        setupLayout( layoutId );
    }

    private void setupLayout(int layoutId) {
        setContentView( layoutId );
        Window window = getWindow();
        // getAttributes returns the window's own attribute object, so the full-screen size set
        // here takes effect once show passes it to setAttributes.
        WindowManager.LayoutParams p = window.getAttributes();
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        p.height = WindowManager.LayoutParams.MATCH_PARENT;
    }

    @Override
    public void show() {
        Window window = getWindow();
        window.setFlags( WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE );
        window.addFlags( WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0.6f;
        window.setAttributes( params );
        window.addFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );

        SystemUiHelper.applyUiFlags( window.getDecorView() );
        super.show();

        window.clearFlags( WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE );
    }

    @Override
    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    @Override
    public int getResultCode() {
        return resultCode;
    }

    @Override
    public void onClose() {
        if (closeListener != null) {
            closeListener.onClose();
        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Outside touches are not handed to Dialog's handling, so they cannot cancel the dialog.
        if (MotionEvent.ACTION_OUTSIDE == ev.getAction()) {
            return false;
        } else {
            return super.dispatchTouchEvent( ev );
        }
    }
}
