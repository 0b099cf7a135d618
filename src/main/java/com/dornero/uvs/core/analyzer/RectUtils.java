package com.dornero.uvs.core.analyzer;

import android.graphics.Rect;

import java.util.Arrays;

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
        // Example: dst (0,0,10,10) with rects (0,0,10,10) and (5,0,15,10) gives inside 100 and
        // outside 50. The plane is cut into cells at every rectangle edge, and each covered cell
        // is counted once, inside or outside dst.
        int[] xs = new int[2 * n + 2];
        int[] ys = new int[2 * n + 2];
        for (int i = 0; i < n; i++) {
            xs[2 * i] = rects[i].left;
            xs[2 * i + 1] = rects[i].right;
            ys[2 * i] = rects[i].top;
            ys[2 * i + 1] = rects[i].bottom;
        }
        xs[2 * n] = dst.left;
        xs[2 * n + 1] = dst.right;
        ys[2 * n] = dst.top;
        ys[2 * n + 1] = dst.bottom;
        Arrays.sort(xs);
        Arrays.sort(ys);
        int inside = 0;
        int outside = 0;
        for (int a = 0; a + 1 < xs.length; a++) {
            if (xs[a] == xs[a + 1]) continue;
            for (int b = 0; b + 1 < ys.length; b++) {
                if (ys[b] == ys[b + 1]) continue;
                for (int i = 0; i < n; i++) {
                    Rect r = rects[i];
                    if (r.left <= xs[a] && xs[a + 1] <= r.right
                            && r.top <= ys[b] && ys[b + 1] <= r.bottom) {
                        int cell = (xs[a + 1] - xs[a]) * (ys[b + 1] - ys[b]);
                        if (dst.left <= xs[a] && xs[a + 1] <= dst.right
                                && dst.top <= ys[b] && ys[b + 1] <= dst.bottom) {
                            inside += cell;
                        } else {
                            outside += cell;
                        }
                        break;
                    }
                }
            }
        }
        outPair[0] = inside;
        outPair[1] = outside;
    }
}
