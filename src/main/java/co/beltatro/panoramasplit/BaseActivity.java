package co.beltatro.panoramasplit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.tapadoo.alerter.Alerter;

/**
 * What the app's screens share: the use and session counts behind the pro gate and the review
 * prompt, the progress spinner, alerts and the links out to the Play Store and Instagram.
 */
public class BaseActivity extends AppCompatActivity {

    /** Saves a non-pro user may make before columns above 2 are locked. */
    static final int FREE_USES = 3;
    /** Sessions after which a save asks for a review. */
    static final int SESSIONS_BEFORE_REVIEW = 5;
    private static final String INSTAGRAM_PACKAGE = "com.instagram.android";
    private static final String INSTAGRAM_PAGE = "https://www.instagram.com/panorasplit";

    public int sessionNumber;
    public int numberOfUses;
    private ProgressDialog spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        numberOfUses = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getInt("numberOfUses", 0);
    }

    public boolean askForPro() {
        return !StartActivity.isProVersion && numberOfUses >= FREE_USES;
    }

    /** 888 and 999 freeze the count once the user has rated. */
    public boolean askForReview() {
        return sessionNumber >= SESSIONS_BEFORE_REVIEW && sessionNumber != 888 && sessionNumber != 999;
    }

    public void showSpinner(Context context) {
        hideSpinner();
        spinner = new ProgressDialog(context);
        spinner.setMessage("Please wait...");
        spinner.setCancelable(false);
        spinner.show();
    }

    public void hideSpinner() {
        if (spinner != null && spinner.isShowing()) {
            spinner.dismiss();
        }
        spinner = null;
    }

    public void showAlerter(Context context, String title, String text, int iconRes) {
        Alerter.create((Activity) context)
                .setTitle(title)
                .setText(text)
                .setBackgroundColor(R.color.colorPrimaryDark)
                .setIcon(iconRes)
                .show();
    }

    public void goToPlayStorePage(String packageName) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /** Opens the app's Instagram page in the Instagram app when installed, else in the browser. */
    public void instagramPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(INSTAGRAM_PAGE));
        try {
            getPackageManager().getPackageInfo(INSTAGRAM_PACKAGE, 0);
            intent.setPackage(INSTAGRAM_PACKAGE);
        } catch (PackageManager.NameNotFoundException e) {
            // not installed: the browser takes the link
        }
        startActivity(intent);
    }
}
