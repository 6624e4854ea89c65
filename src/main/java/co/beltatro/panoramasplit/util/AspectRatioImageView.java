/*
 * Sizes an image view so its height is its offered width times a settable ratio, forcing that
 * height exactly while the width spec passes through unchanged.
 */
package co.beltatro.panoramasplit.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private double aspectRatio=1.0;
    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(double aspectRatio){
        this.aspectRatio=aspectRatio;
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);

        // With a ratio of 0.5 and a 400 px width, the height is 200; the cast drops any fraction.
        int calculatedHeight = (int) (originalWidth * aspectRatio);


        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(calculatedHeight, MeasureSpec.EXACTLY));

    }
}
