/*
 * Abstract Dialog base that holds an integer result code and a close listener for subclasses,
 * which must implement onClose().
 */
package com.dornero.uvs.carlink.dialog;

import android.app.Dialog;
import android.content.Context;

public abstract class BaseDialog extends Dialog {

    public interface CloseListener {
        void onClose();
    }

    /**
     * Stays -1 until setResultCode() is called.
     */
    private int resultCode = -1;

    protected CloseListener closeListener;
    protected Context context;

    public BaseDialog(Context context, int resId) {
        // resId goes to Dialog as its theme resource.
        super(context, resId);
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public abstract void onClose();
}
