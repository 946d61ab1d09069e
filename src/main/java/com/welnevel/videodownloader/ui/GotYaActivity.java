/*
 * Shows a full-screen promotion on Google Play builds when neither "com.myboyfriendisageek.gotya"
 * nor "com.myboyfriendisageek.gotyalite" is installed, at most three times per install. A counter
 * in private preferences limits the launches. One ClickHandler serves the gallery, the main button
 * and the image. The back key is ignored, and the close button only works after three seconds.
 */
package com.welnevel.videodownloader.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.TextView;

import com.myboyfriendisageek.videocatcher.demo.R;
import com.welnevel.videodownloader.StoreConfig;
import com.welnevel.videodownloader.StoreType;
import com.welnevel.videodownloader.Tracker;
import com.welnevel.videodownloader.util.PackageUtils;

public class GotYaActivity extends Activity {
    private static final String prefsName = GotYaActivity.class.getCanonicalName();
    /**
     * This is set to null in onDestroy.
     */
    private ClickHandler listener = new ClickHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gotya);

        Gallery gallery = (Gallery) findViewById(R.id.gallery);
        gallery.setAdapter(new GalleryAdapter(this));
        gallery.setOnItemClickListener(listener);

        findViewById(R.id.button).setOnClickListener(listener);
        findViewById(R.id.image).setOnClickListener(listener);

        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(getString(R.string.thanks_for_using_our_app, getString(R.string.app_name)));

        final ImageButton closeButton = (ImageButton) findViewById(R.id.button_close);
        // An alpha of 128 out of 255 shows the close button dimmed while it has no click listener.
        closeButton.getDrawable().setAlpha(128);
        // The close button only becomes active after a short delay
        closeButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 3000 ms the button becomes fully opaque and gets its finish listener, so
                // the screen cannot be closed before then.
                closeButton.getDrawable().setAlpha(255);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
        }, 3000L);

        Tracker.trackEvent("gotya", "interstitial", "shown");
    }

    /**
     * The empty body keeps the back key from closing the activity.
     */
    @Override
    public void onBackPressed() {
        // NO-OP
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        listener = null;
    }

    public static boolean showIfNeeded(Context context) {
        boolean shown = false;
        if (StoreConfig.store == StoreType.GOOGLE_PLAY && !PackageUtils.isPackageInstalled(context, "com.myboyfriendisageek.gotya") && !PackageUtils.isPackageInstalled(context, "com.myboyfriendisageek.gotyalite")) {
            SharedPreferences prefs = context.getSharedPreferences(prefsName, MODE_PRIVATE);
            // The counter starts at 0 and is compared before it is raised: counts 0, 1 and 2
            // launch the screen, and after the third launch it stays at 3.
            if (prefs.getInt("shown", 0) < 3) {
                // NEW_TASK is needed because the context may not be an Activity.
                context.startActivity(new Intent(context, GotYaActivity.class)
                        .addFlags(Intent.FLAG_FROM_BACKGROUND)
                        .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));

                // commit writes the new count synchronously before returning.
                prefs.edit().putInt("shown", prefs.getInt("shown", 0) + 1).commit();

                shown = true;
            }
        }
        return shown;
    }
}
