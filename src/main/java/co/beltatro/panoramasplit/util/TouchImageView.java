package co.beltatro.panoramasplit.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows a bitmap through its own matrix: by default the whole bitmap fits the view, centred; one
 * finger drags it and two fingers pinch-zoom it, from the fit up to MAX_ZOOM times larger.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private final Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    private ScaleGestureDetector scaleDetector;
    private int bitmapWidth, bitmapHeight;
    private float zoom = 1f;
    private float lastX, lastY;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The zoom stays between the fit and MAX_ZOOM times the fit.
                float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                float factor = newZoom / zoom;
                zoom = newZoom;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmapWidth = bm == null ? 0 : bm.getWidth();
        bitmapHeight = bm == null ? 0 : bm.getHeight();
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    /**
     * Back to the default fit: the whole bitmap inside the view, centred.
     */
    public void resetZoom() {
        matrix.reset();
        zoom = 1f;
        if (bitmapWidth > 0 && bitmapHeight > 0 && getWidth() > 0 && getHeight() > 0) {
            float fitScale = Math.min((float) getWidth() / bitmapWidth, (float) getHeight() / bitmapHeight);
            matrix.postScale(fitScale, fitScale);
            matrix.postTranslate((getWidth() - bitmapWidth * fitScale) / 2f, (getHeight() - bitmapHeight * fitScale) / 2f);
        }
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        int index = event.getActionIndex();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The drag goes on from the finger that stays down.
                int remaining = index == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(matrix);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        return true;
    }

    /**
     * The pixel of the bitmap given to setImageBitmap that lies under view point (x, y); clamped to
     * the bitmap when clipToBitmap.
     */
    public PointF transformCoordTouchToBitmap(float x, float y, boolean clipToBitmap) {
        matrix.getValues(values);
        float bitmapX = (x - values[Matrix.MTRANS_X]) / values[Matrix.MSCALE_X];
        float bitmapY = (y - values[Matrix.MTRANS_Y]) / values[Matrix.MSCALE_Y];
        if (clipToBitmap) {
            bitmapX = Math.min(Math.max(bitmapX, 0), bitmapWidth);
            bitmapY = Math.min(Math.max(bitmapY, 0), bitmapHeight);
        }
        return new PointF(bitmapX, bitmapY);
    }
}
