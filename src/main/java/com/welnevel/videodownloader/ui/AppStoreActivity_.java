/*
 * Adds view binding and click wiring to AppStoreActivity. onCreate calls super first and then sets
 * activity_appstore. Every setContentView overload then binds gridView and titleView, sends grid
 * item clicks to onGridItemClick and finally calls afterViews. afterViews therefore runs after the
 * fields are set, and runs again after any later setContentView call.
 */
package com.welnevel.videodownloader.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.myboyfriendisageek.videocatcher.demo.R;

public final class AppStoreActivity_ extends AppStoreActivity {
  @Override
      public void onCreate(Bundle savedInstanceState) {
    restoreExtras(savedInstanceState);
    super.onCreate(savedInstanceState);
    // This goes through the overridden setContentView below, so the views are bound inside
    // onCreate, after super.onCreate has returned.
    setContentView(R.layout.activity_appstore);
  }

  private void restoreExtras(Bundle savedInstanceState) {
  }

  private void initViews() {
    gridView = ((GridView) findViewById(R.id.gridview));
    titleView = ((TextView) findViewById(R.id.title));
    {
      // The grid is looked up again as a plain AdapterView; if the layout has no such id, no
      // listener is set and clicks are not routed.
      AdapterView view = ((AdapterView) findViewById(R.id.gridview));
      if (view!= null) {
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

          @Override
          public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
            AppStoreActivity_.this.onGridItemClick(parent, itemView, position, id);
          }

        }
        );
      }
    }
    // This comes last so afterViews sees gridView, titleView and the click listener already in
    // place.
    afterViews();
  }

  @Override
      public void setContentView(int resId) {
    super.setContentView(resId);
    initViews();
  }

  @Override
      public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    initViews();
  }

  @Override
      public void setContentView(View view) {
    super.setContentView(view);
    initViews();
  }

  @Override
      public boolean onKeyDown(int keyCode, KeyEvent event) {
    // onBackPressed is not dispatched automatically before API level 5
    if ((org.androidannotations.api.SdkVersionHelper.getSdkInt()< 5)) {
      if ((keyCode == KeyEvent.KEYCODE_BACK)) {
        // A repeat count of 0 means only the first press calls onBackPressed, not the repeats from
        // holding the key.
        if ((event.getRepeatCount() == 0)) {
          onBackPressed();
        }
      }
    }
    // The key event is still passed to super, so normal key handling continues after the emulated
    // back press.
    return super.onKeyDown(keyCode, event);
  }

  public static AppStoreLauncher create(Context context) {
    return new AppStoreLauncher(context);
  }
}
