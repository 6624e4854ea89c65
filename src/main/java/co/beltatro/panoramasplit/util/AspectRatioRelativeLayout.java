/*
 * Gives a relative layout a height fixed from its parent's width spec times a ratio, so its
 * children are laid out inside a box of that exact height.
 */
package co.beltatro.panoramasplit.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AspectRatioRelativeLayout extends RelativeLayout {
    private double aspectRatio = 1.0;

    public AspectRatioRelativeLayout(Context context) {
        super(context);
    }

    public AspectRatioRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AspectRatioRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The ratio is height over width and defaults to 1.0, a square; the setter does not request a
     * layout, so a new value only applies on the next measure pass.
     */
    public void setAspectRatio(double aspectRatio){
        this.aspectRatio = aspectRatio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);

        // A ratio of 0.75 on a 1080 px width gives 810; the width spec keeps its own mode while
        // the height is always EXACTLY.
        int calculatedHeight = (int) (originalWidth * aspectRatio);

        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(calculatedHeight, MeasureSpec.EXACTLY));
    }
}
