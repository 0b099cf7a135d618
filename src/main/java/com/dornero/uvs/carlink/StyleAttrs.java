package com.dornero.uvs.carlink;

/**
 * The attribute sets that the app's own views read from their layouts.
 */
public final class StyleAttrs {
    public static final class StyleableAttrs {
        /** fitMode: "fitBoth", "fitHeight" or "fitWidth". */
        public static final int[] AutoResizeTextView = R.styleable.AutoResizeTextView;
        /** android:checked. */
        public static final int[] ToggleImageButton = R.styleable.ToggleImageButton;
    }
}
