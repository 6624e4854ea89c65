/*
 * Loads the image named by the launching intent, lets the user rotate and position it under a grid
 * overlay, cuts every grid cell into its own bitmap, previews the pieces in a pager and saves them
 * to the gallery. The first layout pass decodes the image at a size derived from the window width
 * into origBitmap. The Split press runs CreateBitmapsAsyncTask, which maps each grid rectangle
 * into bitmap coordinates through touchImageView. The pieces are kept in bitmaps and written to
 * cache files for the pager, and finalScreen is set. The next press runs SaveBitmapsAsync through
 * saveGridToGallery, which uses MediaStore on Android Q and later and direct file writes
 * otherwise.
 */
package co.beltatro.panoramasplit;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import co.beltatro.panoramasplit.util.AspectRatioRelativeLayout;
import co.beltatro.panoramasplit.util.CustomPagerAdapter;
import co.beltatro.panoramasplit.util.GridLineView;
import co.beltatro.panoramasplit.util.MyRecyclerViewAdapter;
import co.beltatro.panoramasplit.util.TouchImageView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tapadoo.alerter.Alerter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class MainActivity extends BaseActivity {

    public static final boolean LIVE = true;
    /**
     * Request code passed to requestPermissions by both branches of the next-button handler and
     * matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 2;
    TouchImageView touchImageView;
    Button nextButton;
    ImageView backButton;
    TextView mainTV;
    ImageView rotateLeftIV, instaFollowIV, rotateRightIV;
    LinearLayout instaFollowLayout, footerLayout;
    /**
     * False while the user edits the crop, true once a split has succeeded; the next button, the
     * back press and the screen labels all branch on it.
     */
    private boolean finalScreen = false;
    private String[] PERMISSIONS_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Subfolder for saved pieces: placed under Pictures on the MediaStore path, and under the
     * external storage root on the file path.
     */
    private final String FOLDER_NAME = "PanoraSplit";
    /**
     * The decoded image, possibly rotated; each rotation replaces it with a new bitmap, and every
     * crop is cut from whatever it holds at split time.
     */
    Bitmap origBitmap;
    public GridLineView gridLineView;
    private static final String INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    private InterstitialAd mInterstitialAd;
    /**
     * Set only by onAdShowedFullScreenContent; once true, showAd returns at once, so this activity
     * instance shows at most one interstitial.
     */
    private boolean interstitialAdShown = false;

    /**
     * Cropped pieces in the order the grid returns its rectangles; the split task's result
     * replaces this list, and the preview files and gallery saves are made from it.
     */
    ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
    SeekBar seekBar;
    ViewPager viewPager;
    View transp_top_bg, transp_bottom_bg;
    /**
     * Preview container whose aspect ratio the seek bar keeps equal to the grid's, so the pager
     * pages have the shape that was cropped.
     */
    AspectRatioRelativeLayout viewPagerHolder;

    /**
     * Column counts offered by the picker, filled with 2 through 10 in onCreate; list position =
     * count - 2.
     */
    ArrayList<Integer> columnNumbers;
    MyRecyclerViewAdapter adapter;
    MyRecyclerViewAdapter.ItemClickListener itemClickListener;

    /**
     * Current column count; defaults to 2, the only count that isLockedColumns leaves unlocked for
     * non-pro users.
     */
    private int selectedColumns = 2;
    /**
     * Zero until the first global layout callback measures the display; the decode size is derived
     * from it.
     */
    private int windowWidth;
    RecyclerView recyclerView;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Binds the views and defers the image decode until the grid has been laid out. It wires the
     * rotate, next, back and follow buttons, builds the column picker and the aspect-ratio seek
     * bar, updates the stored session counter and starts loading an interstitial ad.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        gridLineView = findViewById(R.id.gridLines);
        touchImageView = findViewById(R.id.touchIV);
        nextButton = findViewById(R.id.nextButton);
        backButton = findViewById(R.id.backButton);
        mainTV = findViewById(R.id.mainTV);
        rotateLeftIV = findViewById(R.id.rotateIV);
        rotateRightIV = findViewById(R.id.rotate2IV);
        instaFollowIV = findViewById(R.id.instagramFollowIV);
        instaFollowLayout = findViewById(R.id.insta_follow_layout);
        footerLayout = findViewById(R.id.layoutFooter);
        recyclerView = findViewById(R.id.recycler_view);
        seekBar = findViewById(R.id.seekbar);
        viewPager = findViewById(R.id.view_pager);
        transp_top_bg = findViewById(R.id.view_top_transp);
        transp_bottom_bg = findViewById(R.id.view_bottom_transp);
        viewPagerHolder = findViewById(R.id.view_pager_holder);

        // The follow row belongs to the preview screen; goEditMode(false) shows it after a split.
        instaFollowLayout.setVisibility(View.INVISIBLE);

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);


        nextButton.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(this, R.drawable.ic_done_white_24dp), null, null, null);

        // The grid must be measured before its height is meaningful, so the decode waits for a
        // layout pass instead of running directly in onCreate.
        gridLineView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes this block run once; otherwise every later
                // layout pass would decode the image again and reset any rotation.
                gridLineView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // gridHeight is a static field on GridLineView, refreshed here and after each
                // column change.
                GridLineView.gridHeight = gridLineView.getGridHeight();

                // The launching intent must carry an "imageUri" string extra; it is the only
                // source of the image.
                String intentUri = getIntent().getExtras().getString("imageUri");
                Uri selectedImage = Uri.parse(intentUri);

                Log.e("selectedImage", selectedImage.toString());


                Point size = new Point();
                getWindowManager().getDefaultDisplay().getSize(size);
                windowWidth = size.x;
                int windowHeight = size.y;

                // Some devices report a zero size from getSize, so the display metrics are used as
                // a second source.
                if (windowWidth == 0 || windowHeight == 0) {
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    windowWidth = dm.widthPixels;
                    windowHeight = dm.heightPixels;
                }


                try {
                    // Requests about 1.5 times the window width on both sides; e.g. a
                    // 1080-pixel-wide screen asks for 1620×1620, and calculateInSampleSize picks a
                    // power-of-two reduction that keeps both sides at or above that.
                    origBitmap = decodeSampledBitmapFromInputStream(MainActivity.this, selectedImage, (int) (windowWidth * 1.5), (int) (windowWidth * 1.5));
                    // A failed decode leaves origBitmap null and the view empty; the rotate and
                    // split handlers check for null and return.
                    if (origBitmap != null) {
                        touchImageView.setImageBitmap(origBitmap);

                    }

                } catch (IOException e) {
                    // A URI that cannot be opened is only logged; the screen then stays without an
                    // image.
                    e.printStackTrace();
                }


            }
        });


        rotateLeftIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                if (touchImageView == null || origBitmap == null) {
                    return;
                }


                // Negative degrees rotate counter-clockwise; rotateImage replaces origBitmap, so
                // later crops use the rotated image.
                rotateImage(-90);
            }
        });

        rotateRightIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                if (touchImageView == null || origBitmap == null) {
                    return;
                }

                rotateImage(90);
            }
        });

        // One button with two roles. In edit mode it splits the image into pieces; on the final
        // screen it saves those pieces to the gallery.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                if (!finalScreen) {
                    // The ad is offered before the pro and permission checks, so it can appear
                    // even when the split is then blocked.
                    showAd();

                    // Non-pro users with more than two columns stop here whenever askForPro()
                    // allows the prompt.
                    if (askForPro() && isLockedColumns()) {
                        showGoProAlert();
                        return;
                    }

                    if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED) {
                        // After the permission prompt nothing resumes the split;
                        // onRequestPermissionsResult ignores a grant, so the user has to press
                        // again.
                        ActivityCompat.requestPermissions(MainActivity.this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
                        return;
                    }

                    if (origBitmap == null) {
                        return;

                    }

                    // Rectangles are in grid view coordinates; getCroppedImage converts them to
                    // bitmap pixels.
                    ArrayList<Rect> allRects = gridLineView.getRects();

                    // Clearing here drops pieces left from an earlier split before the task
                    // replaces the list.
                    bitmaps.clear();

                    new CreateBitmapsAsyncTask().execute(allRects);
                } else {

                    if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(MainActivity.this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
                        return;
                    }


                    saveGridToGallery();

                }
            }
        });


        // Same behaviour on both screens: it returns to StartActivity and finishes this one,
        // dropping any unsaved pieces.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                Intent i = new Intent(MainActivity.this, StartActivity.class);
                startActivity(i);
                finish();
            }
        });


        instaFollowIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                instagramPage();
            }
        });


        columnNumbers = new ArrayList<>();
        // Produces nine entries, 2 through 10 inclusive.
        for(int i = 2; i <= 10; i++) {
            columnNumbers.add(i);
        }


        itemClickListener = new MyRecyclerViewAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int number) {

                // The field is updated before the grid so isLockedColumns and
                // selectedPositionFromGridColumns see the new count.
                selectedColumns = number;
                changeGridCol(number);
            }
        };


        // set up the RecyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter receives the pro prompt flag and the highlighted position; onActivityResult
        // rebuilds it the same way so lock state refreshes after a purchase attempt.
        adapter = new MyRecyclerViewAdapter(this, columnNumbers,askForPro(),selectedPositionFromGridColumns());
        adapter.setClickListener(itemClickListener);
        recyclerView.setAdapter(adapter);

        initSeekbar();


        SharedPreferences prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        sessionNumber = prefs.getInt("sessionNumber",0);
        // 999 and 888 are the values the rating dialog stores for ratings below 4 and at 4 or
        // above; either one freezes the counter so it no longer grows.
        if(sessionNumber != 999 && sessionNumber != 888) {
            sessionNumber++;
        }
        Log.e("sessionNumber", ""+sessionNumber);
        prefs.edit().putInt("sessionNumber",sessionNumber).apply();


        // ADS
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        loadInterstitialAd();

    }

    /**
     * Fills mInterstitialAd asynchronously and attaches the shared full-screen callback; a failed
     * load leaves it null, so showAd simply logs. The callback's dismiss handler calls this method
     * again to fetch the next ad.
     */
    private void loadInterstitialAd() {
        InterstitialAd.load(this,INTERSTITIAL_AD_UNIT_ID, new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                        mInterstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
                        Log.e("ContentValues", "onAdLoaded");

                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error
                        Log.e("ContentValues", loadAdError.toString());
                        mInterstitialAd = null;
                    }
                });
    }

    /**
     * Does nothing for pro users, after an ad has already shown, or while no ad has finished
     * loading.
     */
    private void showAd() {
        if(StartActivity.isProVersion || interstitialAdShown) {
            return;
        }

        if (mInterstitialAd != null) {
            mInterstitialAd.show(MainActivity.this);
        } else {
            Log.e("ContentValues", "The interstitial ad wasn't ready yet.");
        }
    }

    /**
     * Maps a column count to its picker position: 2 gives 0 and 5 gives 3; anything below 2 is
     * clamped to 0.
     */
    private int selectedPositionFromGridColumns() {
        int pos = selectedColumns - 2;
        if(pos<0) {
            return 0;
        } else {
            return pos;
        }
    }

    /**
     * Seek bar units are thousandths of an aspect ratio, offset by the minimum. With min 526,
     * default 1000 and max 1250, the bar's range is 0..724 and it starts at 474.
     */
    private void initSeekbar() {

        final int minProgress = getProgressFromAspRatio(0.5263157894736842);
        final int defProgress = getProgressFromAspRatio(1.0);
        final int maxProgress = getProgressFromAspRatio(1.25);

        seekBar.setMax(getSeekbarValue(maxProgress, minProgress));
        seekBar.setProgress(getSeekbarValue(defProgress, minProgress));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Example: progress 200 gives (526 + 200) / 1000 = 0.726.
                double aspRatio = getAspRatioFromProgress(progress, minProgress);

                int defValueSB = getSeekbarValue(defProgress, minProgress);

                // snap to the default ratio when close to it
                if (progress >= defValueSB - 50 && progress <= defValueSB + 50) {
                    seekBar.setProgress(defValueSB);
                    aspRatio = getAspRatioFromProgress(defValueSB, minProgress);
                }

                gridLineView.setAspectRatio(aspRatio);
                // The holder copies the ratio back from the grid after setting it, so both views
                // share one value.
                viewPagerHolder.setAspectRatio(gridLineView.getAspectRatio());

                gridLineView.requestLayout();

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

    }


    /**
     * Rebuilds the cache "images" folder with one JPEG per piece, named image-0.jpg, image-1.jpg
     * and so on, and returns content URIs for the pager. Any IOException makes it return null
     * instead of a partial list.
     */
    private ArrayList<Uri> getImageUris(Context inContext) {

        try {

            File imagesFolder = new File(inContext.getCacheDir(), "images");
            // Deleting first removes files from an earlier split with more pieces; after 5 pieces
            // and then 3, image-3 and image-4 would otherwise stay behind.
            FileUtils.deleteDirectory(imagesFolder);
            imagesFolder.mkdirs();
            ArrayList<Uri> uris = new ArrayList<>();

            for(int i = 0; i < bitmaps.size(); i++) {
                String name  = "/image-"+ i + ".jpg";
                FileOutputStream stream = new FileOutputStream(imagesFolder + name);
                bitmaps.get(i).compress(Bitmap.CompressFormat.JPEG, 100, stream);

                stream.close();
                // The authority string has to match the FileProvider entry registered for this
                // app, or getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(inContext, "co.beltatro.panoramasplit", new File(imagesFolder, name));
                uris.add(uri);
            }

            return uris;

        } catch (IOException e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Builds a new rotated bitmap through the matrix; a 90-degree turn of a 4000×3000 image gives
     * 3000×4000. Zoom is reset before the new image is set so the old pan and zoom do not carry
     * over.
     */
    private void rotateImage(int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);

        origBitmap = Bitmap.createBitmap(origBitmap, 0, 0, origBitmap.getWidth(), origBitmap.getHeight(), matrix, true);
        touchImageView.resetZoom();
        touchImageView = findViewById(R.id.touchIV);
        touchImageView.setImageBitmap(origBitmap);
    }


    /**
     * On the final screen a back press asks for confirmation and then restores edit mode, its
     * labels and icons. Elsewhere the default back behaviour applies.
     */
    @Override
    public void onBackPressed() {

        if (finalScreen) {
            new AlertDialog.Builder(this)
                    .setMessage("You are about to leave this screen. Are you sure?")
                    .setCancelable(false)
                    .setPositiveButton("Yes, Leave", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removing the adapter clears the preview pages; the pieces remain in
                            // bitmaps until the next split clears them.
                            viewPager.setAdapter(null);
                            goEditMode(true);
                            mainTV.setText("Move, Zoom, or Rotate");
                            nextButton.setText("Split");
                            nextButton.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(MainActivity.this, R.drawable.ic_done_white_24dp), null, null, null);
                            backButton.setImageDrawable(AppCompatResources.getDrawable(MainActivity.this, R.drawable.ic_keyboard_arrow_left_white_24dp));
                            finalScreen = false;
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Switches between the edit group (image, grid, picker, rotate buttons, footer) and the
     * preview group (pager holder, follow row). Views are made INVISIBLE rather than GONE, so they
     * keep their layout space.
     */
    private void goEditMode(boolean editMode) {
        if (editMode) {
            viewPagerHolder.setVisibility(View.INVISIBLE);
            touchImageView.setVisibility(View.VISIBLE);
            transp_top_bg.setVisibility(View.VISIBLE);
            transp_bottom_bg.setVisibility(View.VISIBLE);
            gridLineView.invalidate();
            gridLineView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            rotateLeftIV.setVisibility(View.VISIBLE);
            rotateRightIV.setVisibility(View.VISIBLE);
            footerLayout.setVisibility(View.VISIBLE);
            instaFollowLayout.setVisibility(View.INVISIBLE);


        } else {
            viewPagerHolder.setVisibility(View.VISIBLE);
            touchImageView.setVisibility(View.INVISIBLE);
            transp_top_bg.setVisibility(View.INVISIBLE);
            transp_bottom_bg.setVisibility(View.INVISIBLE);
            gridLineView.setVisibility(View.INVISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
            rotateLeftIV.setVisibility(View.INVISIBLE);
            rotateRightIV.setVisibility(View.INVISIBLE);
            footerLayout.setVisibility(View.INVISIBLE);
            instaFollowLayout.setVisibility(View.VISIBLE);

        }
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Pro users are never locked; everyone else may only use two columns.
     */
    private boolean isLockedColumns() {
        if (StartActivity.isProVersion) {
            return false;
        }

        return selectedColumns > 2;
    }

    /**
     * Checks the column lock a second time before saving. A due review prompt replaces this save:
     * the method returns without saving, and the user presses again afterwards.
     */
    private void saveGridToGallery() {

        if(askForPro() && isLockedColumns()) {
            showGoProAlert();
            return;
        }

        if(askForReview()) {
            showReviewAlert();
            return;
        }

        new SaveBitmapsAsync().execute();
    }

    /**
     * MediaStore path, used only when the device runs Android Q or later because RELATIVE_PATH
     * requires it. timestamp is in seconds and names the entry. The caller adds the piece index to
     * it, so a split at second T yields T, T+1, T+2 and sorts in order. Failures are rethrown as
     * IOException after the partial entry has been removed.
     */
    public Uri saveBitmapNew(Context context, Bitmap bitmap, int ind, long timestamp) throws IOException {
        Log.e("Main", "saveBitmapNew() "+ind);

        Uri imageCollection = null;
        ContentResolver resolver = context.getContentResolver();

        String relativeLocation = Environment.DIRECTORY_PICTURES + File.separator + FOLDER_NAME;

        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.TITLE, Long.toString(timestamp));
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, Long.toString(timestamp));
        contentValues.put(MediaStore.Images.ImageColumns.DESCRIPTION, Long.toString(timestamp));
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // The caller passes seconds, which date added takes; date taken is in milliseconds.
        contentValues.put(MediaStore.MediaColumns.DATE_ADDED, timestamp);
        contentValues.put(MediaStore.MediaColumns.DATE_TAKEN, timestamp * 1000);
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeLocation);

        imageCollection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        Uri image = null;
        try {
            image = resolver.insert(imageCollection, contentValues);

            if (image == null)
            {
                // A null insert is turned into an exception so the caller's fallback path runs.
                throw new IOException("Failed to create new MediaStore record.");
            }

            // try-with-resources closes the stream before the entry is logged and returned, on
            // both success and failure.
            try (OutputStream stream = resolver.openOutputStream(image)) {
                if (stream == null)
                {
                    throw new IOException("Failed to open output stream.");
                }

                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream))
                {
                    throw new IOException("Failed to save bitmap.");
                }
            }

            Log.e("Inserted", ""+image.toString());
        } catch (IOException e) {
            if (image != null) {
                // Deleting the row stops an empty or half-written entry from appearing in the
                // gallery.
                resolver.delete(image, null, null);
            }
            throw e;
        }

            return image;
    }


    /**
     * Detects Instagram by looking up its package; NameNotFoundException means it is absent, and
     * an alert is shown instead of a launch.
     */
    private void openInstagram() {
        boolean installed;
        try {
            getPackageManager().getPackageInfo("com.instagram.android", PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        if (installed) {

            this.startActivity(getPackageManager().getLaunchIntentForPackage("com.instagram.android"));

        } else {
            Alerter.create(this)
                    .setTitle("Not Found")
                    .setText("Instagram is not installed.")
                    .setBackgroundColor(R.color.colorPrimaryDark)
                    .setIcon(R.drawable.ic_error_outline_black_24dp)
                    .show();
        }
    }


    /**
     * Only a denial gets a response, an alert; a grant does nothing, and the user repeats the
     * button press.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Alerter.create(this)
                            .setTitle("Permission")
                            .setText("Permission is required to save photos to gallery.")
                            .setBackgroundColor(R.color.colorPrimaryDark)
                            .setIcon(R.drawable.ic_error_outline_black_24dp)
                            .show();
                }
                return;
            }
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Legacy path: writes <external storage>/FOLDER_NAME/<millis>.jpg and broadcasts a media scan
     * so the gallery picks the file up. It returns null if the file does not exist after
     * compressing; a compress failure is rethrown as IOException.
     */
    public Uri saveBitmapOld(Context context, Bitmap bitmap) throws IOException {
        Log.e("Main", "saveBitmapOld()");
        long timestamp = System.currentTimeMillis();


        File dir = new File(Environment.getExternalStorageDirectory(), File.separator  + FOLDER_NAME);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(dir, timestamp  + ".jpg");
        file.setLastModified(timestamp);
        Uri uri = null;
        try {
            OutputStream stream = new FileOutputStream(file);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream))
            {
                stream.close();
                throw new IOException("Failed to save bitmap.");
            }

            if (file.exists()) {
                uri = Uri.fromFile(file);
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            }

            stream.flush();
            stream.close();
        } catch (IOException e)
        {
            e.printStackTrace();
            throw e;
        }

        Log.e("saveBitmapOld", "uri="+uri);

        return uri;
    }

    /**
     * Inserts a JPEG into the MediaStore and returns its URI as a string, or null. A null bitmap
     * removes the row it just created. Any exception also removes it and returns null.
     * RELATIVE_PATH is set only on Q and later.
     */
    public static String insertImage(ContentResolver cr, Bitmap bitmap, String title, String description) {

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, title);
        values.put(MediaStore.Images.ImageColumns.DESCRIPTION, description);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // DATE_ADDED takes seconds and DATE_TAKEN milliseconds, hence the division by 1000 on one
        // line only.
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        }

        Uri url = null;
        String stringUrl = null;    /* value to be returned */

        try {
            url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            if (bitmap != null) {
                OutputStream imageOut = cr.openOutputStream(url);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, imageOut);
                } finally {
                    imageOut.close();
                }


            } else {
                cr.delete(url, null, null);
                url = null;
            }
        } catch (Exception e) {
            if (url != null) {
                cr.delete(url, null, null);
                url = null;
            }
        }

        if (url != null) {
            stringUrl = url.toString();
        }

        return stringUrl;
    }



    /**
     * Saves every piece in bitmaps to the gallery off the UI thread, showing a spinner meanwhile.
     * The result decides whether a success or failure dialog appears.
     */
    private class SaveBitmapsAsync extends AsyncTask<Void, Void, Uri> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showSpinner(MainActivity.this);
            mainTV.setText("Saving to Gallery...");
        }

        @Override
        protected Uri doInBackground(Void... voids) {
            // uri is overwritten for each piece, so onPostExecute sees only the value left by the
            // last assignment; with no pieces it stays null and the failure dialog appears.
            Uri uri = null;

            long timestamp = System.currentTimeMillis();

            for (int i = 0; i < bitmaps.size(); i++) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        // Seconds plus the piece index keeps each entry's name and date distinct
                        // and in grid order.
                        long curTimeInSec = timestamp/1000+i;
                        uri = saveBitmapNew(MainActivity.this, bitmaps.get(i), i, curTimeInSec);

                        if (uri == null) {
                            try  {
                                uri =  saveBitmapOld(MainActivity.this, bitmaps.get(i));
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                    } catch (IOException e) {
                        try  {
                            uri =  saveBitmapOld(MainActivity.this, bitmaps.get(i));
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                } else {
                    try  {
                        uri =  saveBitmapOld(MainActivity.this, bitmaps.get(i));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            return uri;
        }

        /**
         * On success it offers to open Instagram and, for non-pro users, increments and stores
         * numberOfUses. The isFinishing checks avoid building a dialog for an activity that is
         * closing.
         */
        @Override
        protected void onPostExecute(Uri savedUri) {
            super.onPostExecute(savedUri);
            hideSpinner();

            mainTV.setText("Swipe to Preview your Panorama Split");

            if (savedUri != null) {
                if(!isFinishing()) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Saved")
                            .setMessage("Photos have been saved to your phone gallery and are ready to be posted on Instagram.")
                            .setPositiveButton("Nice, Open Instagram", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openInstagram();
                                }
                            })
                            .setNegativeButton("Cancel", null)
                            .setCancelable(false)
                            .show();
                }

                if(!StartActivity.isProVersion) {
                    numberOfUses++;
                    SharedPreferences prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                    prefs.edit().putInt("numberOfUses",numberOfUses).apply();
                }


            } else {
                if(!isFinishing()) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Failed")
                            .setMessage("Unable to save photos to gallery. Please check your storage/gallery and try again.")
                            .setPositiveButton("OK", null)
                            .setCancelable(false)
                            .show();
                }
            }
        }
    }

    /**
     * Purchase runs in StartActivity, started for a result with the "startPurchase" extra;
     * onActivityResult reports the outcome.
     */
    private void showGoProAlert() {
        if(!isFinishing()) {
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Go Pro")
                    .setMessage("Go Pro to to Remove ads, Unlock all split types and Enjoy unlimited features.")
                    .setCancelable(false)
                    .setPositiveButton("Go Pro", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Intent i = new Intent(MainActivity.this, StartActivity.class);
                            i.putExtra("startPurchase", true);
                            startActivityForResult(i,PURCHASE_REQUEST_CODE);
                            dialog.dismiss();

                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * The picker adapter is rebuilt whatever the request code, so askForPro() and the lock icons
     * are read again on return.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == PURCHASE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {

                showAlerter(this, "Successful", "Your purchase was successful. You are now a PRO!", R.drawable.ic_done_black_24dp);
            } else {
                showAlerter(this, "Cancelled", "The purchase process was cancelled.", R.drawable.ic_error_outline_black_24dp);
            }
        }

        adapter = new MyRecyclerViewAdapter(this, columnNumbers,askForPro(),selectedPositionFromGridColumns());
        adapter.setClickListener(itemClickListener);
        recyclerView.setAdapter(adapter);

    }


    /**
     * Cuts one bitmap per grid rectangle. If any rectangle falls outside the image the result is
     * null, and the user is told to cover the whole area.
     */
    private class CreateBitmapsAsyncTask extends AsyncTask<ArrayList<Rect>, Void, ArrayList<Bitmap>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showSpinner(MainActivity.this);
            mainTV.setText("Splitting...");
        }

        @Override
        protected ArrayList<Bitmap> doInBackground(ArrayList<Rect>... params) {

            ArrayList<Rect> allRects = params[0];
            ArrayList<Bitmap> allBitmaps = new ArrayList<>();

            for (int i = 0; i < allRects.size(); i++) {

                Bitmap croppedB = getCroppedImage(origBitmap, allRects.get(i));
                if(croppedB == null) {
                    // One bad rectangle rejects the whole split; a partial set of pieces is never
                    // returned.
                    return null;
                }

                allBitmaps.add(croppedB);
            }
            return allBitmaps;
        }

        @Override
        protected void onPostExecute(ArrayList<Bitmap> croppedBitmaps) {
            super.onPostExecute(croppedBitmaps);

            hideSpinner();

            if (croppedBitmaps == null) {
                mainTV.setText("Move, Zoom, or Rotate");
                if(!isFinishing()) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Cannot Split")
                            .setMessage("Photo must cover the entire area without any white space. Please fix and try again.")
                            .setPositiveButton("OK", null)
                            .setCancelable(false)
                            .show();
                }
                return;
            }


            // The new list replaces the field; the save task later reads these pieces.
            bitmaps = croppedBitmaps;
            gridLineView.invalidate();
            goEditMode(false);

            // The pager shows these cache files, not the bitmaps in memory; the list is null if
            // writing them failed.
            ArrayList<Uri> uris = getImageUris(MainActivity.this);

            CustomPagerAdapter customPagerAdapter = new CustomPagerAdapter(MainActivity.this, uris);
            viewPager.setAdapter(customPagerAdapter);

            viewPagerHolder.setVisibility(View.VISIBLE);

            TabLayout tabLayout = findViewById(R.id.tab_layout);
            // Passing true lets the tab dots follow the adapter when it is replaced.
            tabLayout.setupWithViewPager(viewPager, true);

            mainTV.setText("Swipe to Preview your Panorama Split");
            nextButton.setText("Post to Instagram");
            backButton.setImageDrawable(AppCompatResources.getDrawable(MainActivity.this, R.drawable.ic_replay_white_24dp));

            // Set last, after the preview is in place, so the next button press becomes a save.
            finalScreen = true;

        }
    }

    /**
     * Maps the rectangle's corners from view to bitmap pixels with clamping off, so a corner
     * outside the image gives a negative or oversized coordinate. Example: corners mapped to (100,
     * 50) and (700, 650) give a 600×600 crop at (100, 50); a top-left of (-12, 40) fails the
     * bounds test and returns null.
     */
    private Bitmap getCroppedImage(Bitmap originalImage, Rect rectTaken) {

        Bitmap result = null;

        PointF topLeft = touchImageView.transformCoordTouchToBitmap(rectTaken.left, rectTaken.top, false);
        PointF bottomRight = touchImageView.transformCoordTouchToBitmap(rectTaken.right, rectTaken.bottom, false);

        final int x = (int) topLeft.x;
        final int y = (int) topLeft.y;
        final int w = (int) bottomRight.x - x;
        final int h = (int) bottomRight.y - y;


        // the crop area must lie entirely inside the bitmap
        if (x >= 0 && y >= 0 && x + w <= originalImage.getWidth() && y + h <= originalImage.getHeight()) {
            result = Bitmap.createBitmap(originalImage, x, y, w, h);
        }

        return result;
    }

    /**
     * Stretches to a windowWidth square without filtering, whatever the source shape.
     */
    private Bitmap scaleForPreview(Bitmap sourceBmp) {
        return Bitmap.createScaledBitmap(sourceBmp, windowWidth, windowWidth, false);
    }

    /**
     * Resets the session counter as soon as the dialog opens. A rating of 4 or more stores 888 and
     * opens the store page; a lower one stores 999. Either value stops further counting in
     * onCreate, and "Ask Me Later" sets 0 again.
     */
    private void showReviewAlert() {
        final SharedPreferences prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        sessionNumber = 0;
        prefs.edit().putInt("sessionNumber",sessionNumber).apply();

        LayoutInflater inflater = getLayoutInflater();
        final View reviewView = inflater.inflate(R.layout.review_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
                .setTitle("Do you like "+getString(R.string.app_name)+"?")
                .setCancelable(false)
                .setView(reviewView)
                .setPositiveButton("Ask Me Later", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sessionNumber = 0;
                        prefs.edit().putInt("sessionNumber",sessionNumber).apply();

                        Bundle bundle = new Bundle();
                        firebaseAnalytics.logEvent("rating_ask_later", bundle);
                    }
                });


        final AlertDialog ratingDialog = builder.create();
        RatingBar ratingBar = reviewView.findViewById(R.id.rating_bar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

                Bundle bundle = new Bundle();

                if (rating >= 4.0) {
                    sessionNumber = 888;
                    prefs.edit().putInt("sessionNumber",sessionNumber).apply();

                    Toast.makeText(MainActivity.this, "Thank you! Please help us spread the word by rating on Google Play.", Toast.LENGTH_LONG).show();
                    goToPlayStorePage(getPackageName());

                    firebaseAnalytics.logEvent("rating_4_and_over", bundle);

                } else {
                    sessionNumber = 999;
                    prefs.edit().putInt("sessionNumber",sessionNumber).apply();

                    Toast.makeText(MainActivity.this, "Thank you for the rating.", Toast.LENGTH_LONG).show();
                    firebaseAnalytics.logEvent("rating_under_4", bundle);
                }

                // Any rating change closes the dialog, so one tap on the bar decides the outcome.
                ratingDialog.dismiss();


            }
        });


        ratingDialog.show();

    }

    /**
     * Decodes in two passes: the first reads only the bounds to pick a sample size, the second
     * decodes at that size. The stream is opened twice because the first decode consumes it. A
     * failed decode returns null; a URI that cannot be opened throws.
     */
    private Bitmap decodeSampledBitmapFromInputStream(Context context, Uri uri,
                                                      int reqWidth, int reqHeight) throws IOException {

        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        // first pass only reads the image bounds
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        if (inputStream != null) {
            inputStream.close();
        }


        inputStream = context.getContentResolver().openInputStream(uri);
        bitmap = BitmapFactory.decodeStream(inputStream, null, options);

        if (inputStream != null) {
            inputStream.close();
        }

        return bitmap;
    }

    /**
     * Doubles the sample size while both halved dimensions, divided by it, stay at or above the
     * request. Example: 6000×4000 with a 1620 request gives halves 3000 and 2000. At size 1 both
     * pass, so it becomes 2. At size 2, 2000 / 2 = 1000 fails, so the result is 2 and the decode
     * comes out about 3000×2000.
     */
    private int calculateInSampleSize(final BitmapFactory.Options options, final int reqWidth, final int reqHeight) {
        // Raw height and width of image
        final int origHeight = options.outHeight;
        final int origWidth = options.outWidth;
        int inSampleSize = 1;

        Log.e("image", "width: " + origWidth + "  height: " + origHeight);
        Log.e("grid", "width: " + gridLineView.getGridWidth() + "  height: " + GridLineView.gridHeight);

        if (origHeight > reqHeight || origWidth > reqWidth) {
            // The halving is integer division before the widening, so an odd 4001 gives 2000.0.
            final double halfHeight = origHeight / 2;
            final double halfWidth = origWidth / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        Log.e("inSampleSize", "" + inSampleSize);

        return inSampleSize;
    }

    /**
     * Inverse of getProgressFromAspRatio plus getSeekbarValue: bar value 474 with min 526 gives
     * 1000 / 1000 = 1.0.
     */
    private double getAspRatioFromProgress(int progress, int minProgress) {
        return (double) (minProgress + progress) / 1000;
    }

    private int getProgressFromAspRatio(double aspRatio) {
        // Truncates toward zero, e.g. 0.5263... becomes 526.
        return (int) (aspRatio * 1000);
    }

    private int getSeekbarValue(int progress, int minProgress) {
        return progress - minProgress;
    }

    /**
     * Same sequence as changeGridCol but for rows: set the count, redraw, relayout, then refresh
     * the static gridHeight.
     */
    private void changeGrid(int rows) {
        gridLineView.setNumberOfRows(rows);
        gridLineView.invalidate();
        gridLineView.requestLayout();

        GridLineView.gridHeight = gridLineView.getGridHeight();

    }

    /**
     * Called from the column picker; after the count is set, the grid is redrawn and remeasured
     * and the shared gridHeight is read again.
     */
    private void changeGridCol(int cols) {
        gridLineView.setNumberOfColumns(cols);
        gridLineView.invalidate();
        gridLineView.requestLayout();

        GridLineView.gridHeight = gridLineView.getGridHeight();
    }

    /**
     * Matches the purchase launch in showGoProAlert to its result in onActivityResult.
     */
    private final static int PURCHASE_REQUEST_CODE = 6253;


    /**
     * Shared by every loaded interstitial. A dismissed ad clears the reference and loads a new
     * one; an ad that failed to show is cleared without a reload.
     */
    private FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
        @Override
        public void onAdClicked() {
            // Called when a click is recorded for an ad.
            Log.d("ContentValues", "Ad was clicked.");
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            // Called when fullscreen content is dismissed.
            Log.d("ContentValues", "Ad dismissed fullscreen content.");
            mInterstitialAd = null;
            loadInterstitialAd();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            // Called when fullscreen content failed to show.
            Log.e("ContentValues", "Ad failed to show fullscreen content.");
            mInterstitialAd = null;
        }

        @Override
        public void onAdImpression() {
            // Called when an impression is recorded for an ad.
            Log.d("ContentValues", "Ad recorded an impression.");
        }

        @Override
        public void onAdShowedFullScreenContent() {
            // This flag, not the dismiss, is what stops showAd from showing a second ad in this
            // activity.
            interstitialAdShown = true;
            Log.d("ContentValues", "Ad showed fullscreen content.");
        }
    };
}
