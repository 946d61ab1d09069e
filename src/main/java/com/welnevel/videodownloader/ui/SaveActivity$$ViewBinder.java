/*
 * Generated ButterKnife binder for SaveActivity. bind looks up each required view in the source by
 * id and casts it into the matching activity field. It wires the three buttons to the activity's
 * click handlers and copies the interstitial ad unit string from resources. unbind clears the view
 * fields again.
 */
package com.welnevel.videodownloader.ui;

import android.content.Context;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import videodownloader.R;

public class SaveActivity$$ViewBinder implements ButterKnife.ViewBinder<SaveActivity> {
  /**
   * target is final because the anonymous click listeners capture it. A missing id makes
   * findRequiredView throw, and the quoted description names the field in that error.
   */
  @Override public void bind(ButterKnife.Finder finder, final SaveActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.button_save, "field 'btnSave' and method 'onSave'");
    target.btnSave = finder.castView(view, R.id.button_save, "field 'btnSave'");
    // DebouncingOnClickListener drops repeated clicks that arrive before it resets, so a quick
    // double tap calls onSave only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSave(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.button_cancel, "field 'btnCancel' and method 'onCancel'");
    target.btnCancel = finder.castView(view, R.id.button_cancel, "field 'btnCancel'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCancel(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.button_view, "field 'btnPreview' and method 'onPreview'");
    target.btnPreview = finder.castView(view, R.id.button_view, "field 'btnPreview'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onPreview(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.progress, "field 'mProgress'");
    target.mProgress = finder.castView(view, R.id.progress, "field 'mProgress'");
    view = finder.findRequiredView(source, R.id.filename, "field 'txtFilename'");
    target.txtFilename = finder.castView(view, R.id.filename, "field 'txtFilename'");
    view = finder.findRequiredView(source, R.id.download_adstub, "field 'mAdStub'");
    target.mAdStub = finder.castView(view, R.id.download_adstub, "field 'mAdStub'");
    Context context = finder.getContext(source);
    target.mInterstitialID = context.getResources().getString(R.string.ads_interstitial_tabs);
  }

  /**
   * Only view fields are cleared; mInterstitialID keeps its string after unbind.
   */
  @Override public void unbind(SaveActivity target) {
    target.btnSave = null;
    target.btnCancel = null;
    target.btnPreview = null;
    target.mProgress = null;
    target.txtFilename = null;
    target.mAdStub = null;
  }
}
