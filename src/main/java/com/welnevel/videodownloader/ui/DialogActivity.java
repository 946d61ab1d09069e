/*
 * In onCreate, builds an AlertDialog from the launching intent's extras: two strings, an icon
 * resource id and two button labels. Each button reads its parcelable Intent extra only when
 * clicked and hands it to open. Cancelling runs its own listener, so every way out of the dialog
 * also finishes the activity.
 */
package com.welnevel.videodownloader.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shows a dialog made from its extras: title, text, icon, and two buttons each starting its
 * intent; any answer closes it.
 */
public class DialogActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent is held in a final local because the anonymous listeners read it later, when
        // clicked.
        final Intent extras = getIntent();
        new AlertDialog.Builder(this)
                .setTitle(extras.getStringExtra(Intent.EXTRA_TITLE))
                .setMessage(extras.getStringExtra(Intent.EXTRA_TEXT))
                .setIcon(extras.getIntExtra("extra_icon", 0))
                .setPositiveButton(extras.getStringExtra("extra_positive_text"), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // A missing extra_positive_intent yields null, which open treats as
                        // nothing to start.
                        open(extras.<Intent>getParcelableExtra("extra_positive_intent"));
                    }
                })
                .setNegativeButton(extras.getStringExtra("extra_negative_text"), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        open(extras.<Intent>getParcelableExtra("extra_negative_intent"));
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        // Back or a touch outside the dialog cancels it rather than clicking a
                        // button; without this listener the activity would stay open with no
                        // dialog.
                        finish();
                    }
                })
                .show();
    }

    private void open(Intent intent) {
        // The null check lets a button simply close the dialog, and finish runs in both cases.
        if (intent != null) startActivity(intent);
        finish();
    }
}
