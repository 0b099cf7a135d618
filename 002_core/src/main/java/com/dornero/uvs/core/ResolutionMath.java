/*
 * Rounds sizes to multiples of 16 and fits a screen's aspect ratio inside a surface. Both fitting
 * paths align source and target down to 16 and fit one dimension to the smaller of target and
 * source. They then compute the other dimension rounded both up and down to 16, clamp each
 * candidate to the target, and keep the candidate whose aspect ratio is closer to the source.
 * fitToScreen returns the aligned target for rotations that are not a multiple of 180, while
 * fitToScreenRotated transposes the source instead.
 */
package com.dornero.uvs.core;

import com.dornero.uvs.core.utils.ImageSize;

public class ResolutionMath {

    /**
     * Adds 15 and then strips the remainder: 17 gives 32 and 16 stays 16.
     */
    public static int roundUp16(int x) {
        x += 15;
        return x - (x % 16);
    }

    public static int roundDown16(int x) {
        // Strips the remainder, so 600 gives 592; since Java's remainder keeps the sign, negative
        // values move toward zero, as -20 gives -16.
        return x - (x % 16);
    }

    public static float roundUp16(float x) {
        // The float is truncated to int before rounding, so 100.7 is treated as 100 and gives 112.
        return roundUp16((int) x);
    }

    public static float roundDown16(float x) {
        return roundDown16((int) x);
    }

    public static ImageSize alignSize(ImageSize size) {
        int w = roundDown16(size.getWidth());
        int h = roundDown16(size.getHeight());

        return new ImageSize(w, h);
    }

    /**
     * @param screenSize screen resolution whose aspect ratio is fitted into the surface
     * @param deviceRotation device rotation in degrees
     * @param surfaceSize surface size the screen is fitted into
     * @return fitted size when the rotation is a multiple of 180, otherwise the surface size aligned down to 16
     */
    public static ImageSize fitToScreen(ImageSize screenSize, int deviceRotation, ImageSize surfaceSize) {
        return computeFit(screenSize, deviceRotation, surfaceSize);
    }

    /**
     * @param screenSize screen resolution whose aspect ratio is fitted into the surface
     * @param deviceRotation device rotation in degrees
     * @param surfaceSize surface size the screen is fitted into
     * @return fitted size, the screen size being transposed first when the rotation is not a multiple of 180
     */
    public static ImageSize fitToScreenRotated(ImageSize screenSize, int deviceRotation, ImageSize surfaceSize) {
        return computeFitRotated(screenSize, deviceRotation, surfaceSize);
    }

