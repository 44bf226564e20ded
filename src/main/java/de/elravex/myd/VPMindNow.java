/*
 * A ViewPager whose measured size is the largest size among its children instead of the size the
 * parent gives it. Each child is measured with the pager's own specs, and two helpers turn a spec
 * and a child into a width or height: the spec size for EXACTLY, the child's size capped by the
 * spec for AT_MOST, and the child's size alone otherwise. A flag marks whether a layout has run
 * since the view was attached or its configuration changed, and isReady reports it.
 */
package de.elravex.myd;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/*
  ViewPager that sizes itself to its largest child
 */
public class VPMindNow extends ViewPager {

    private boolean initFlag = false;

    public VPMindNow(Context context) {
        super(context);
    }

    public VPMindNow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The ViewPager measure runs first; setMeasuredDimension below then overrides the size it
        // set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int maxWidth = 0;
        int maxHeight = 0;

        for (int i = 0; i < this.getChildCount(); i++) {
            View child = this.getChildAt(i);
            // Children get the pager's own specs unchanged, so each child's measured size is
            // bounded by the same limits as the pager.
            child.measure(widthMeasureSpec, heightMeasureSpec);
            maxWidth = Math.max(
                    maxWidth, measureWidth(widthMeasureSpec, child)
            );
            maxHeight = Math.max(
                    maxHeight, measureHeight(heightMeasureSpec, child)
            );

        }
        // With no children both stay 0 and the pager measures 0 by 0.
        setMeasuredDimension(maxWidth, maxHeight);
    }

    /**
     * Example: AT_MOST 500 with a child 620 high gives 500; with UNSPECIFIED it gives 620; with
     * EXACTLY 300 it gives 300 whatever the child.
     */
    private int measureHeight(int measureSpec, View view) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            if (view != null)
                result = view.getMeasuredHeight();
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    /**
     * Follows the same rules as measureHeight, applied to the child's measured width.
     */
    private int measureWidth(int measureSpec, View view) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            if (view != null)
                result = view.getMeasuredWidth();
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }return result;
    }

    /**
     * True only after at least one onLayout since the last attach or configuration change.
     */
    public boolean isReady() { return initFlag; }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Both resets make isReady false until the next layout pass completes.
        initFlag = false;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initFlag = false;
    }
    //the pager counts as ready after its first layout
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!initFlag) {
            initFlag = true;
        }
    }
}
