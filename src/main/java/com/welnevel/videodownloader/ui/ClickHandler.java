/*
 * Sends every click, whether on a plain view or on a list item, to one action. That action logs a
 * tracker event, opens a fixed package's store page through AppStoreActivity and finishes the host
 * activity.
 */
package com.welnevel.videodownloader.ui;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.welnevel.videodownloader.Tracker;

/**
 * Any click on the advertisement opens the advertised app's store page and closes it.
 */
class ClickHandler implements View.OnClickListener, AdapterView.OnItemClickListener {
    private final Activity activity;

    ClickHandler(Activity activity) {
        this.activity = activity;
    }

    @Override public void onClick(View v) {
        Tracker.trackEvent("gotya", "interstitial", "clicked");
        AppStoreActivity.openStore(activity, "com.myboyfriendisageek.gotya");
        activity.finish();
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Item clicks reuse onClick, so both kinds of click behave alike.
        onClick(view);
    }
}
