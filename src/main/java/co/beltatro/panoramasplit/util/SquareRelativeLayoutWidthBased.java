/*
 * Makes a relative layout square by handing its width measure spec to the height as well, so the
 * height is held to the same size and mode as the width.
 */
package co.beltatro.panoramasplit.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareRelativeLayoutWidthBased extends RelativeLayout {

    public SquareRelativeLayoutWidthBased(Context context) {
        super(context);
    }

    public SquareRelativeLayoutWidthBased(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareRelativeLayoutWidthBased(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SquareRelativeLayoutWidthBased(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an EXACTLY width both sides get that size; under AT_MOST each side is only capped
        // by it, so they can still differ.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
