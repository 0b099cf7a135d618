package com.dornero.uvs.carlink.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.widget.TextView;

import com.dornero.uvs.carlink.StyleAttrs;

/**
 * Text view that auto adjusts text size to fit within the view.
 * 
 */
public class AutoResizeTextView extends TextView {

    private interface TextSizer {
        int testSize(final int suggestedSize, final RectF availableSpace);
    }

    /** text paint for calculating text size */
    private TextPaint textPaint;

    /** minimum text size, default is 1 */
    private float minTextSize = 1;

    /** size of the text when placed in a rectangular bounds */
    private RectF textBounds = new RectF();

    /** text size that is set from code. This acts as a starting point for resizing */
    private float requestedTextSize;

    /** text size that optimized */
    private float optimizedTextSize;

    /** available space for text to fill up */
    private RectF sizeBounds;

    /** available width in pixels */
    private int availableWidth;

    /** cached max lines value */
    private int maxLines;

    /** cached line spacing multiplier */
    private float lineSpacingMultiplier = 1.0f;

    /** cached line spacing addition */
    private float lineSpacingExtra = 0.0f;

    /** enable or disable cache */
    private boolean cacheEnabled = true;

    /** cache of text sizes and lengths */
    private SparseIntArray sizeCache;

    /** initialized flag */
    private boolean initialized;

    private OnResizeListener resizeListener;

    /** fit mode: 0 = width, 1 = height, 2 = both */
    private int fitMode = 2;

    public void setOnChangeListener(OnResizeListener listener) {
        this.resizeListener = listener;
    }

    public AutoResizeTextView(final Context context) {
        super(context);
        initialize(context, null);
    }

    public AutoResizeTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public AutoResizeTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    /**
     * Runs after the superclass constructor. Fields with initializers are set again at that point,
     * but maxLines has none. A value stored by a setter override during superclass construction
     * therefore survives, and 0 means none was stored.
     */
    private void initialize(Context context, AttributeSet attrs) {
        this.textPaint = new TextPaint(getPaint());
        this.requestedTextSize = getTextSize();
        this.sizeBounds = new RectF();
        this.sizeCache = new SparseIntArray();
        if (this.maxLines == 0) {
            // no value was assigned during construction
            this.maxLines = -1;
        }

        initialized = true;

        String fitModeValue = null;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, StyleAttrs.StyleableAttrs.AutoResizeTextView);

