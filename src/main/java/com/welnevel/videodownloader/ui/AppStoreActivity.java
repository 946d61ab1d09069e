/*
 * createIntent puts the package name in an extra. afterViews needs gridView and titleView already
 * set: it asks the package manager for every activity that handles the market uri and shows their
 * labels. A grid click sends that uri to the chosen activity and finishes this one.
 */
package com.welnevel.videodownloader.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of the store apps that can open a package's store page; the one chosen opens it.
 * AppStoreActivity_ binds its views.
 */
public abstract class AppStoreActivity extends Activity {
    private static final String EXTRA_PACKAGE = "package";
    protected GridView gridView;
    protected TextView titleView;
    private List<ResolveInfo> stores;

    public static Intent createIntent(Context context, String packageName) {
        return new Intent(context, AppStoreActivity_.class).putExtra(EXTRA_PACKAGE, packageName);
    }

    public static void openStore(Context context, String packageName) {
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity, such as a service, start
        // the grid.
        context.startActivity(createIntent(context, packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private Intent storePage() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getIntent().getStringExtra(EXTRA_PACKAGE)));
    }

    protected void afterViews() {
        stores = getPackageManager().queryIntentActivities(storePage(), 0);
        List<CharSequence> labels = new ArrayList<>();
        // Labels keep the order of stores, so a grid position in onGridItemClick indexes the
        // matching ResolveInfo.
        for (ResolveInfo store : stores) labels.add(store.loadLabel(getPackageManager()));
        titleView.setText(getIntent().getStringExtra(EXTRA_PACKAGE));
        gridView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
    }

    protected void onGridItemClick(AdapterView<?> parent, View view, int position, long id) {
        ResolveInfo store = stores.get(position);
        // setClassName aims the intent at the picked activity, so the system does not offer a
        // chooser again.
        startActivity(storePage().setClassName(store.activityInfo.packageName, store.activityInfo.name));
        finish();
    }
}
