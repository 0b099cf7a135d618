package com.dornero.uvs.core.overlay.presentation;

import com.dornero.uvs.core.am.presentation.display.DisplayPresentation;
import com.dornero.uvs.core.am.render.OverlayCompositor;

/**
 * What scenarios ask of the mirror: add a presentation page, show or hide the overlay bitmap and
 * select the page shown.
 */
public interface PresentationHost {

    void onPresentationAdded(DisplayPresentation presentation);

    void updateOverlay(boolean isVisible, OverlayCompositor overlay);

    void selectPage(String name);
}
