/*
 * Sizes video frames to multiples of 16 pixels and picks an output size that keeps a source's
 * aspect ratio inside a target area. alignUp and alignDown do the rounding, alignSize applies
 * alignDown to both sides, and the public fitInRotation and cropInRotation hand off to computeFit
 * and computeCrop. Both compute routines align the source and the output first and choose which
 * side of the output to keep. They then try the 16-aligned lengths just below and just above the
 * ideal length of the other side, and return whichever gives an aspect ratio closer to the
 * source's.
 */
package com.dornero.uvs.core;

import com.dornero.uvs.core.utils.Dimension;

public class AspectRatioUtils
{
    /**
     * Rounds up to the next multiple of 16 by adding 15 and dropping the remainder: 17 gives 32,
     * 16 stays 16 and 0 stays 0.
     */
    public static int alignUp(int value)
    {
        return (value + 15) - (value + 15) % 16;
    }

    /**
     * Drops the remainder mod 16: 31 gives 16 and 600 gives 592. Java's remainder keeps the sign,
     * so a negative value moves toward zero, for example -20 gives -16.
     */
    public static int alignDown(int value)
    {
        return (value - value % 16);
    }

    /**
     * The float overloads truncate to int before aligning, so 330.53 is treated as 330 and alignUp
     * returns 336.
     */
    public static float alignUp(float value)
    {
        return alignUp((int)value);
    }

    public static float alignDown(float value)
    {
        return alignDown((int)value);
    }

    /**
     * Both sides are rounded down, so the result never exceeds the input on either axis.
     */
    public static Dimension alignSize(Dimension dim)
    {
        int newW = alignDown(dim.getWidth());
        int newH = alignDown(dim.getHeight());
        return new Dimension(newW, newH);
    }

    public static Dimension fitInRotation(Dimension source, int sourceRotation, Dimension output)
    {
        return computeFit(source, sourceRotation, output);
    }

    public static Dimension cropInRotation(Dimension source, int sourceRotation, Dimension output)
    {
        return computeCrop(source, sourceRotation, output);
    }

    private static Dimension computeFit(Dimension source, int sourceRotation, Dimension output)
    {
        Dimension outputAligned = alignSize(output);

        if (!output.equals(outputAligned))
        {
        }

        source = alignSize(source);
        Dimension sourceRotated = source;

        if (!source.equals(sourceRotated))
        {
        }

        // Rotation is tested as a multiple of 180, so 180 behaves like 0, while 90 or 270 take the
        // early return below.
        boolean zeroRotation = sourceRotation % 180 == 0;
        if (!zeroRotation) // rotated source: the aligned output is returned as is
        {
            return new Dimension(outputAligned.getWidth(), outputAligned.getHeight());
        }

        if (!zeroRotation)
        {
            sourceRotated = sourceRotated.swapped(); //for rotated source
        }

        float sourceAspect = (float)sourceRotated.getWidth() / sourceRotated.getHeight();
        float dstAspect = (float)outputAligned.getWidth() / outputAligned.getHeight();

        // adjustWidth is true when the source is narrower than the output for its height; the
        // height is then kept and the width derived, otherwise the width is kept and the height
        // derived. Example: a 1072x1920 source (aspect 0.558) into 1024x592 (aspect 1.73) keeps
        // the height.
        boolean adjustWidth = (float) sourceRotated.getWidth() / sourceRotated.getHeight() < dstAspect;

        float upper = 0;
        float lower = 0;
        float orig = 0;

        if (adjustWidth)
        {
            // orig is the kept side, capped at the source's own length so the result is never
            // larger than the source on that axis.
            orig = outputAligned.getHeight();
            if (orig > sourceRotated.getHeight())
            {
                orig = sourceRotated.getHeight();
            }

            // lower and upper bracket the ideal derived length with its 16-aligned neighbours: 592
            // * 0.558 = 330.5 gives lower 320 and upper 336.
            lower = orig * sourceAspect;
            upper = alignUp(lower);
            lower = alignDown(lower);

        }
        else
        {
            orig = outputAligned.getWidth();
            if (orig > sourceRotated.getWidth())
            {
                orig = sourceRotated.getWidth();
            }

            lower = orig / sourceAspect;
            upper = alignUp(lower);
            lower = alignDown(lower);
        }

        float upperAspect = 0;
        float lowerAspect = 0;

        if (adjustWidth)
        {
            // Both candidates are capped at the output's matching side so the result still fits
            // inside the output.
            upperAspect = upper;
            if (upperAspect > outputAligned.getWidth())
            {
                upperAspect = outputAligned.getWidth();
            }
            lowerAspect = lower;
            if (lowerAspect > outputAligned.getWidth())
            {
                lowerAspect = outputAligned.getWidth();
            }
        }
        else
        {
            upperAspect = upper;
            if (upperAspect > outputAligned.getHeight())
            {
                upperAspect = outputAligned.getHeight();
            }

            lowerAspect = lower;
            if (lowerAspect > outputAligned.getHeight())
            {
                lowerAspect = outputAligned.getHeight();
            }
        }

        float upperDistance;
        float lowerDistance;

        if (adjustWidth)
        {
            // Each distance compares a candidate's aspect ratio with the source's; in the example
            // 336/592 is off by about 0.009 and 320/592 by about 0.018.
            upperDistance = Math.abs(upperAspect / orig - sourceAspect);
            lowerDistance = Math.abs(lowerAspect / orig - sourceAspect);
        }
        else
        {
            upperDistance = Math.abs(orig / upperAspect - sourceAspect);
            lowerDistance = Math.abs(orig / lowerAspect - sourceAspect);
        }

        int w = 0;
        int h = 0;

        // The lower candidate wins only when it is strictly closer; on a tie the upper one is
        // used, so the example returns 336x592.
        if (upperDistance > lowerDistance)
        {
            w = (int) (adjustWidth ? lowerAspect : orig);
            h = (int) (adjustWidth ? orig : lowerAspect);
        }
        else
        {
            w = (int) (adjustWidth ? upperAspect : orig);
            h = (int) (adjustWidth ? orig : upperAspect);
        }

        return new Dimension(w, h);
    }

