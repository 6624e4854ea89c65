/*
 * Drives StartActivity's photo button under Robolectric. A cancelled pick leaves the activity open
 * and starts nothing, while a picked photo finishes it and starts MainActivity with the photo's
 * URI as a string extra. MainActivity is then built from that very intent to check that the image
 * view shows a bitmap of the JPEG's size.
 */
package co.beltatro.panoramasplit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import co.beltatro.panoramasplit.util.TouchImageView;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void pickedPhotoOpensInMainActivityAndCancelledPickStays() throws Exception {
        Uri photo = TestSupport.twoColourJpeg(400, 200);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(start);

        start.findViewById(R.id.choosePhotoButton).performClick();
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // Robolectric records a start for result in both queues, so this pops the plain queue too,
        // and the null check after the cancel then sees only what the cancel started.
        assertEquals(pick, shadow.getNextStartedActivity());
        shadow.receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertFalse(start.isFinishing());
        assertNull(shadow.getNextStartedActivity());

        start.findViewById(R.id.choosePhotoButton).performClick();
        pick = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        assertTrue(start.isFinishing());
        Intent open = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(photo.toString(), open.getStringExtra("imageUri"));

        // Building from the captured intent gives MainActivity the imageUri extra exactly as
        // StartActivity wrote it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        TestSupport.idle();
        TouchImageView touchIV = main.findViewById(R.id.touchIV);
        Bitmap shown = ((BitmapDrawable) touchIV.getDrawable()).getBitmap();
        assertEquals(400, shown.getWidth());
        assertEquals(200, shown.getHeight());
    }
}
