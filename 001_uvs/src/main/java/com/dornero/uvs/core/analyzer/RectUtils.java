package com.dornero.uvs.core.analyzer;

import android.graphics.Rect;

public class RectUtils {
    /**
     * Rectangles that only touch along an edge give 0, because all four comparisons are strict.
     * Example: (0,0,10,10) and (5,5,20,20) share (5,5,10,10), so the area is 25.
     */
    public static int intersectionArea(Rect r1, Rect r2) {
        int area = 0;
        // Only rectangles that actually overlap have an intersection area
        if ((r1.left < r2.right) && (r2.left < r1.right) &&
                (r1.top < r2.bottom) && (r2.top < r1.bottom)) {
            // Compute the corners of the intersection
            int x1 = r1.left < r2.left ? r2.left : r1.left;
            int y1 = r1.top < r2.top ? r2.top : r1.top;
            int x2 = r1.right > r2.right ? r2.right : r1.right;
            int y2 = r1.bottom > r2.bottom ? r2.bottom : r1.bottom;

            // Calculate the area of this overlap
            area = (x2 - x1) * (y2 - y1);
        }
        return area;
    }

    /**
     * Return the sum of the pairwise overlaps between three rectangles.
     *
     * @return The integer area of overlap.
     */
    public static int totalOverlap(Rect r1, Rect r2, Rect r3) {
        // A region covered by all three rectangles is counted once per pair, so it is counted
        // three times.
        return intersectionArea(r1, r2) + intersectionArea(r2, r3) +
                intersectionArea(r3, r1);
    }

    public static int area(Rect rect) {
        return rect.width() * rect.height();
    }

    /**
     * Compute how much of a group of rectangles lies inside and outside the given rectangle.
     *
     * @param outPair Output of the two areas. The first entry is the area of the group
     *                inside the rectangle, the second the area of the group outside it.
     * @param dst     The rectangle being tested.
     * @param rects   The rectangle group.
     * @param n       The number of rectangles in the group.
     * @param scratch A pre-allocated temporary area.
     */
    public static void computeOverlapAreas(int[] outPair, Rect dst, Rect[] rects,
                                           int n, Rect scratch) {
        // Example: dst (0,0,10,10) with rects (0,0,10,10) and (5,0,15,10) gives inside 100+50-50 =
        // 100 and outside 0+50-0 = 50.
        int multipleOverlapArea = 0;
        int uniqueOverlapArea = 0;
        // Compute areas inside and outside of dst
        for (int i = 0; i < n; i++) {
            Rect r = rects[i];
            int overlap = intersectionArea(dst, r);
            multipleOverlapArea += overlap;
            // The area of r minus its overlap with dst is the part of r outside dst.
            uniqueOverlapArea += area(r) - overlap;
        }

        // Compute overlap multiply counted
        for (int i = 0; i < n; i++) {
            // Starting j at i and skipping i == j visits each unordered pair once, so a region
            // shared by two rectangles is subtracted once.
            for (int j = i; j < n; j++) {
                if (i != j) {
                    // setIntersect overwrites scratch only when the pair intersects, so callers
                    // must not keep data in scratch.
                    if (scratch.setIntersect(rects[i], rects[j])) {
                        int overlap = RectUtils.intersectionArea(dst, scratch);
                        multipleOverlapArea -= overlap;
                        uniqueOverlapArea -= area(scratch) - overlap;
                    }
                }
            }
        }
        outPair[0] = multipleOverlapArea;
        outPair[1] = uniqueOverlapArea;
    }
}
