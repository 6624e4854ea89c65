/*
 * Robolectric tests that drive the editing screen through its views. Each test opens MainActivity
 * on a generated photo through TestSupport.openMain, then uses clicks, raw touch events, the seek
 * bar and dialogs. It then checks the cropped tiles, the grid, the cached JPEGs, the gallery
 * records and the intents started. The tests read the left part of each generated photo as red and
 * the right part as blue, so a tile's colours show which region it was cut from. Storage
 * permission, the MediaStore provider and the installed packages are swapped through shadows to
 * reach the denial, fallback and failure paths.
 */
package co.beltatro.panoramasplit;

import static co.beltatro.panoramasplit.TestSupport.click;
import static co.beltatro.panoramasplit.TestSupport.clickDialogButton;
import static co.beltatro.panoramasplit.TestSupport.idle;
import static co.beltatro.panoramasplit.TestSupport.isBlue;
import static co.beltatro.panoramasplit.TestSupport.isRed;
import static co.beltatro.panoramasplit.TestSupport.latestDialogTitled;
import static co.beltatro.panoramasplit.TestSupport.openMain;
import static co.beltatro.panoramasplit.TestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import co.beltatro.panoramasplit.util.GridLineView;
import co.beltatro.panoramasplit.util.TouchImageView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** A touch event; xy holds each pointer's x and y. */
    private static MotionEvent touch(int action, float... xy) {
        // Coordinates come in x, y pairs, one pair per pointer, and pointers get ids 0, 1, and so
        // on in order.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Every event shares down time and event time 0, with a touchscreen source and unit
        // precision.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /**
     * OR'd with ACTION_POINTER_DOWN or ACTION_POINTER_UP, this marks pointer index 1 as the one
     * going down or up.
     */
    private static final int SECOND_POINTER = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

    @Test
    public void pinchAndDragChangeWhatTheSplitCrops() throws Exception {
        // A 400 × 200 photo in the 320 × 160 view fits at scale 0.8, filling it exactly, so view
        // (0, 0) is bitmap (0, 0).
        MainActivity main = openMain(400, 200);
        TouchImageView touchIV = main.findViewById(R.id.touchIV);
        assertEquals(320, touchIV.getWidth());
        assertEquals(160, touchIV.getHeight());
        assertEquals(0f, touchIV.transformCoordTouchToBitmap(0, 0, false).x, 0.01);

        // Past the pinch's slop at a span of 220, then on to 440 around the centre (160, 80): twice
        // the fit.
        touchIV.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 70, 80));
        touchIV.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | SECOND_POINTER, 70, 80, 250, 80));
        touchIV.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 80, 270, 80));
        touchIV.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, -60, 80, 380, 80));
        // The second finger lifts first, so the drag position passes to the finger still down and
        // the final ACTION_UP causes no jump.
        touchIV.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | SECOND_POINTER, -60, 80, 380, 80));
        touchIV.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, -60, 80));
        // Doubling scale 0.8 to 1.6 about (160, 80) moves the translation to (-160, -80), so view
        // (0, 0) is bitmap (160 / 1.6, 80 / 1.6) = (100, 50).
        PointF zoomed = touchIV.transformCoordTouchToBitmap(0, 0, false);
        assertEquals(100f, zoomed.x, 0.5);
        assertEquals(50f, zoomed.y, 0.5);

        // Drag 80 view pixels right: 50 bitmap pixels at 1.6 view pixels each.
        touchIV.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 80));
        // Only one pointer is down, so this move translates rather than scales; the x translation
        // goes from -160 to -80.
        touchIV.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 180, 80));
        touchIV.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 180, 80));
        // With translation -80 at scale 1.6, view x 0 is bitmap x 80 / 1.6 = 50.
        assertEquals(50f, touchIV.transformCoordTouchToBitmap(0, 0, false).x, 0.5);

        // The view now shows bitmap x 50 to 250, so each of the two 160-pixel columns covers 100
        // bitmap pixels; the second spans 150 to 250, starting in red and ending in blue.
        click(main, R.id.nextButton);
        Bitmap second = main.bitmaps.get(1);
        assertEquals(100, second.getWidth(), 1);
        assertTrue(isRed(second.getPixel(5, 50)));
        assertTrue(isBlue(second.getPixel(second.getWidth() - 5, 50)));
    }

    @Test
    public void rotateTurnsThePhotoAndTheNextSplit() throws Exception {
        // A 200 × 400 portrait photo becomes 400 × 200 after rotateIV, so its width and height
        // swap.
        MainActivity main = openMain(200, 400);
        click(main, R.id.rotateIV);
        assertEquals(400, main.origBitmap.getWidth());
        assertEquals(200, main.origBitmap.getHeight());
        click(main, R.id.rotate2IV);
        click(main, R.id.rotate2IV);
        assertEquals(400, main.origBitmap.getWidth());
        TouchImageView touchIV = main.findViewById(R.id.touchIV);
        // The turned photo again fits at 0.8, so the view's bottom-right corner (320, 160) maps to
        // bitmap x 400.
        assertEquals(400f, touchIV.transformCoordTouchToBitmap(320, 160, false).x, 0.5);

        // The turned photo covers the 2:1 grid, which the upright one did not.
        click(main, R.id.nextButton);
        // Two tiles, each as tall as the whole 200-pixel photo.
        assertEquals(2, main.bitmaps.size());
        assertEquals(200, main.bitmaps.get(0).getHeight());

        // A photo that cannot be read leaves none to turn, and rotating does nothing.
        MainActivity empty = openMain(Uri.fromFile(new File(main.getCacheDir(), "gone.jpg")));
        click(empty, R.id.rotateIV);
        click(empty, R.id.rotate2IV);
        assertNull(empty.origBitmap);
    }

    @Test
    public void columnTapHighlightsItAloneAndSetsTheGrid() throws Exception {
        MainActivity main = openMain(400, 200);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // Nine column choices; tapping position 2 sets four columns, all in one row, so there are
        // four rects.
        assertEquals(9, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        GridLineView grid = main.findViewById(R.id.gridLines);
        assertEquals(4, grid.getNumberOfColumns());
        assertEquals(4, grid.getRects().size());
        // Only the tapped item takes the accent background; the first four positions are checked.
        for (int position = 0; position < 4; position++) {
            TextView item = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_text);
            int expected = position == 2 ? R.drawable.accent_back_white_border : R.drawable.grey_back_white_border;
            assertEquals(expected, shadowOf(item.getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void seekBarSetsTheTileRatioAndSnapsNearTheDefault() throws Exception {
        MainActivity main = openMain(400, 200);
        SeekBar seekBar = main.findViewById(R.id.seekbar);
        GridLineView grid = main.findViewById(R.id.gridLines);
        // The tests show progress maps to ratio progress / 1000 + 0.526: 0 gives 0.526, 474 gives
        // 1.0 and 724 gives 1.25.
        assertEquals(724, seekBar.getMax());
        assertEquals(474, seekBar.getProgress());

        seekBar.setProgress(724);
        idle();
        assertEquals(1.25, grid.getAspectRatio(), 1e-9);
        // Two 160-pixel columns at ratio 1.25 make the grid 160 × 1.25 = 200 tall; at 0.526 it is
        // 84.16, shown as 84.
        assertEquals(200, grid.getHeight());
        seekBar.setProgress(0);
        idle();
        assertEquals(0.526, grid.getAspectRatio(), 1e-9);
        assertEquals(84, grid.getHeight());

        // 50 steps above the default still snap back to 474 and ratio 1.0; 51 steps escape the
        // snap and give 1.051.
        seekBar.setProgress(474 + 50);
        assertEquals(474, seekBar.getProgress());
        assertEquals(1.0, grid.getAspectRatio(), 1e-9);
        seekBar.setProgress(474 + 51);
        assertEquals(1.051, grid.getAspectRatio(), 1e-9);

        // The preview holder takes the grid's ratio: one tile at full width.
        click(main, R.id.nextButton);
        // Holder height 320 × 1.051, about 336.
        View holder = main.findViewById(R.id.view_pager_holder);
        assertEquals(Math.round(320 * 1.051), holder.getHeight(), 1);
    }

    @Test
    public void splitCropsEachCellAndShowsThePreview() throws Exception {
        MainActivity main = openMain(400, 200);
        click(main, R.id.nextButton);

        // Two columns at ratio 1 cut the 400 × 200 photo into two 200 × 200 tiles, red then blue.
        assertEquals(2, main.bitmaps.size());
        assertEquals(200, main.bitmaps.get(0).getWidth());
        assertTrue(isRed(main.bitmaps.get(0).getPixel(100, 100)));
        assertTrue(isBlue(main.bitmaps.get(1).getPixel(100, 100)));
        // Each tile is cached as image-N.jpg, numbered from 0, and no third file appears.
        File images = new File(main.getCacheDir(), "images");
        assertTrue(new File(images, "image-0.jpg").isFile());
        assertTrue(new File(images, "image-1.jpg").isFile());
        assertFalse(new File(images, "image-2.jpg").exists());

        assertEquals(2, ((ViewPager) main.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertEquals(2, ((TabLayout) main.findViewById(R.id.tab_layout)).getTabCount());
        // Preview mode shows the pager and the follow strip, hides the photo view and relabels the
        // button.
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_pager_holder).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.touchIV).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.insta_follow_layout).getVisibility());
        assertEquals("Post to Instagram", ((Button) main.findViewById(R.id.nextButton)).getText().toString());
    }

    @Test
    public void splitAsksForStorageAndARefusalShowsTheAlert() throws Exception {
        MainActivity main = openMain(400, 200);
        // With storage permission denied, Split asks for it and cuts no tiles.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(main, R.id.nextButton);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(main.bitmaps.isEmpty());
        // Delivering a denial must show the "Permission" alert.
        main.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(shows(main, "Permission"));
    }

    @Test
    public void photoThatLeavesCellsUncoveredCannotSplit() throws Exception {
        // 600 × 200 fits the 320-pixel width at 320 / 600 ≈ 0.533, so the photo is only about 107
        // pixels tall against a 160-pixel grid of two square columns.
        MainActivity main = openMain(600, 200);
        click(main, R.id.nextButton);
        assertTrue(latestDialogTitled("Cannot Split"));
        assertEquals("Split", ((Button) main.findViewById(R.id.nextButton)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.touchIV).getVisibility());
    }

    @Test
    public void backOnThePreviewAsksThenReturnsToEditing() throws Exception {
        MainActivity main = openMain(400, 200);
        click(main, R.id.nextButton);
        // Back on the preview opens a confirmation; its positive button restores the grid and
        // hides the pager.
        main.onBackPressed();
        assertTrue(shows(main, "Post to Instagram"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Split", ((Button) main.findViewById(R.id.nextButton)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.gridLines).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.view_pager_holder).getVisibility());

        // The back button starts StartActivity and finishes this screen.
        click(main, R.id.backButton);
        assertEquals(StartActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void followIconOpensTheInstagramPage() throws Exception {
        // The follow icon is reached from the preview, and its click must fire a VIEW intent to an
        // Instagram URL.
        MainActivity main = openMain(400, 200);
        click(main, R.id.nextButton);
        click(main, R.id.instagramFollowIV);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().startsWith("https://www.instagram.com/"));
    }

    @Test
    public void decodeSamplesByPowersOfTwoKeepingBothSidesAtTheRequest() throws Exception {
        // The request is 1.5 x the 320 pixel window: 480 on each side.
        assertEquals(1000, openMain(2000, 1000).origBitmap.getWidth());
        // The request is 480 on each side: 2000 × 1000 halves to 1000 × 500, but a further halving
        // to 500 × 250 would drop below 480, so 1000 stays; 1900 × 950 halved would be 950 × 475,
        // under 480, so it is not sampled at all.
        assertEquals(1900, openMain(1900, 950).origBitmap.getWidth());
    }

    @Test
    public void saveWritesEveryTileToTheGalleryInOrder() throws Exception {
        MainActivity main = openMain(400, 200);
        click(main, R.id.nextButton);
        ShadowContentResolver resolver = shadowOf(main.getContentResolver());
        // The test expects the two tiles to be given MediaStore ids 1 and 2, so streams for those
        // URIs capture each JPEG.
        ByteArrayOutputStream[] written = {new ByteArrayOutputStream(), new ByteArrayOutputStream()};
        for (int i = 0; i < written.length; i++) {
            resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, i + 1), written[i]);
        }
        // Instagram must be installed for the Saved dialog's positive button to start it.
        installInstagram(main);

        click(main, R.id.nextButton);
        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        assertEquals(2, inserts.size());
        ContentValues first = inserts.get(0).getContentValues();
        // Tiles go under Pictures/PanoraSplit, and the second tile's DATE_ADDED is one second
        // later than the first.
        assertEquals("Pictures/PanoraSplit", first.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(first.getAsLong(MediaStore.MediaColumns.DATE_ADDED) + 1,
                (long) inserts.get(1).getContentValues().getAsLong(MediaStore.MediaColumns.DATE_ADDED));
        // Date added is in seconds, date taken in milliseconds.
        assertEquals(first.getAsLong(MediaStore.MediaColumns.DATE_ADDED) * 1000,
                (long) first.getAsLong(MediaStore.MediaColumns.DATE_TAKEN));
        assertTrue(isRed(decode(written[0]).getPixel(100, 100)));
        assertTrue(isBlue(decode(written[1]).getPixel(100, 100)));
        // A successful save raises the use count both in the field and in MyPrefs.
        assertEquals(1, main.numberOfUses);
        assertEquals(1, main.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getInt("numberOfUses", 0));

        assertTrue(latestDialogTitled("Saved"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The started intent targets the Instagram package.
        assertEquals("com.instagram.android", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void saveFallsBackToTheFileWriteAndFailsWhenNothingIsSaved() throws Exception {
        MainActivity main = openMain(400, 200);
        click(main, R.id.nextButton);
        // The refusing provider replaces the real MediaStore, so gallery inserts return null and
        // saving falls back to files.
        Robolectric.setupContentProvider(RefusingMediaStore.class, MediaStore.AUTHORITY);
        File folder = new File(Environment.getExternalStorageDirectory(), "PanoraSplit");
        // A plain file named PanoraSplit takes the place of the folder, so the file write fails
        // too, "Failed" is shown and the use count stays 0.
        assertTrue(folder.createNewFile());

        click(main, R.id.nextButton);
        assertTrue(latestDialogTitled("Failed"));
        assertEquals(0, main.numberOfUses);

        // With the blocking file gone, the fallback writes both tiles into the folder.
        assertTrue(folder.delete());
        click(main, R.id.nextButton);
        assertTrue(latestDialogTitled("Saved"));
        String[] tiles = folder.list();
        // Sorted file names put the red tile before the blue one.
        Arrays.sort(tiles);
        assertEquals(2, tiles.length);
        assertTrue(isRed(BitmapFactory.decodeFile(new File(folder, tiles[0]).getPath()).getPixel(100, 100)));
        assertTrue(isBlue(BitmapFactory.decodeFile(new File(folder, tiles[1]).getPath()).getPixel(100, 100)));

        // Without Instagram, its button shows the "Not Found" alert.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Instagram was not installed in this test.
        assertTrue(shows(main, "Not Found"));
    }

    private static Bitmap decode(ByteArrayOutputStream jpeg) {
        return BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
    }

    private static void installInstagram(MainActivity main) {
        // Registers Instagram as an installed package with a MAIN/LAUNCHER activity, so the
        // package manager can resolve a launch into it.
        ShadowPackageManager packageManager = shadowOf(main.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.instagram.android";
        packageManager.installPackage(info);
        ComponentName launcher = new ComponentName("com.instagram.android", "com.instagram.android.Main");
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);
    }

    /** A gallery that refuses every new record. */
    public static class RefusingMediaStore extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // null tells the caller that no record was created.
            return null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
