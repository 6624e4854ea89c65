/*
 * Robolectric tests of three gates MainActivity puts on its next button: the Go Pro prompt once
 * free uses are spent, the review request when the session count is due, and the interstitial ad
 * on the first split. Each test seeds counts in the "MyPrefs" preferences or in MainActivity's
 * fields, opens the activity through TestSupport, then taps and checks the dialogs shown, the
 * intents started, the counts stored and the lines logged by the ad and analytics classes.
 * StartActivity.isProVersion is static and so shared by all tests, and unpaid() sets it back after
 * each.
 */
package co.beltatro.panoramasplit;

import static co.beltatro.panoramasplit.TestSupport.click;
import static co.beltatro.panoramasplit.TestSupport.clickDialogButton;
import static co.beltatro.panoramasplit.TestSupport.idle;
import static co.beltatro.panoramasplit.TestSupport.latestDialogTitled;
import static co.beltatro.panoramasplit.TestSupport.openMain;
import static co.beltatro.panoramasplit.TestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.RatingBar;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProReviewAdTest {

    @After
    public void unpaid() {
        // The flag is static, so a test that sets it would otherwise leave every later test in the
        // same run seeing a paid user.
        StartActivity.isProVersion = false;
    }

    private static void store(String key, int value) {
        // commit() writes synchronously, so the value is in place before the activity opened next
        // reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    private static int stored(String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getInt(key, -1);
    }

    private static void chooseColumns(MainActivity main, int columns) {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // The column count sits at adapter position count - 2 (2 columns at 0, 10 at 8), and
        // scrolling first binds that row because findViewHolderForAdapterPosition gives null for a
        // row not laid out.
        list.scrollToPosition(columns - 2);
        idle();
        list.findViewHolderForAdapterPosition(columns - 2).itemView.performClick();
        idle();
    }

    /** The PRO badge of each column item the list shows now, by position. */
    private static List<Integer> badgedPositions(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        List<Integer> badged = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder.itemView.findViewById(R.id.proBadgeTV).getVisibility() == android.view.View.VISIBLE) {
                badged.add(holder.getAdapterPosition());
            }
        }
        return badged;
    }

    private static List<Dialog> ads() {
        List<Dialog> ads = new ArrayList<>();
        // Robolectric keeps every dialog shown in the test, dismissed ones included, so this
        // counts ads shown so far; the text is the one InterstitialAd.show puts on its
        // placeholder.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (TestSupport.findText(dialog.getWindow().getDecorView(), "Ad (tap to close)")) {
                ads.add(dialog);
            }
        }
        return ads;
    }

    @Test
    public void spentFreeUsesLockColumnsAboveTwoBehindGoPro() throws Exception {
        store("numberOfUses", 3);
        MainActivity main = openMain(960, 318);
        assertFalse(badgedPositions(main).contains(0));
        assertTrue(badgedPositions(main).contains(1));
        chooseColumns(main, 10);
        assertTrue(badgedPositions(main).contains(8));

        chooseColumns(main, 3);
        click(main, R.id.nextButton);
        assertTrue(latestDialogTitled("Go Pro"));
        assertTrue(main.bitmaps.isEmpty());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button starts StartActivity for a result, and this same intent is handed
        // back below to deliver each result.
        Intent purchase = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(StartActivity.class.getName(), purchase.getComponent().getClassName());
        assertTrue(purchase.getBooleanExtra("startPurchase", false));

        shadowOf(main).receiveResult(purchase, Activity.RESULT_CANCELED, null);
        assertTrue(shows(main, "Cancelled"));
        idle();
        assertTrue(badgedPositions(main).contains(1));
        RecyclerView list = main.findViewById(R.id.recycler_view);
        assertEquals(R.drawable.accent_back_white_border, shadowOf(list.findViewHolderForAdapterPosition(1)
                .itemView.findViewById(R.id.item_text).getBackground()).getCreatedFromResId());

        // Billing never sells here: the test plays the bought item.
        StartActivity.isProVersion = true;
        shadowOf(main).receiveResult(purchase, Activity.RESULT_OK, null);
        assertTrue(shows(main, "Successful"));
        idle();
        // With PRO bought, no row carries a badge, and the next tap splits into one bitmap per
        // column.
        assertTrue(badgedPositions(main).isEmpty());
        click(main, R.id.nextButton);
        assertEquals(3, main.bitmaps.size());
    }

    @Test
    public void gateRulesFollowUsesAndProAndGuardSaveToo() throws Exception {
        store("numberOfUses", 2);
        // 3:1, so that it covers a grid of three square cells.
        MainActivity main = openMain(960, 318);
        assertFalse(main.askForPro());
        assertTrue(badgedPositions(main).isEmpty());
        chooseColumns(main, 3);
        click(main, R.id.nextButton);
        assertEquals(3, main.bitmaps.size());

        // Raising the field after the split makes askForPro true without reopening, and the
        // following tap, which would otherwise save, is stopped by Go Pro as well.
        main.numberOfUses = 3;
        assertTrue(main.askForPro());
        click(main, R.id.nextButton);
        assertTrue(latestDialogTitled("Go Pro"));
        StartActivity.isProVersion = true;
        assertFalse(main.askForPro());
    }

    @Test
    public void purchaseWithoutBillingIsCancelledAndLeavesTheUserUnpaid() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class).putExtra("startPurchase", true);
        // setup() runs the activity to resumed; without billing, the purchase ends at once with
        // RESULT_CANCELED and the flag stays unset.
        StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        idle();
        assertTrue(start.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(start).getResultCode());
        assertFalse(StartActivity.isProVersion);
    }

    @Test
    public void dueReviewReplacesSaveAndAHighRatingOpensTheStore() throws Exception {
        store("sessionNumber", 4);
        MainActivity main = openMain(400, 200);
        // Opening raises the stored session count by one: 4 becomes 5, a count at which
        // askForReview asks.
        assertEquals(5, stored("sessionNumber"));
        // The first tap splits, and the second, which would save, shows the review instead, so the
        // stored count is reset to 0 and no use is counted.
        click(main, R.id.nextButton);
        click(main, R.id.nextButton);
        assertTrue(latestDialogTitled("Do you like PanoraSplit?"));
        assertEquals(0, stored("sessionNumber"));
        assertEquals(0, main.numberOfUses);

        ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.rating_bar)).setRating(4f);
        idle();
        assertEquals(888, stored("sessionNumber"));
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().endsWith("?id=co.beltatro.panoramasplit"));
        assertTrue(logged("rating_4_and_over"));

        click(main, R.id.nextButton);
        assertTrue(latestDialogTitled("Saved"));
        assertEquals(1, main.numberOfUses);
    }

    @Test
    public void lowRatingAndAskLaterSetTheirCountsAndFrozenCountsStay() throws Exception {
        store("sessionNumber", 999);
        MainActivity main = openMain(400, 200);
        assertEquals(999, stored("sessionNumber"));
        assertFalse(main.askForReview());
        main.sessionNumber = 888;
        assertFalse(main.askForReview());
        main.sessionNumber = 4;
        assertFalse(main.askForReview());

        // At 5, the first tap splits and the second brings the review; a rating of 3 stores 999,
        // logs rating_under_4 and starts no activity.
        main.sessionNumber = 5;
        click(main, R.id.nextButton);
        click(main, R.id.nextButton);
        ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.rating_bar)).setRating(3f);
        idle();
        assertEquals(999, stored("sessionNumber"));
        assertTrue(logged("rating_under_4"));
        assertNull(shadowOf(main).getNextStartedActivity());

        // The earlier bitmaps remain, so a single tap reaches the save step and the review comes
        // again at 6; the positive button is the ask-later answer, judging by the event it logs.
        main.sessionNumber = 6;
        click(main, R.id.nextButton);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, stored("sessionNumber"));
        assertTrue(logged("rating_ask_later"));
    }

    /**
     * FirebaseAnalytics logs each event as its name, a space, then the bundle, so matching the
     * name plus a space keeps a short name from matching a longer one that begins with it.
     */
    private static boolean logged(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (item.msg.startsWith(event + " ")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void firstSplitTapShowsTheAdOnceAndADismissedAdLoadsTheNext() throws Exception {
        MainActivity main = openMain(600, 200);
        click(main, R.id.nextButton);
        assertEquals(1, ads().size());
        assertTrue(ads().get(0).isShowing());
        // Dismissing fires the dismiss callback, and two onAdLoaded lines are logged in all;
        // idle() runs the load callback that InterstitialAd.load posts to the main looper.
        ads().get(0).dismiss();
        idle();
        assertEquals(2, loads());

        // A second tap on the same photo gives Cannot Split, and the ad count stays 1, so no
        // second ad is shown.
        click(main, R.id.nextButton);
        assertTrue(latestDialogTitled("Cannot Split"));
        assertEquals(1, ads().size());
    }

    @Test
    public void proUserSeesNoAd() throws Exception {
        StartActivity.isProVersion = true;
        MainActivity main = openMain(600, 200);
        click(main, R.id.nextButton);
        assertTrue(ads().isEmpty());
    }

    private static int loads() {
        int count = 0;
        // ShadowLog keeps every log line of the test, and the app logs onAdLoaded under this tag
        // when an ad arrives.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ContentValues")) {
            if (item.msg.equals("onAdLoaded")) {
                count++;
            }
        }
        return count;
    }
}
