/*
 * Overlay that places a safe-driving popup over the screen area a BlockState reports as partially
 * blocked, and shows an A2DP disconnect layout when shown. onBlockStateChanged only stores the
 * state. onKeyChanged recomputes the popup from that stored state and the current MirrorWindow, so
 * a new block state appears only at the next key change. The constructor fixes the container id
 * and the frozen flag before any view exists.
 */
package com.dornero.uvs.carlink.ui.overlay.presentation;

import android.content.Context;
import android.graphics.Rect;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.core.EngineStatus;
import com.dornero.uvs.core.am.MirrorWindow;
import com.dornero.uvs.core.am.presentation.display.DisplayPresentation;
import com.dornero.uvs.core.safedriving.BlockState;

public class SafeDrivingPresentation extends DisplayPresentation {


    private RelativeLayout safeDrivingPopup;
    private BlockState stateInfo;
    private ConstraintLayout a2dpLayout;
    /**
     * freeze is handed straight to setFrozen.
     */
    public SafeDrivingPresentation(Context context, Display display, String mainLabel, int density, boolean freeze) {
        super(context, display, mainLabel, density);
        currentKey = 2;
        setContainerId(R.id.layoutPrimary);
        setFrozen(freeze);
    }

    @Override
    protected void onViewCreated(View view) {
        safeDrivingPopup = view.findViewById(R.id.safe_driving_popup);
        a2dpLayout = view.findViewById(R.id.a2dp_disconnect_layout);

    }

    @Override
    public void onInputEvent(RemoteKey key) {

    }

    /**
     * The popup is recomputed from the BlockState last given to onBlockStateChanged. Until then,
     * updatePopup returns without changes.
     */
    @Override
    public void onKeyChanged(int curKey) {
        MirrorWindow state = getCurrentPresentation();
        updatePopup(stateInfo, state);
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

    @Override
    public void show() {
        super.show();
        // Null until onViewCreated has run. The layout is visible only when the engine is ready
        // and not recording; otherwise it is INVISIBLE and keeps its space.
        if (a2dpLayout != null) {
            if (!EngineStatus.getInstance().isRecording() && EngineStatus.getInstance().isReady()) {
                a2dpLayout.setVisibility(View.VISIBLE);
            } else {
                a2dpLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onBlockStateChanged(BlockState stateInfo) {
        this.stateInfo = stateInfo;
    }

    /**
     * Returns early until both a block state and a current window exist. A docked keyboard that
     * overlaps the blocked rect clips it from below. For example, partial (0,100)-(800,600) and
     * keyboard top 400 give a popup spanning 100 to 400. If the keyboard starts above the rect's
     * top, for example at 50, the popup is hidden. A floating keyboard never affects the popup.
     */
    private void updatePopup(BlockState layoutState, MirrorWindow state) {
        if (layoutState == null || state == null) {
            return;
        }
        Rect partialRect = layoutState.getPartialRect();
        boolean showPopupIcon = false;
        if (layoutState.isActive() && layoutState.isPartialBlocked()) {
            showPopupIcon = true;
            if (layoutState.isKeyboardShowing() && !layoutState.isKeyboardFloating()) {
                Rect intersectedRect = layoutState.getKeyboardRect();
                if (Rect.intersects(partialRect, intersectedRect)) {
                    if (partialRect.top <= intersectedRect.top) {
                        partialRect.bottom = intersectedRect.top;
                    } else {
                        showPopupIcon = false;
                    }
                }
            }
        }
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) safeDrivingPopup.getLayoutParams();
        // A hidden popup gets zero margins and size, and is also set to GONE below.
        if (showPopupIcon == false) {
            applyMargins(layoutParams,0,0,0,0);
        } else {
            /* 팝업 영역의 위치 계산
             */
            Rect popupRect = state.getPopupRect(currentKey, partialRect);
            applyMargins(layoutParams, popupRect.left, popupRect.top, popupRect.width(), popupRect.height());
        }
        safeDrivingPopup.setVisibility(showPopupIcon == true ? View.VISIBLE : View.GONE);
        safeDrivingPopup.setLayoutParams(layoutParams);
    }

    private void applyMargins(ConstraintLayout.LayoutParams layoutParams, int left, int top, int width, int height) {
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;
        layoutParams.width = width;
        layoutParams.height = height;
    }
}
