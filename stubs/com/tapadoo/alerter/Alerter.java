// Stand-in for the Alerter library, which no registry here serves: a small banner over the top of
// the activity with icon, title and text, gone after a few seconds or on a tap.
package com.tapadoo.alerter;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class Alerter {
    private static final long DURATION_MS = 3000;

    private final Activity activity;
    private final LinearLayout banner;
    private final ImageView icon;
    private final TextView title;
    private final TextView text;

    private Alerter(Activity activity) {
        this.activity = activity;
        banner = new LinearLayout(activity);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setPadding(24, 24, 24, 24);
        icon = new ImageView(activity);
        banner.addView(icon);
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(24, 0, 0, 0);
        title = new TextView(activity);
        title.setTextColor(Color.WHITE);
        text = new TextView(activity);
        text.setTextColor(Color.WHITE);
        texts.addView(title);
        texts.addView(text);
        banner.addView(texts);
    }

    public static Alerter create(Activity activity) {
        return new Alerter(activity);
    }

    public Alerter setTitle(CharSequence value) {
        title.setText(value);
        return this;
    }

    public Alerter setText(CharSequence value) {
        text.setText(value);
        return this;
    }

    public Alerter setBackgroundColor(int colorRes) {
        banner.setBackgroundColor(ContextCompat.getColor(activity, colorRes));
        return this;
    }

    public Alerter setIcon(int drawableRes) {
        icon.setImageResource(drawableRes);
        return this;
    }

    /**
     * The banner is added and removed at once, without the slide animations the Alerter library
     * plays when showing and hiding.
     */
    public void show() {
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        final Runnable hide = new Runnable() {
            @Override
            public void run() {
                decor.removeView(banner);
            }
        };
        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide.run();
            }
        });
        banner.postDelayed(hide, DURATION_MS);
    }
}
