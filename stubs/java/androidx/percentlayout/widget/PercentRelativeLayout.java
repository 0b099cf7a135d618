package androidx.percentlayout.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dornero.uvs.carlink.R;

/**
 * Stand-in for androidx.percentlayout's PercentRelativeLayout, which no registry serves: a
 * RelativeLayout whose children may give their width, height and margins as a fraction of its own
 * size (app:layout_widthPercent="50%" etc., declared in res/values/attrs.xml). The sizes given in
 * the layout are restored after each layout pass, so the next measure starts from them again.
 */
public class PercentRelativeLayout extends RelativeLayout {
    public PercentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            ViewGroup.LayoutParams params = getChildAt(i).getLayoutParams();
            if (params instanceof LayoutParams) {
                ((LayoutParams) params).applyPercents(width, height);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (int i = 0; i < getChildCount(); i++) {
            ViewGroup.LayoutParams params = getChildAt(i).getLayoutParams();
            if (params instanceof LayoutParams) {
                ((LayoutParams) params).restore();
            }
        }
    }

    public static class LayoutParams extends RelativeLayout.LayoutParams {
        /** Fractions of the parent's size; negative where the layout gives none. */
        private final float[] percents = new float[6];
        /** The width, height and margins in force before applyPercents; null when restored. */
        private int[] given;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PercentLayout_Layout);
            percents[0] = a.getFraction(R.styleable.PercentLayout_Layout_layout_widthPercent, 1, 1, -1f);
            percents[1] = a.getFraction(R.styleable.PercentLayout_Layout_layout_heightPercent, 1, 1, -1f);
            percents[2] = a.getFraction(R.styleable.PercentLayout_Layout_layout_marginLeftPercent, 1, 1, -1f);
            percents[3] = a.getFraction(R.styleable.PercentLayout_Layout_layout_marginTopPercent, 1, 1, -1f);
            percents[4] = a.getFraction(R.styleable.PercentLayout_Layout_layout_marginRightPercent, 1, 1, -1f);
            percents[5] = a.getFraction(R.styleable.PercentLayout_Layout_layout_marginBottomPercent, 1, 1, -1f);
            a.recycle();
        }

        void applyPercents(int parentWidth, int parentHeight) {
            if (given == null) {
                given = new int[] {width, height, leftMargin, topMargin, rightMargin, bottomMargin};
            }
            width = percents[0] < 0 ? given[0] : Math.round(parentWidth * percents[0]);
            height = percents[1] < 0 ? given[1] : Math.round(parentHeight * percents[1]);
            leftMargin = percents[2] < 0 ? given[2] : Math.round(parentWidth * percents[2]);
            topMargin = percents[3] < 0 ? given[3] : Math.round(parentHeight * percents[3]);
            rightMargin = percents[4] < 0 ? given[4] : Math.round(parentWidth * percents[4]);
            bottomMargin = percents[5] < 0 ? given[5] : Math.round(parentHeight * percents[5]);
        }

        void restore() {
            if (given != null) {
                width = given[0];
                height = given[1];
                leftMargin = given[2];
                topMargin = given[3];
                rightMargin = given[4];
                bottomMargin = given[5];
                given = null;
            }
        }
    }
}
