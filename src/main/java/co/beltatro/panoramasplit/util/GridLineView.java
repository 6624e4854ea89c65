/*
 * Draws white column and row lines over the view and reports each cell's bounds as rectangles.
 * Sizes derive from the measured width, so getRects and the height getters give useful values only
 * after a measure pass. Height is derived rather than read: the grid height is one cell width
 * times the aspect ratio, and the rows split that height. The static gridHeight field is rewritten
 * on each getGridHeight call, which onMeasure, onDraw and getRects all trigger.
 */
package co.beltatro.panoramasplit.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

public class GridLineView extends View {

    // Row and column size constants
    private static final int DEFAULT_NUMBER_OF_ROWS = 1;
    private static final int DEFAULT_NUMBER_OF_COLUMNS = 2;

    private static final int DEFAULT_PAINT_COLOR = Color.BLACK;

    // Line attributes
    private final Paint paint = new Paint();
    private final Paint greyPaint = new Paint();
    private final Paint whitePaint = new Paint();
    private final int STROKE_WIDTH = 2;
    private boolean showGrid = true;
    private int numRows = DEFAULT_NUMBER_OF_ROWS;
    private int numColumns = DEFAULT_NUMBER_OF_COLUMNS;
    /**
     * Indexed [column][row]; both row and column setters replace it with a new all-false array.
     */
    private boolean[][] cellChecked = new boolean[numColumns][numRows];
    /**
     * Shared by every instance, so it holds whichever view's height was computed last.
     */
    public static int gridHeight;
    private double aspectRatio = 1.0;

    public GridLineView(Context context) {
        super(context);
        init();
    }

    public GridLineView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public GridLineView(Context context, AttributeSet attrs,
                        int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Set default values
        paint.setColor(Color.GRAY);
        paint.setStyle(Paint.Style.STROKE);

        greyPaint.setColor(Color.GRAY);

        whitePaint.setColor(Color.WHITE);
        whitePaint.setStrokeWidth(STROKE_WIDTH);

        // This runs before any measure pass, while the measured width is 0, so it stores 0 until
        // the view is measured.
        gridHeight = getGridHeight();

    }

    public void setLineColor(int color) {
        paint.setColor(color);
    }

    public void setStrokeWidth(int width) {
        paint.setStrokeWidth(width);
    }

    public int getStrokeWidth() {
        return (int) paint.getStrokeWidth();
    }

    public int getNumberOfRows() {
        return numRows;
    }

    public void setNumberOfRows(int numRows) {
        // Zero is rejected as well, which keeps the row divisions in getCellHeight and onDraw from
        // dividing by zero.
        if (numRows <= 0) {
            throw new RuntimeException("Cannot have a negative number of rows");
        }
        this.numRows = numRows;
        cellChecked = new boolean[numColumns][numRows];
    }

    public int getNumberOfColumns() {
        return numColumns;
    }

    public void setNumberOfColumns(int numColumns) {
        if (numColumns <= 0) {
            throw new RuntimeException("Cannot have a negative number of columns");
        }
        this.numColumns = numColumns;
        cellChecked = new boolean[numColumns][numRows];
    }

    public boolean isGridShown() {
        return showGrid;
    }

    public void toggleGrid() {
        showGrid = !showGrid;
        invalidate();
    }

    public int getGridWidth() {
        return getMeasuredWidth();
    }

    public int getCellWidth() {
        return getGridWidth() / numColumns;
    }

    public int getGridHeight() {
        // With a 1000 px width, 2 columns and ratio 1.5, the cell width is 500 and this height is
        // 750; the row count plays no part.
        gridHeight = (int) (getCellWidth()*getAspectRatio());
        return gridHeight;

    }

    public int getCellHeight() {
        // With 3 rows and the 750 px height above, each cell is 250 tall.
        return getGridHeight() / numRows;
    }

    public void setAspectRatio(double ar){
        aspectRatio = ar;
    }

    public double getAspectRatio(){
        return aspectRatio;
    }
    public ArrayList<Rect> getRects(){
        int cellWidth = getCellWidth();
        int cellHeight = getCellHeight();
        Log.e("CELL",cellWidth+" "+cellHeight);
        ArrayList<Rect> rects = new ArrayList<>();
        // Collect the bounds of each cell, row by row
        for (int i = 0; i < numRows; i++) {
            for (int j = 0; j < numColumns; j++) {
                // Cells are added row by row, so column j of row i sits at index i * numColumns +
                // j; with 500 by 250 cells, column 1 of row 2 is (500, 500, 1000, 750).
                Rect rect = new Rect(j * cellWidth,i * cellHeight,(j + 1) * cellWidth,(i + 1) * cellHeight);
                rects.add(rect);
            }
        }
return rects;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        // Draw the grid lines
        if (showGrid) {
            int width = getGridWidth();
            int height = getGridHeight();
            float w = 0;

            int cellWidth = width / numColumns;
            int cellHeight = height / numRows;

            gridHeight = getGridHeight();
            // Draw column lines from left to right
            for (int x = 0; x <= numColumns; x++) {
                // Integer division: with a width of 1001 and 2 columns, the middle line sits at x
                // = 500.
                w = ((width * x) / numColumns);
                // The outer lines move one pixel inside the edges, so the 2 px white stroke
                // centred on them stays within the view instead of being half cut off.
                if(x==0) {
                    w=1;
                }  else if(x==numColumns) {
                    w=width-1;
                }
                canvas.drawLine(w, 0,w, height,whitePaint);
            }


            // Draw row lines from top to bottom
            for (int y = 0; y <= numRows; y++) {
                // Unlike the columns, row positions use float division, so a 100 px height with 3
                // rows puts lines at about 33.3 and 66.7.
                w = ((float) height * y / numRows);
                if(y==0) {
                    w=1;
                }  else if(y==numRows)
                {
                    w=height-1;
                }
                canvas.drawLine(0f , w, width , w,whitePaint);
            }

        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default measure stores the offered width first, and the desired sizes below read it,
        // so the desired height follows from the parent's width.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int desiredWidth = getGridWidth();
        int desiredHeight = getGridHeight();



        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // EXACTLY takes the spec size, AT_MOST takes the smaller of desired and limit, and
        // otherwise the desired size is used; under AT_MOST with the 750 px example height and a
        // 600 px limit, the height is 600.
        int width;
        int height;


        //Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(desiredWidth, widthSize);
        } else {
            //Be whatever you want
            width = desiredWidth;
        }

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(desiredHeight, heightSize);
        } else {
            //Be whatever you want
            height = desiredHeight;
        }



        //MUST CALL THIS
        setMeasuredDimension(width, height);
    }

    /**
     * Gives the same index getRects uses: x = 1, y = 2 with 2 columns gives 5.
     */
    private int getCellPosition(int x, int y) {
        return y * getNumberOfColumns() + x;
    }


}
