package com.dornero.uvs.core.display;

/**
 * This Class is representing to transform the frames from the display
 */

public class FrameTransform {

    private int width;
    private int height;


    private float scaleX = 1;
    private float scaleY = 1;

    public void configure(int width, int height, float scaleX, float scaleY) {
        this.width = width;
        this.height = height;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    /**
     * Method to check whether the angle swaps the width and height of the display
     *
     * @param angle
     * @return
     */
    private boolean isQuarterTurn(int angle) {
        // True for 90 and 270, and for any angle that is not a multiple of 180.
        return (angle % 180) != 0;
    }

    /**
     * Method to get the rotated x index in the display
     *
     * @param x     X co-ordinate of a frame
     * @param y     Y co-ordinate of a frame
     * @param angle Angle by which the frame is to be rotated
     * @return Returns the new x index value after rotation
     */
    public int rotateX(int x, int y, int angle) {
        // Rotates about the centre, then shifts by half the rotated extents so results start near
        // 0. For width 4, height 2 and angle 90: cos 0 and sin 1, so ret = (y - 1) + 1 = y.
        int ret = cosAngle(angle) * (x - width / 2) +
                sinAngle(angle) * (y - height / 2) +
                (Math.abs(sinAngle(angle) * height / 2) + Math.abs(cosAngle(angle) * width / 2));
        // After a quarter turn the output x axis lies along the input y axis, so scaleY applies.
        return (int) (isQuarterTurn(angle) ? ret * scaleY : ret * scaleX);
    }

    /**
     * Method to get the rotated y index in the display
     *
     * @param x     X co-ordinate of a frame
     * @param y     Y co-ordinate of a frame
     * @param angle Angle by which the frame is to be rotated
     * @return Returns the new y index value after rotation
     */
    public int rotateY(int x, int y, int angle) {
        // For width 4 and angle 90: ret = -(x - 2) + 2 = 4 - x, so x = 0 gives 4. That is one past
        // the last index, and clampY brings it to 3.
        int ret = sinAngle(angle) * -1 * (x - width / 2) +
                cosAngle(angle) * (y - height / 2) +
                (Math.abs(cosAngle(angle) * height / 2) + Math.abs(sinAngle(angle) * width / 2));
        return (int) (isQuarterTurn(angle) ? ret * scaleX : ret * scaleY);
    }

    /**
     * Clamps x to the width of the display as seen at the given angle
     *
     * @param x
     * @param angle
     * @return
     */
    public int clampX(int x, int angle) {
        // Only exactly 90 and 270 swap the extents here, whereas isQuarterTurn covers every
        // non-multiple of 180.
        int max = (angle == 90 || angle == 270) ? height : width;
        // The predecrement makes max the last index, so values at or above it become extent - 1
        // and negatives become 0.
        return x >= --max ? max : x < 0 ? 0 : x;
    }

    public int clampY(int y, int angle) {
        int max = (angle == 90 || angle == 270) ? width : height;
        return y >= --max ? max : y < 0 ? 0 : y;
    }

    // Cosine for multiples of 90 degrees; other angles give 0
    private int cosAngle(int angle) {
        if (angle == 0) {
            return 1;
        } else if (angle == 90) {
            return 0;
        } else if (angle == 180) {
            return -1;
        }
        // An angle of 270 also ends up here, which gives its cosine of 0.
        return 0;
    }

    // Sine for multiples of 90 degrees; other angles give 1
    private int sinAngle(int angle) {
        if (angle == 0) {
            return 0;
        } else if (angle == 90) {
            return 1;
        } else if (angle == 180) {
            return 0;
        } else if (angle == 270) {
            return -1;
        }
        return 1;
    }
}
