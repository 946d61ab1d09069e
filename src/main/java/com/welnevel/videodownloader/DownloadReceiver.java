/*
 * Handles two download broadcasts from the app's own actions. A notification click opens
 * MainActivity with the drawer flagged open and then calls its static click hook. A completion
 * looks the download up by id in the app's DownloadStore and copies the record into the system
 * DownloadManager. For package-archive downloads whose title starts with "install", it also opens
 * the file for installation. Any failure while handling a completion goes to ErrorReporter, and
 * the cursor is closed on every path.
 */
package com.welnevel.videodownloader;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import acr.browser.lightning.MainActivity;

import com.welnevel.videodownloader.providers.downloads.DownloadStore;
import com.welnevel.videodownloader.util.ErrorReporter;

public class DownloadReceiver extends BroadcastReceiver {
	public DownloadReceiver() {}
	
	@Override
	@SuppressLint("NewApi")
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.myboyfriendisageek.videocatcher.demo.intent.action.DOWNLOAD_NOTIFICATION_CLICKED")) {
			Intent open = new Intent(context, MainActivity.class);
			// A receiver has no activity task of its own, so the activity must be started in a new
			// task.
			open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			open.putExtra("open_drawer", true);
			context.startActivity(open);
			
			MainActivity.onNotificationClicked();
		} else if (intent.getAction().equals("com.myboyfriendisageek.videocatcher.demo.intent.action.DOWNLOAD_COMPLETE")) {
			Cursor cursor = null;
			// -1 is what getLongExtra returns when the id extra is absent, and the broadcast is
			// then ignored.
			long handle = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			if (handle != -1) {
				DownloadStore store = new DownloadStore(context.getContentResolver(), context.getPackageName());
				
				try {
					// A filter by one id yields at most one row; a null or empty cursor ends
					// quietly while finally still closes it.
					cursor = store.query(new DownloadStore.Query().setFilterById(handle));
					if (cursor == null)
						return;
					if (!cursor.moveToFirst())
						return;
					
					// getColumnIndex gives -1 for a missing column, so the getString calls below
					// would throw, and the catch would report that.
					int title_index = cursor.getColumnIndex("title");
					int description_index = cursor.getColumnIndex("description");
					int type_index = cursor.getColumnIndex("media_type");
					int path_index = cursor.getColumnIndex("local_filename");
					int size_index = cursor.getColumnIndex("total_size");
					
					String title = cursor.getString(title_index);
					String description = cursor.getString(description_index);
					String type = cursor.getString(type_index);
					String path = cursor.getString(path_index);
					long size = cursor.getLong(size_index);
					
					// DownloadManager.addCompletedDownload exists only from API 12
					// (HONEYCOMB_MR1).
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
						DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
						// Copied to the system list only when every field is known and the size is
						// positive; a 0 byte download is skipped.
						if (path != null && title != null && type != null && description != null && size > 0)
							manager.addCompletedDownload(title, description, true, type, path, size, false);
					}
					
					if (type != null && type.equals("application/vnd.android.package-archive")) {
						// Only APKs whose title begins with "install" are opened automatically;
						// other APKs are just recorded.
						if (title != null && title.startsWith("install")) {
							Intent open = new Intent(Intent.ACTION_VIEW);
							open.setDataAndType(Uri.parse("file://" + path), type);
							open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(open);
						}
					}
				} catch (Throwable x) {
					// Catches Throwable so no failure in this path escapes onReceive.
					ErrorReporter.getInstance().report(x);
				} finally {
					if (cursor != null)
						cursor.close();
				}
			}
		}
	}
}
