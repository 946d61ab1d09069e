/*
 * Adds resource and view binding to DownloadListFragment. tabHeight is read before super.onCreate,
 * and the gallery, empty-state view and pager are bound from the root view in onCreateView before
 * afterViews runs.
 */
package com.welnevel.videodownloader.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;

import com.myboyfriendisageek.videocatcher.demo.R;

public final class DownloadListFragment_ extends DownloadListFragment {
  private View rootView;

  private void initDimensions() {
    // getActivity must be non-null here, so this only works once the fragment is attached.
    Resources resources_ = getActivity().getResources();
    tabHeight = (resources_.getDimension(R.dimen.tab_height));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    initDimensions();
    super.onCreate(savedInstanceState);
  }

  private void initViews() {
    mimeGallery = ((Gallery) findView(R.id.list_mime));
    noDownloadsView = findView(R.id.list_nodownloads);
    pager = ((ViewPager) findView(R.id.list_pager));
    afterViews();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = super.onCreateView(inflater, container, savedInstanceState);
    // If the superclass returns no view, fragment_download_pager is inflated without attaching it
    // to the container.
    if ((rootView == null)) {
      rootView = inflater.inflate(R.layout.fragment_download_pager, container, false);
    }
    initViews();
    return rootView;
  }

  public View findView(int id) {
    // This returns null until onCreateView has set rootView.
    return ((rootView == null)?null:rootView.findViewById(id));
  }
}