    /**
     * Runs the same selection as computeFit, except that a source whose rotation is not a multiple
     * of 180 has its sides swapped and is then fitted, with no early return.
     */
    private static Dimension computeCrop(Dimension source, int sourceRotation, Dimension output)
    {
        Dimension outputAligned = alignSize(output);

        if (!output.equals(outputAligned))
        {
        }

        source = alignSize(source);
        Dimension sourceRotated = source;

        if (!source.equals(sourceRotated))
        {
        }

        // Example: a 1080x1920 source at 90 degrees aligns to 1072x1920 and is fitted as
        // 1920x1072. Into 1024x592 it keeps width 1024 and chooses between 560 and 576, and the
        // result is 1024x576.
        if (sourceRotation % 180 != 0) //only if not zero
        {
            sourceRotated = sourceRotated.swapped(); //for rotated source
        }

        float sourceAspect = (float)sourceRotated.getWidth() / sourceRotated.getHeight();
        float dstAspect = (float)outputAligned.getWidth() / outputAligned.getHeight();

        boolean adjustWidth = (float) sourceRotated.getWidth() / sourceRotated.getHeight() < dstAspect;

        float upper = 0;
        float lower = 0;
        float orig = 0;

        if (adjustWidth)
        {
            orig = outputAligned.getHeight();
            if (orig > sourceRotated.getHeight())
            {
                orig = sourceRotated.getHeight();
            }

            lower = orig * sourceAspect;
            upper = alignUp(lower);
            lower = alignDown(lower);

        }
        else
        {
            orig = outputAligned.getWidth();
            if (orig > sourceRotated.getWidth())
            {
                orig = sourceRotated.getWidth();
            }

            lower = orig / sourceAspect;
            upper = alignUp(lower);
            lower = alignDown(lower);
        }

        float upperAspect = 0;
        float lowerAspect = 0;

        if (adjustWidth)
        {
            upperAspect = upper;
            if (upperAspect > outputAligned.getWidth())
            {
                upperAspect = outputAligned.getWidth();
            }
            lowerAspect = lower;
            if (lowerAspect > outputAligned.getWidth())
            {
                lowerAspect = outputAligned.getWidth();
            }
        }
        else
        {
            upperAspect = upper;
            if (upperAspect > outputAligned.getHeight())
            {
                upperAspect = outputAligned.getHeight();
            }

            lowerAspect = lower;
            if (lowerAspect > outputAligned.getHeight())
            {
                lowerAspect = outputAligned.getHeight();
            }
        }

        float upperDistance;
        float lowerDistance;

        if (adjustWidth)
        {
            upperDistance = Math.abs(upperAspect / orig - sourceAspect);
            lowerDistance = Math.abs(lowerAspect / orig - sourceAspect);
        }
        else
        {
            upperDistance = Math.abs(orig / upperAspect - sourceAspect);
            lowerDistance = Math.abs(orig / lowerAspect - sourceAspect);
        }

        int w = 0;
        int h = 0;

        if (upperDistance > lowerDistance)
        {
            w = (int) (adjustWidth ? lowerAspect : orig);
            h = (int) (adjustWidth ? orig : lowerAspect);
        }
        else
        {
            w = (int) (adjustWidth ? upperAspect : orig);
            h = (int) (adjustWidth ? orig : upperAspect);
        }

        return new Dimension(w, h);
    }

}
