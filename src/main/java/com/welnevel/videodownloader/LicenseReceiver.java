/*
 * Base for receivers that listen for one fixed action on the in-process LocalBroadcastManager.
 * Subclasses supply onReceive, and unregister undoes register.
 */
package com.welnevel.videodownloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class LicenseReceiver extends BroadcastReceiver {
	public void register(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("wtf");
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
	}
	
	public void unregister(Context context) {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
	}
}
