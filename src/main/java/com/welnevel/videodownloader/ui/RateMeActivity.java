/*
 * showIfNeeded starts the prompt at most once, as long as the app's data is kept, by storing a
 * flag in a preferences file named after the class. The activity then shows a dialog: the rate
 * button calls Utils.starApp, and each of the two buttons finishes the activity.
 */
package com.welnevel.videodownloader.ui;

import acr.browser.lightning.avd.utils.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import videodownloader.R;

/**
 * Asks once to rate the app in the store.
 */
public class RateMeActivity extends Activity {

    public static boolean showIfNeeded(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(RateMeActivity.class.getName(), MODE_PRIVATE);
        // The first call finds no flag, sets it and returns true. The second call finds shown true
        // and returns false without starting anything.
        if (prefs.getBoolean("shown", false)) return false;
        // The flag is written before the activity starts, so a prompt closed without an answer
        // still counts as shown.
        prefs.edit().putBoolean("shown", true).apply();
        // FLAG_ACTIVITY_NEW_TASK lets callers pass an application or service context.
        context.startActivity(new Intent(context, RateMeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setMessage(R.string.rate_me)
                .setPositiveButton(R.string.button_rate, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        Utils.starApp(RateMeActivity.this);
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }
}
