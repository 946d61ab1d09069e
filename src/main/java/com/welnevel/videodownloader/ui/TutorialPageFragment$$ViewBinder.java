/*
 * Generated binder for TutorialPageFragment that fills its tip text view and image view from the
 * inflated layout by id. findRequiredView throws if either view is missing, and unbind nulls both
 * fields.
 */
package com.welnevel.videodownloader.ui;

import android.view.View;

import butterknife.ButterKnife;

import videodownloader.R;

public class TutorialPageFragment$$ViewBinder implements ButterKnife.ViewBinder<TutorialPageFragment> {
  @Override public void bind(ButterKnife.Finder finder, TutorialPageFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.fragment_tutorial_page_tip, "field 'mTitleTextView'");
    target.mTitleTextView = finder.castView(view, R.id.fragment_tutorial_page_tip, "field 'mTitleTextView'");
    view = finder.findRequiredView(source, R.id.fragment_tutorial_page_image, "field 'mImageImageView'");
    target.mImageImageView = finder.castView(view, R.id.fragment_tutorial_page_image, "field 'mImageImageView'");
  }

  /**
   * Reached through ButterKnife.unbind in the fragment's onDestroyView, so the fields do not
   * outlive the views.
   */
  @Override public void unbind(TutorialPageFragment target) {
    target.mTitleTextView = null;
    target.mImageImageView = null;
  }
}
