/*
 * Wires a DownloadView to the views of the layout it has inflated, using ButterKnife's finder to
 * look each view up by resource id and cast it to the field's type. bind runs after inflation: it
 * fills the view fields, attaches click handlers that forward to the matching DownloadView
 * methods, and reads the two status colours from resources. unbind clears the view fields again
 * but leaves the colour ints and the listeners already set on the views.
 */
package com.welnevel.videodownloader.view;

import android.content.res.Resources;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import videodownloader.R;

/**
 * Keeps no state of its own: every call works only on the target and source passed in, so one
 * instance can bind any number of DownloadViews.
 */
public class DownloadView$$ViewBinder implements ButterKnife.ViewBinder<DownloadView> {
  /**
   * The icon and status views are looked up as required, so a layout without them fails here;
   * every other view is optional and its field simply stays null, which is why DownloadView
   * null-checks them before use.
   */
  @Override public void bind(final ButterKnife.Finder finder, final DownloadView target, Object source) {
    View view;
    target.mIcon = finder.castView(finder.findRequiredView(source, R.id.download_icon, "field 'mIcon'"), R.id.download_icon, "field 'mIcon'");
    target.mProgressPie = finder.castView(finder.findOptionalView(source,R.id.download_progress, null), R.id.download_progress, "field 'mProgressPie'");
    target.mTitle = finder.castView(finder.findOptionalView(source, R.id.download_title, null), R.id.download_title, "field 'mTitle'");
    target.mSpeed = finder.castView(finder.findOptionalView(source, R.id.download_speed, null), R.id.download_speed, "field 'mSpeed'");
    target.mStatus = finder.castView(finder.findRequiredView(source, R.id.download_status, "field 'mStatus'"), R.id.download_status, "field 'mStatus'");
    target.mMime = finder.castView(finder.findOptionalView(source, R.id.download_mimetype, null), R.id.download_mimetype, "field 'mMime'");
    target.mDownloadSaveButton = finder.castView(finder.findOptionalView(source, R.id.download_save, null),R.id.download_save, "field 'mDownloadSaveButton'");
    target.mTitleContainer = finder.castView(finder.findOptionalView(source, R.id.title_container, null), R.id.title_container, "field 'mTitleContainer'");
    target.mAdStub = finder.castView(finder.findOptionalView(source, R.id.download_adstub, null),R.id.download_adstub, "field 'mAdStub'");
    target.mDate = finder.castView(finder.findOptionalView(source, R.id.download_date, null),R.id.download_date, "field 'mDate'");
    target.mDestination = finder.castView(finder.findOptionalView(source,R.id.download_destination, null), R.id.download_destination, "field 'mDestination'");
    target.mETA = finder.castView(finder.findOptionalView(source, R.id.download_eta, null), R.id.download_eta, "field 'mETA'");
    // The found view is kept in a local so the click listener is attached only when the button
    // exists in this layout; the same local is reused for each button below.
    view = finder.findOptionalView(source, R.id.button_tryagain, null);
    target.mTryAgain = finder.castView(view, R.id.button_tryagain, "field 'mTryAgain'");
    if (view != null) {
      // ButterKnife's debouncing listener drops repeat clicks that arrive in quick succession, so
      // a double tap does not run the handler twice.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clicked) {
          target.onTryAgain(clicked);
        }
      });
    }
    view = finder.findOptionalView(source, R.id.button_save, null);
    target.mSaveButton = finder.castView(view, R.id.button_save, "field 'mSaveButton'");
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clicked) {
          target.onSave(clicked);
        }
      });
    }
    view = finder.findOptionalView(source, R.id.button_send, null);
    target.mSendButton = finder.castView(view, R.id.button_send, "field 'mSendButton'");
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clicked) {
          target.onSend(clicked);
        }
      });
    }
    view = finder.findOptionalView(source, R.id.button_view, null);
    target.mViewButton = finder.castView(view, R.id.button_view, "field 'mViewButton'");
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clicked) {
          target.onView(clicked);
        }
      });
    }
    view = finder.findOptionalView(source, R.id.button_delete, null);
    target.mDeleteButton = finder.castView(view, R.id.button_delete, "field 'mDeleteButton'");
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clicked) {
          target.onDelete(clicked);
        }
      });
    }
    view = finder.findOptionalView(source, R.id.button_share, null);
    target.mShareButton = finder.castView(view, R.id.button_share, "field 'mShareButton'");
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clicked) {
          target.onShare(clicked);
        }
      });
    }
    // Colours come from the resources of the source's context; they are plain ints, so unbind has
    // nothing to clear for them.
    Resources res = finder.getContext(source).getResources();
    target.mColorComplete = res.getColor(R.color.download_item_status_ok);
    target.mColorError = res.getColor(R.color.download_item_status_error);
  }

  /**
   * Only view references are released, so the target holds no views after this; calling bind again
   * fills them anew.
   */
  @Override
  public void unbind(DownloadView target) {
    target.mIcon = null;
    target.mProgressPie  = null;
    target.mTitle = null;
    target.mSpeed = null;
    target.mStatus = null;
    target.mMime = null;
    target.mDownloadSaveButton = null;
    target.mTitleContainer = null;
    target.mAdStub = null;
    target.mDate = null;
    target.mDestination = null;
    target.mETA = null;
    target.mTryAgain = null;
    target.mSaveButton = null;
    target.mSendButton = null;
    target.mViewButton = null;
    target.mDeleteButton = null;
    target.mShareButton = null;
  }
}
