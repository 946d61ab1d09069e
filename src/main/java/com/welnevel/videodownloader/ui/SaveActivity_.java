/*
 * Adds ad, view and click wiring to SaveActivity. onCreate loads the interstitial ad id from
 * resources before calling super. Each setContentView overload binds the cancel, save and preview
 * buttons, the filename field, the ad stub and the progress bar. It also routes the preview, save
 * and cancel clicks to onPreview, onSave and onCancel.
 */
package com.welnevel.videodownloader.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.myboyfriendisageek.videocatcher.demo.R;

public final class SaveActivity_ extends SaveActivity {
  @Override
      public void onCreate(Bundle savedInstanceState) {
    // mInterstitialID is set before super.onCreate, so it is already available while the
    // superclass sets itself up.
    initAds(savedInstanceState);
    super.onCreate(savedInstanceState);
  }

  private void initAds(Bundle savedInstanceState) {
    Resources resources_ = getResources();
    mInterstitialID = resources_.getString(R.string.ads_interstitial);
  }

  /**
   * Called after every setContentView overload, so the fields always refer to the current layout;
   * SaveActivity.onCreate runs its own initViews after that.
   */
  private void initViews_() {
    btnCancel = ((Button) findViewById(R.id.button_cancel));
    txtFilename = ((EditText) findViewById(R.id.filename));
    btnPreview = ((Button) findViewById(R.id.button_view));
    mAdStub = ((ViewStub) findViewById(R.id.download_adstub));
    btnSave = ((Button) findViewById(R.id.button_save));
    mProgress = ((ProgressBar) findViewById(R.id.progress));
    {
      // Each button is looked up again by id; when the layout lacks that id, the null check leaves
      // its click unrouted instead of failing.
      View view = findViewById(R.id.button_view);
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View view) {
            // Clicks are sent to the activity's own handler, so the handler sees the current
            // instance.
            SaveActivity_.this.onPreview(view);
          }

        }
        );
      }
    }
    {
      View view = findViewById(R.id.button_save);
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View view) {
            SaveActivity_.this.onSave(view);
          }

        }
        );
      }
    }
    {
      View view = findViewById(R.id.button_cancel);
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View view) {
            SaveActivity_.this.onCancel(view);
          }

        }
        );
      }
    }
  }

  @Override
      public void setContentView(int resId) {
    super.setContentView(resId);
    initViews_();
  }

  @Override
      public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    initViews_();
  }

  @Override
      public void setContentView(View view) {
    super.setContentView(view);
    initViews_();
  }

  @Override
      public boolean onKeyDown(int keyCode, KeyEvent event) {
    // onBackPressed is not dispatched automatically before API level 5
    if ((org.androidannotations.api.SdkVersionHelper.getSdkInt()< 5)) {
      if ((keyCode == KeyEvent.KEYCODE_BACK)) {
        if ((event.getRepeatCount() == 0)) {
          onBackPressed();
        }
      }
    }
    // The key event still goes to super whether or not onBackPressed was called.
    return super.onKeyDown(keyCode, event);
  }
}
