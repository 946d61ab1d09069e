/*
 * Loads the tab slice width, border width, background color and border color from resources in
 * both constructors, then calls onResourcesLoaded. onFinishInflate runs afterInject only once,
 * guarded by the injected flag, before the superclass's own onFinishInflate.
 */
package com.welnevel.videodownloader.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import com.myboyfriendisageek.videocatcher.demo.R;

public final class TabLinearLayout_ extends TabLinearLayout {
  private Context context;
  private boolean injected = false;

  public TabLinearLayout_(Context context, AttributeSet attrs) {
    super(context, attrs);
    initResources();
  }

  public TabLinearLayout_(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initResources();
  }

  private void initResources() {
    context = getContext();
    if (context instanceof Activity) {
      Activity activity = ((Activity) context);
    }
    Resources resources_ = context.getResources();
    // getDimension returns the value already converted to pixels, as a float.
    sliceWidth = (resources_.getDimension(R.dimen.tab_slice_width));
    border = (resources_.getDimension(R.dimen.tab_border));
    background = (resources_.getColor(R.color.tab_background));
    borderColor = (resources_.getColor(R.color.tab_border));
    // This runs only after all four fields are assigned, so it can use any of them.
    onResourcesLoaded();
  }

  private void afterInject() {
  }

  @Override
      public void onFinishInflate() {
    // The flag keeps afterInject from running a second time if onFinishInflate is called again.
    if (!(injected)) {
      injected = true;
      afterInject();
    }
    super.onFinishInflate();
  }
}