    /**
     * For a 1080x2340 screen at rotation 0 and a 1024x600 surface, the source aligns to 1072x2336
     * and the target to 1024x592. The source aspect 0.459 is below 1.730, so the height is fitted
     * at 592, giving candidates 272x592 (up) and 256x592 (down). 272x592 is closer to 0.459 and is
     * returned.
     */
    private static ImageSize computeFit(ImageSize screen, int rotation, ImageSize size) {
        boolean aligned;
        // target screen size
        ImageSize target = alignSize(size);
        aligned = size.equals(target);

        // source screen size
        ImageSize src = alignSize(screen);
        aligned = screen.equals(src);

        // Rotation 0 or 180 counts as landscape here; any other rotation returns the aligned
        // target unchanged.
        boolean landscape = ((rotation % 180) == 0);

        if (!landscape) {
            return new ImageSize(target.getWidth(), target.getHeight());
        }

        boolean hasRotation = true;
        if (hasRotation) {
            src = landscape ? src : src.transpose();
        }

        // The aspects are float divisions, so an aligned source height of 0 gives an infinite or
        // NaN aspect rather than an exception.
        float surfaceAspect = (float) src.getWidth() / src.getHeight();
        float targetAspect = (float) target.getWidth() / target.getHeight();

        // A source narrower than the target fits the height and derives the width; otherwise the
        // width is fitted and the height derived.
        boolean fitHeight = (((float) src.getWidth() / src.getHeight()) < targetAspect);

        float widthA;
        float heightA;

        float widthB;
        float heightB;

        if (fitHeight) {
            heightA = target.getHeight();
            if (heightA > src.getHeight()) {
                heightA = src.getHeight();
            }
            widthA = roundUp16(heightA * surfaceAspect);

            heightB = heightA;
            widthB = roundDown16(heightA * surfaceAspect);
        } else {
            widthA = target.getWidth();
            if (widthA > src.getWidth()) {
                widthA = src.getWidth();
            }
            heightA = roundUp16(widthA / surfaceAspect);

            heightB = roundDown16(widthA / surfaceAspect);
            widthB = widthA;
        }

        if (fitHeight) {
            if (widthA > target.getWidth()) {
                widthA = target.getWidth();
            }

            if (widthB > target.getWidth()) {
                widthB = target.getWidth();
            }
        } else {
            if (heightA > target.getHeight()) {
                heightA = target.getHeight();
            }

            if (heightB > target.getHeight()) {
                heightB = target.getHeight();
            }
        }

        // True when the rounded-up candidate strays further from the source aspect, which selects
        // the rounded-down one; ties keep the rounded-up one.
        boolean variantA = Math.abs((float) widthA / heightA - surfaceAspect) > Math.abs((float) widthB / heightB - surfaceAspect);

        int width = 1280;
        int height = 720;

        int rectW = 0;
        int rectH = 0;
        if (variantA) {
            rectW = (int) widthB;
            rectH = (int) heightB;
        } else {
            rectW = (int) widthA;
            rectH = (int) heightA;
        }

        if (hasRotation) {
            width = landscape ? rectW : rectH;
            height = landscape ? rectH : rectW;
        } else {
            width = (int) widthA;
            height = (int) heightA;
        }

        return new ImageSize(width, height);
    }

    /**
     * For the same 1080x2340 screen at rotation 90 and a 1024x600 surface, the aligned source
     * 1072x2336 is transposed to 2336x1072 (aspect 2.179), so the width is fitted at 1024. Heights
     * 480 and 464 are tried, and 1024x464 wins because 2.207 is closer than 2.133.
     */
    private static ImageSize computeFitRotated(ImageSize screen, int rotation, ImageSize size) {
        boolean aligned;
        // target screen size
        ImageSize target = alignSize(size);
        aligned = size.equals(target);

        // source screen size
        ImageSize src = alignSize(screen);
        aligned = screen.equals(src);

        boolean landscape = ((rotation % 180) == 0);

        if (landscape == false) {
            src = src.transpose();
        }

        float surfaceAspect = (float) src.getWidth() / src.getHeight();
        float targetAspect = (float) target.getWidth() / target.getHeight();

        boolean fitHeight = (((float) src.getWidth() / src.getHeight()) < targetAspect);

        float widthA;
        float heightA;

        float widthB;
        float heightB;

        if (fitHeight) {
            heightA = target.getHeight();
            if (heightA > src.getHeight()) {
                heightA = src.getHeight();
            }
            widthA = roundUp16(heightA * surfaceAspect);

            heightB = heightA;
            widthB = roundDown16(heightA * surfaceAspect);
        } else {
            widthA = target.getWidth();
            if (widthA > src.getWidth()) {
                widthA = src.getWidth();
            }
            heightA = roundUp16(widthA / surfaceAspect);

            heightB = roundDown16(widthA / surfaceAspect);
            widthB = widthA;
        }

        if (fitHeight) {
            if (widthA > target.getWidth()) {
                widthA = target.getWidth();
            }

            if (widthB > target.getWidth()) {
                widthB = target.getWidth();
            }
        } else {
            if (heightA > target.getHeight()) {
                heightA = target.getHeight();
            }

            if (heightB > target.getHeight()) {
                heightB = target.getHeight();
            }
        }

        boolean variantA = Math.abs((float) widthA / heightA - surfaceAspect) > Math.abs((float) widthB / heightB - surfaceAspect);

        int width = 1280;
        int height = 720;

        int rectW = 0;
        int rectH = 0;
        if (variantA) {
            rectW = (int) widthB;
            rectH = (int) heightB;
        } else {
            rectW = (int) widthA;
            rectH = (int) heightA;
        }

        width = rectW;
        height = rectH;

        return new ImageSize(width, height);
    }
}
