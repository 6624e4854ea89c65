/*
 * Robolectric checks of standalone parts, run against a bare Activity: MainActivity's gallery
 * insert helper, the numbered image adapter, the layouts sized from their width, and the grid
 * geometry. Each test builds the part directly, drives it with measure specs or a shadow content
 * resolver, and asserts sizes, records or rects.
 */
package co.beltatro.panoramasplit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import co.beltatro.panoramasplit.util.AspectRatioImageView;
import co.beltatro.panoramasplit.util.AspectRatioRelativeLayout;
import co.beltatro.panoramasplit.util.GridLineView;
import co.beltatro.panoramasplit.util.ImageAdapter;
import co.beltatro.panoramasplit.util.SquareRelativeLayoutWidthBased;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own freshly set-up Activity
     * as context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static void measure(View view, int width, int height) {
        // Width is exact and height only AT_MOST; the heights asserted below, such as 1080 under a
        // bound of 100, show that these views set their own height from the width.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void insertImageWritesAGalleryRecordAndNoneForANullBitmap() {
        ContentResolver resolver = activity.getContentResolver();
        // The test expects the first insert to be given id 1, so its output stream is registered
        // in advance to capture the JPEG bytes.
        Uri record = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        shadowOf(resolver).registerOutputStream(record, jpeg);

        Bitmap bitmap = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        assertEquals(record.toString(), MainActivity.insertImage(resolver, bitmap, "tile", "a tile"));
        // A decoded width of 8 shows the whole bitmap was compressed into the record.
        assertEquals(8, BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size()).getWidth());
        // Date added is in seconds, date taken in milliseconds.
        ContentValues values = shadowOf(resolver).getInsertStatements().get(0).getContentValues();
        // DATE_TAKEN divided by 1000 must match DATE_ADDED to within one second.
        assertEquals(values.getAsLong(MediaStore.MediaColumns.DATE_TAKEN) / 1000, values.getAsLong(MediaStore.MediaColumns.DATE_ADDED), 1);

        // A null bitmap returns null, yet the counts below show a second record was inserted and
        // then one record deleted.
        assertNull(MainActivity.insertImage(resolver, null, "none", "no tile"));
        assertEquals(2, shadowOf(resolver).getInsertStatements().size());
        assertEquals(1, shadowOf(resolver).getDeletedUris().size());
    }

    @Test
    public void imageAdapterNumbersEachBitmapFromOne() {
        Bitmap first = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        Bitmap second = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The last argument, 50, becomes each cell image's height, as the assert on the layout
        // params shows.
        ImageAdapter adapter = new ImageAdapter(activity, activity, new ArrayList<>(Arrays.asList(first, second)), 50);
        assertEquals(2, adapter.getCount());
        // Position 1 is labelled "2", so numbering starts at one.
        View cell = adapter.getView(1, null, new FrameLayout(activity));
        assertEquals("2", ((TextView) cell.findViewById(R.id.grid_text)).getText().toString());
        ImageView image = cell.findViewById(R.id.grid_image);
        assertSame(second, ((BitmapDrawable) image.getDrawable()).getBitmap());
        assertEquals(50, image.getLayoutParams().height);
    }

    @Test
    public void layoutsDeriveTheirHeightFromTheirWidth() {
        AspectRatioImageView image = new AspectRatioImageView(activity);
        image.setAspectRatio(0.5);
        // 1080 × 0.5 = 540.
        measure(image, 1080, 2000);
        assertEquals(540, image.getMeasuredHeight());

        AspectRatioRelativeLayout holder = new AspectRatioRelativeLayout(activity);
        holder.setAspectRatio(1.5);
        // 720 × 1.5 = 1080, well past the AT_MOST bound of 100.
        measure(holder, 720, 100);
        assertEquals(1080, holder.getMeasuredHeight());

        SquareRelativeLayoutWidthBased square = new SquareRelativeLayoutWidthBased(activity);
        // The square takes its width, 120, as its height, even against an exact height of 40.
        square.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        assertEquals(120, square.getMeasuredHeight());
    }

    @Test
    public void gridRectsRunRowByRowFromTheCellWidthAndRatio() {
        GridLineView grid = new GridLineView(activity);
        grid.setNumberOfColumns(3);
        grid.setNumberOfRows(2);
        grid.setAspectRatio(1.5);
        // 1001 / 3 truncates to a cell width of 333; 333 × 1.5 = 499.5 gives a measured height of
        // 499.
        measure(grid, 1001, 2000);
        assertEquals(333, grid.getCellWidth());
        assertEquals(499, grid.getMeasuredHeight());
        ArrayList<Rect> rects = grid.getRects();
        assertEquals(6, rects.size());
        // Index 1 is the second cell of the first row and index 3 the first cell of the second
        // row, so rects run row by row; rows are 249 tall and the second ends at 498.
        assertEquals(new Rect(333, 0, 666, 249), rects.get(1));
        assertEquals(new Rect(0, 249, 333, 498), rects.get(3));
    }
}
