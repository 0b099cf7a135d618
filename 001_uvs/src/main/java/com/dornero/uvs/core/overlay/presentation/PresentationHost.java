package com.dornero.uvs.core.am.presentation;

import com.dornero.uvs.core.am.layer.LayerController;
import com.dornero.uvs.core.am.presentation.controller.PresentationController;

/**
 * Callbacks from presentation pages about selection, layer state and errors.
 */
public interface PageListener {

    void onPageSelected(PresentationController src);

    void onStateChanged(boolean newState, LayerController layer);

    void onError(String message);
}
