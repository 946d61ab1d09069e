package com.welnevel.videodownloader.ui;

import android.content.Context;

/**
 * What AppStoreActivity_.create(context) hands back, for the context that starts the store grid.
 */
public class AppStoreLauncher {
    public AppStoreLauncher(Context context) {
    }
}
