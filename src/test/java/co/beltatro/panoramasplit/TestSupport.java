/*
 * Shared helpers for the Robolectric tests. They write a two-colour JPEG into the app cache, start
 * MainActivity from an imageUri extra, drain the main looper after each action, and find dialogs
 * and text by walking view trees. openMain clears FileProvider's static root cache, registers
 * Picasso's provider, runs AsyncTasks on the calling thread and grants storage permission before
 * the activity is created.
 */
package co.beltatro.panoramasplit;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

/** The host's part in the tests: photos, starting MainActivity as StartActivity does, dialogs. */
public class TestSupport {

    public static final int LEFT = 0xFFFF0000;
    public static final int RIGHT = 0xFF0000FF;

    /** A JPEG whose left half is red and right half blue. */
    public static Uri twoColourJpeg(int width, int height) throws Exception {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // i % width is the pixel's column: for width 400, columns 0 to 199 are red and 200 to
            // 399 blue; for width 5, columns 0 and 1 are red.
            pixels[i] = i % width < width / 2 ? LEFT : RIGHT;
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo-" + width + "x" + height + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Even at quality 100, JPEG can shift colours near the red-blue edge, which is why
            // isRed and isBlue test ranges rather than exact values.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** MainActivity with a photo of that size, storage permission granted, AsyncTasks run in place. */
    public static MainActivity openMain(int width, int height) throws Exception {
        return openMain(twoColourJpeg(width, height));
    }

    public static MainActivity openMain(Uri photo) throws Exception {
        // FileProvider keeps each authority's roots in a static cache, and every test has its own
        // data folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // PicassoProvider supplies Picasso's context and is registered under the app-specific
        // authority.
        Robolectric.setupContentProvider(PicassoProvider.class, "co.beltatro.panoramasplit.com.squareup.picasso");
        // AsyncTask background work runs at once on the calling thread, while results posted to
        // the main looper still wait for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("imageUri", photo.toString());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    public static void idle() {
        // In paused looper mode, idle runs only tasks due now, so delayed tasks such as the
        // banner's three-second hide stay queued and shows() can still find the text.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        idle();
    }

    /** Taps a button of the latest dialog. */
    public static void clickDialogButton(int which) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    public static boolean latestDialogTitled(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // isShowing is required, so a dismissed dialog that is still the latest one recorded does
        // not count.
        return dialog != null && dialog.isShowing() && findText(dialog.getWindow().getDecorView(), title);
    }

    /** Whether a banner (Alerter) or any view of the activity shows that text. */
    public static boolean shows(Activity activity, String text) {
        return findText(activity.getWindow().getDecorView(), text);
    }

    static boolean findText(View view, String text) {
        // contentEquals needs the whole text to match, so a label that only contains the words is
        // passed over.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (findText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isRed(int colour) {
        // >> binds tighter than &, so this takes the red byte, then the blue: LEFT, 0xFFFF0000,
        // gives red 255 and blue 0.
        return (colour >> 16 & 0xFF) > 200 && (colour & 0xFF) < 60;
    }

    public static boolean isBlue(int colour) {
        return (colour & 0xFF) > 200 && (colour >> 16 & 0xFF) < 60;
    }
}