            fitModeValue = a.getString(0);
            a.recycle();
        }

        // An unrecognised fitMode string leaves the default of 2, which fits both width and
        // height.
        if (fitModeValue == null)
            this.fitMode = 2;
        else if (fitModeValue.compareToIgnoreCase("fitBoth") == 0)
            this.fitMode  = 2;
        else if (fitModeValue.compareToIgnoreCase("fitHeight") == 0)
            this.fitMode  = 1;
        else if (fitModeValue.compareToIgnoreCase("fitWidth") == 0)
            this.fitMode  = 0;

        setHorizontallyScrolling(false);
    }

    @Override
    public void setText(final CharSequence text, BufferType type) {
        super.setText(text, type);

        if (text != null) {
            fitTextToBounds(text.toString());
        }
    }

    public float getOptimizedTextSize() {
        return this.optimizedTextSize;
    }

    @Override
    public void setTextSize(final float size) {
        this.requestedTextSize = size;
        sizeCache.clear();

        fitTextToBounds(getText().toString());
    }

    @Override
    public void setMaxLines(int maxlines) {
        super.setMaxLines(maxlines);
        this.maxLines = maxlines;
        if (initialized) sizeCache.clear();

        refitText();
    }

    @Override
    public int getMaxLines() {
        return this.maxLines;
    }

    @Override
    public void setSingleLine() {
        super.setSingleLine();
        this.maxLines = 1;
        if (initialized) sizeCache.clear();

        refitText();
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        if (initialized) sizeCache.clear();
        if (singleLine) {
            this.maxLines = 1;
        } else {
            this.maxLines = -1;
        }

        refitText();
    }

    @Override
    public void setLines(int lines) {
        super.setLines(lines);
        this.maxLines = lines;
        if (initialized) sizeCache.clear();

        refitText();
    }

    @Override
    public void setTextSize(final int unit, final float size) {
        final Context c = getContext();
        Resources r;

        if (c == null)
            r = Resources.getSystem();
        else
            r = c.getResources();

        this.requestedTextSize = TypedValue.applyDimension(unit, size,
                    r.getDisplayMetrics());

        sizeCache.clear();

        fitTextToBounds(getText().toString());
    }

    @Override
    public void setLineSpacing(final float add, final float multiplier) {
        super.setLineSpacing(add, multiplier);

        // Only the values are recorded here. The text is not refitted until the next fit.
        this.lineSpacingMultiplier = multiplier;
        this.lineSpacingExtra = add;
    }

    /**
     * Set the lower text size limit and refit the text
     * 
     * @param minTextSize lower text size limit
     */
    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        sizeCache.clear();
        refitText();
    }

    private void refitText() {
        fitTextToBounds(getText().toString());
    }

    private void fitTextToBounds(String text) {

        // Setters reached before initialize has run return here, so no fitting happens during
        // superclass construction.
        if (!initialized) {
            // Do not fit text if we are not initialized
            return;
        }

        // The search runs from the truncated minimum size up to one below the requested size. For
        // example, a minimum of 1.5 and a request of 20 searches 1 to 19. If the request is not
        // above the minimum, the minimum is returned.
        final int minSize = (int) this.minTextSize;
        // The left and top of sizeBounds stay 0, so only its width and height matter.
        final int targetHeight = getMeasuredHeight() - getCompoundPaddingBottom() - getCompoundPaddingTop();
        this.availableWidth = Math.max(0, getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight());

        sizeBounds.right = this.availableWidth;
        sizeBounds.bottom = targetHeight;

        float size = findFittingSize(minSize, (int) this.requestedTextSize, sizeTester, sizeBounds);

        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

        optimizedTextSize = size;
    }

    /**
     * Applies a pixel size directly. It leaves requestedTextSize, optimizedTextSize and the cache
     * unchanged.
     */
    public void setOptimizedSize(float sizePx) {
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
    }

    /**
     * Get optimal text size by binary search method, cached by text length
     * @param minSize start of seek range
     * @param maxSize end of seek range
     * @param sizeTester tester class
     * @param availableSpace target rectangle
     * @return determined size of text
     */
    private int findFittingSize(int minSize, int maxSize, TextSizer sizeTester, RectF availableSpace) {
        int size;

        if (!this.cacheEnabled) {
            // Do not do cache test
            size = binarySearchSize(minSize, maxSize, sizeTester, availableSpace);
            return size;
        }

        String text = getText().toString();
        // The cache key is the text length only, so two texts of the same length share one size. A
        // stored size of 0 reads as a miss. The setTextSize overloads, the max lines, line count
        // and minimum size setters, and onSizeChanged clear the cache.
        int key = text == null ? 0 : text.length();

        size = this.sizeCache.get(key);
        if (size != 0) {
            // We have it in the cache, use it
            return size;
        }

        size = binarySearchSize(minSize, maxSize, sizeTester, availableSpace);

        // Cache the result.
        sizeCache.put(key, size);

        return size;
    }

    /**
     * Get optimal text size by binary search method
     * @param start start of seek range
     * @param end end of seek range
     * @param sizeTester tester class
     * @param availableSpace target rectangle
     * @return determined size of text
     */
    private static int binarySearchSize(int start, int end, TextSizer sizeTester, RectF availableSpace) {
        int lastBest = start;
        int lo = start;
        int hi = end - 1;
        int mid;
        // A negative result means the size fits, so the search moves up. A positive result means
        // it is too big, so the search moves down. The unsigned shift keeps lo + hi from turning
        // negative on overflow.
        while (lo <= hi) {
            mid = (lo + hi) >>> 1;
            int midValCmp = sizeTester.testSize(mid, availableSpace);
            if (midValCmp < 0) {
                lastBest = lo;
                lo = mid + 1;
            }
            else if (midValCmp > 0) {
                hi = mid - 1;
                lastBest = hi;
            }
            else {
                return mid;
            }
        }
        // make sure to return last best
        // this is what should always be returned
        return lastBest;

    }

    private final TextSizer sizeTester = new TextSizer() {

        @Override
        public int testSize(final int suggestedSize, final RectF availableSpace) {
            textPaint.setTextSize(suggestedSize);
            String text = getText().toString();
            final boolean singleline = getMaxLines() == 1;
            // A single line is measured without wrapping: height is the font spacing and width is
            // the measured advance.
            if (singleline) {
                textBounds.bottom = textPaint.getFontSpacing();
                textBounds.right = textPaint.measureText(text);
            } else {
                // Multi-line text wraps at the available width. A line count above maxLines counts
                // as too big; -1 means no limit.
                final StaticLayout layout = new StaticLayout(text, textPaint, AutoResizeTextView.this.availableWidth,
                        Layout.Alignment.ALIGN_NORMAL, AutoResizeTextView.this.lineSpacingMultiplier,
                        AutoResizeTextView.this.lineSpacingExtra, true);
                if (getMaxLines() != -1 && layout.getLineCount() > getMaxLines()) {
                    return 1;
                }
                textBounds.bottom = layout.getHeight();
                int maxWidth = -1;
                for (int i = 0; i < layout.getLineCount(); i++) {
                    if (maxWidth < layout.getLineWidth(i)) {
                        maxWidth = (int) layout.getLineWidth(i);
                    }
                }
                textBounds.right = maxWidth;
            }

            textBounds.offsetTo(0, 0);

            // fit max height
            if (fitMode == 1) {
                if (availableSpace.height() > textBounds.height()) {
                    return -1;
                } else {
                    return 1;
                }
            } else if (fitMode == 0) {
                if (availableSpace.width() > textBounds.width()) {
                    return -1;
                } else {
                    return 1;
                }
            }

            if (availableSpace.contains(textBounds)) {
                // May be too small, don't worry we will find the best match
                return -1;
            }
            // else, too big
            return 1;
        }
    };

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        super.onTextChanged(text, start, before, after);

        refitText();

        if (this.resizeListener != null) {
            this.resizeListener.onResize();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Cached sizes depend on the bounds, so the cache is cleared before any refit. A refit
        // only happens when the size really changed, but the listener is notified on every call.
        sizeCache.clear();

        super.onSizeChanged(w, h, oldw, oldh);

        if (w != oldw || h != oldh) {
            refitText();
        }

        if (this.resizeListener != null) {
            this.resizeListener.onResize();
        }
    }

    public interface OnResizeListener {
        void onResize();
    }

}
