/*
 * Hosts the dialog layout with an up button and implements TextSharer, handing shared text to
 * another app through an ACTION_SEND intent and then finishing.
 */
package com.welnevel.videodownloader.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;

import com.welnevel.videodownloader.callbacks.TextSharer;
import com.welnevel.videodownloader.util.ShareIntents;

import videodownloader.R;

public class HistoryActivity extends AppCompatActivity implements TextSharer {

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_dialog);

    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB) @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Up pops a fragment back-stack entry when one exists and otherwise finishes the activity.
        // The version check guards the framework FragmentManager call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
            && getFragmentManager().getBackStackEntryCount() > 0) {
          getFragmentManager().popBackStack();
        } else {
          finish();
        }
        return true;
    }
    // Other menu ids return false, so they are left to default handling.
    return false;
  }

  @Override public void shareText(String data) {
    Intent intent = ShareIntents.createIntent(this);
    intent.setAction(Intent.ACTION_SEND);
    // The shared text is sent as EXTRA_TEXT with type text/plain. The same intent is returned as
    // the result before finishing.
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, data);
    // FLAG_ACTIVITY_CLEAR_TOP replaces any flags the intent already carried from createIntent,
    // since setFlags overwrites rather than adds.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
    setResult(Activity.RESULT_OK, intent);
    finish();
  }
}
