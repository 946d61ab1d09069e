/*
 * Loads a proxy implementation through Loader and tracks the downloads it reports through
 * addDownload. Keeps a foreground notification that summarises those downloads. allDownloads holds
 * every tracked download and activeDownloads the running ones, both guarded by the allDownloads
 * lock; a weakly held observer moves downloads out as their state changes and saves completed
 * files. Handler message 42 drives notification refreshes and repeats every 1.5 s while anything
 * is active. One bound listener receives ready, rejected and added events under the service's
 * monitor. When the service is unbound with nothing to do, the proxy cache is emptied and the
 * service stops itself.
 */
package com.welnevel.videodownloader;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import videodownloader.R;
import com.welnevel.videodownloader.providers.downloads.DownloadStore;
import com.welnevel.videodownloader.proxy.ProxyHost;
import com.welnevel.videodownloader.proxy.TextSharer;
import com.welnevel.videodownloader.ui.AppStoreActivity;
import com.welnevel.videodownloader.ui.DialogActivity;
import com.welnevel.videodownloader.util.ErrorReporter;
import com.welnevel.videodownloader.util.FormatUtils;
import com.welnevel.videodownloader.util.LaunchIntents;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;

public class ProxyService extends Service implements Handler.Callback, ProxyHost {
	/**
	 * Local broadcast action; receiving it sets proxyReady and tells the listener.
	 */
	public static final String readyAction = ProxyService.class.getName() + ".ready";
	protected NotificationManager notificationManager;
	protected volatile boolean proxyReady;
	
	private TextSharer proxy;
	private ProxyCallback listener;
	private DownloadStore downloadStore;
	private volatile boolean foreground;
	private volatile boolean bound;
	private volatile boolean licenseRejected;
	/**
	 * Set by markIdle, or by an unbind with no downloads; it lets shutdown stop without force, and
	 * a rebind clears it.
	 */
	private volatile boolean idle;
	
	/**
	 * Used as the notification's "when", so the shown time stays fixed across refreshes.
	 */
	private final long startTime = System.currentTimeMillis();
	
	/**
	 * Also serves as the lock for activeDownloads.
	 */
	final ArrayList<Download> allDownloads = new ArrayList<>();
	ArrayList<Download> activeDownloads = new ArrayList<>();
	
	private DownloadStateCallback downloadCallback = new DownloadStateCallback(this);
	
	/**
	 * Static and weakly held, so downloads keeping this observer do not keep the service alive;
	 * once the service is collected, the observer detaches itself on the next event.
	 */
	static class DownloadStateCallback implements DownloadObserver {
		private WeakReference<ProxyService> serviceRef;
		
		DownloadStateCallback(ProxyService service) {
			super();
			
			serviceRef = new WeakReference<>(service);
		}
		
		@Override
		@WorkerThread
		public void onDownloadStateChanged(Download download, int state) throws RemoteException {
			ProxyService service = serviceRef.get();
			
			if (service == null) {
				download.removeObserver(this);
			} else {
				switch (state) {
					case 1: {
						// State 1 saves the file, but only when a destination exists.
						if (download.getDestination() != null)
							service.saveCompletedDownload(download);
						break;
					}
					
					case 5: {
						// State 5 detaches the observer and stops tracking the download, then
						// forces an immediate notification refresh.
						download.removeObserver(this);
						
						synchronized (service.allDownloads) {
							service.allDownloads.remove(download);
							service.postUpdateNow();
						}
						break;
					}
				}
				
				// Any nonzero state takes the download off the active list; a refresh is scheduled
				// only if it was actually there, so repeated states add nothing.
				if (state != 0) {
					synchronized (service.allDownloads) {
						if (service.activeDownloads.remove(download))
							service.postUpdate(true);
					}
				}
			}
		}
		
		@Override
		public IBinder asBinder() {
			return null;
		}
	}
	
	/**
	 * Built during construction, so it uses that thread's looper, and handleMessage runs there.
	 */
	private Handler handler = new Handler(this);
	
	private BroadcastReceiver readyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Locks the service so readiness and the listener change together with
			// registerListener.
			synchronized (ProxyService.this) {
				proxyReady = true;
				
				if (listener != null) {
					try {
						listener.onProxyReady();
					} catch (RemoteException e) {
						// The registered listener is dead; drop it
						listener = null;
						Log.w("ProxyService", "dead listener", e);
					}
				}
			}
		}
	};
	
	// Shows an update prompt and tells the listener; also fired when the proxy cannot be loaded.
	private LicenseReceiver licenseReceiver = new LicenseReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String error = intent.getStringExtra(Intent.EXTRA_TEXT);
			
			Intent open = new Intent(ProxyService.this, DialogActivity.class);
			// With error "x" the prompt text ends in ": x"; a null error, as in the empty intent
			// from onCreate, adds nothing.
			String modifier = error == null ? "" : ": " + error;
			open.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name));
			open.putExtra(Intent.EXTRA_TEXT, getString(videodownloader.R.string.please_update) + modifier);
			open.putExtra("extra_icon", videodownloader.R.drawable.icon_warning);
			open.putExtra("extra_positive_text", getString(videodownloader.R.string.button_update));
			open.putExtra("extra_positive_intent", AppStoreActivity.createIntent(context, getPackageName()));
			open.putExtra("extra_negative_text", getString(videodownloader.R.string.tryAgain));
			open.putExtra("extra_negative_intent", LaunchIntents.getLaunchIntent(ProxyService.this));
			open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(open);
			
			synchronized (ProxyService.this) {
				// Sticky: any listener registered later is told of the rejection at once.
				licenseRejected = true;
				
				if (listener != null) {
					try {
						listener.onLicenseRejected();
					} catch (RemoteException e) {
						// The registered listener is dead; drop it
						listener = null;
						Log.w("ProxyService", "dead listener", e);
					}
				}
			}
		}
	};
	
	private ProxyServiceInterface.ProxyBinder binder = new ProxyServiceInterface.ProxyBinder() {
		@Override
		public void registerListener(ProxyCallback cb) throws RemoteException {
			synchronized (ProxyService.this) {
				listener = cb;
				
				// After a rejection, a new listener hears only that and is then forgotten.
				if (licenseRejected) {
					listener.onLicenseRejected();
					listener = null;
				} else {
					// Replays readiness and the current downloads, so a listener that registers
					// late catches up.
					if (proxyReady)
						listener.onProxyReady();
					
					synchronized (allDownloads) {
						for (Object obj : allDownloads.toArray())
							listener.onDownloadAdded((Download) obj);
					}
				}
			}
		}
		
		@Override
		public void unregisterListener(ProxyCallback cb) {
			synchronized (ProxyService.this) {
				// Clears whatever listener is set, regardless of the argument.
				listener = null;
			}
		}
		
		@Override
		public void startProxyDownload(Uri url, Uri destination, String referer) {
			proxy.startDownload(url, destination, referer);
		}
		
		@Override
		public void markIdle() {
			idle = true;
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		// Marks the service as bound, which hides the notification's shutdown action.
		bound = true;
		return binder;
	}
	
	private boolean isForeground() {
		return foreground;
	}
	
	@UiThread
	protected void showNotification(Notification notification) {
		// The first show promotes the service to foreground with id 99; later shows only replace
		// that notification.
		if (!isForeground())
			startForeground(99, notification);
		else
			notificationManager.notify(99, notification);
		foreground = true;
	}
	
	@UiThread
	protected void hideNotification() {
		if (foreground)
			stopForeground(true);
		foreground = false;
	}
	
	@Override
	public void onCreate() {
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Registered before the proxy loads, so a rejection broadcast raised during start is
		// heard.
		licenseReceiver.register(this);
		downloadStore = new DownloadStore(getContentResolver(), getPackageName());
		
		LocalBroadcastManager.getInstance(this).registerReceiver(
				readyReceiver,
				new IntentFilter(readyAction)
		);
		
		// Fire up the proxy
		try {
			ClassLoader loader = new Loader(ProxyService.this);
			
			// The class name is this class's package plus ".lib.Proxy", built with the service
			// passed as its ProxyHost.
			proxy = (TextSharer) loader.loadClass(getClass().getPackage().getName() + ".lib.Proxy")
					.getDeclaredConstructor(ProxyHost.class).newInstance(this);
			proxy.start();
		} catch (Throwable e) {
			// Any load or start failure reuses the update prompt with no error text, then forces
			// the service to stop.
			licenseReceiver.onReceive(this, new Intent());
			shutdown(true);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The notification's CLOSE action works only while no client is bound: it empties the
		// cache and then stops.
		if (intent != null)
			if ("CLOSE".equals(intent.getAction()) && !bound)
				clearCache(true);
		
		// Not recreated by the system after being killed.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		licenseReceiver.unregister(this);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(readyReceiver);
		
		if (proxy != null) {
			proxy.stop();
			proxy.destroy();
		}
		
		// Cancels any pending refresh so the handler does not touch the notification after
		// destruction.
		postUpdate(false);
		
		stopForeground(true);
		
		synchronized (allDownloads) {
			for (Download download : allDownloads) {
				try {
					// The observer is detached before stop, so state changes caused by stopping no
					// longer reach the observer, which edits these lists.
					download.removeObserver(downloadCallback);
					download.stop();
				} catch (RemoteException e) {
					Log.e("ProxyService", e.getMessage(), e);
				}
			}
			
			allDownloads.clear();
		}
	}
	
	@Override
	public void onRebind(Intent intent) {
		idle = false;
		bound = true;
		
		postUpdateNow();
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		bound = false;
		
		// Nothing tracked means nothing to wait for.
		synchronized (allDownloads) {
			// 没有任何下载
			if (allDownloads.size() == 0)
				idle = true;
		}
		
		// 如果无事可做，请将其关闭
		if (idle)
			clearCache(false);
		else
			postUpdateNow();
		// Returning true makes later binds arrive through onRebind, which clears idle.
		return true;
	}
	
	@UiThread
	protected void shutdown(boolean force) {
		// Without force, the service stops only when idle.
		if (force || idle) {
			postUpdate(false);
			hideNotification();
			
			stopSelf();
		}
	}
	
	/**
	 * Deletes the files directly inside the proxy cache directory on a background thread, then
	 * calls shutdown(stopService) on the main thread; with false it still stops if idle. listFiles
	 * gives null for a missing directory.
	 */
	protected void clearCache(final boolean stopService) {
		new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] objs) {
				return deleteCachedFiles((Void[]) objs);
			}
			
			@Override
			protected void onPostExecute(Object o) {
				onCacheCleared((Void) o);
			}
			
			protected Void deleteCachedFiles(Void... params) {
				File[] files = App.getProxyCacheDir().listFiles();
				if (files != null) {
					for (File file : files)
						file.delete();
				}
				return null;
			}
			
			protected void onCacheCleared(Void unused) {
				shutdown(stopService);
			}
		}.execute(new Void[0]);
	}
	
	@SuppressLint("NewApi")
	protected void saveCompletedDownload(Download download) {
		try {
			if (!TextUtils.isEmpty(download.getMimeType())) {
				String title = download.getTitle();
				if (TextUtils.isEmpty(title)) {
					String url = download.getUrl();
					if (url != null) {
						title = Uri.parse(url).getAuthority();
					} else {
						title = download.getMimeType();
					}
				}
				
				File file = new File(download.getDestination());
				if (TextUtils.isEmpty(title))
					title = file.getName();
				
				// Record it in the app's download store.
				downloadStore.addCompletedDownload(file.getName(), title, true, download.getMimeType(), download.getDestination(), download.getCurrentBytes(), true);
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					// Uses the bytes received so far as the size.
					final long size = download.getCurrentBytes();
					// If we don't know the size we can't save a record of it
					if (size > 0 && download.getDestination() != null) {
						DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
						manager.addCompletedDownload(file.getName(), title, true, download.getMimeType(), download.getDestination(), size, false);
					}
				}
			}
		} catch (RemoteException e) {
			Log.e("ProxyService", e.getMessage(), e);
		} catch (Exception e) {
			try {
				// Logs the identifying fields before reporting; a RemoteException while reading
				// them is ignored so the report still runs.
				ErrorReporter.getInstance().log("title=" + download.getTitle() + ", destination=" + download.getDestination() + ", url=" + download.getUrl());
			} catch (RemoteException x) {
			}
			
			ErrorReporter.getInstance().report(e);
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		long speed = 0;
		long downloaded = 0;
		long totalSize = 0;
		int active;
		long total;
		
		// Sums over active downloads under the lock. Unknown sizes (0 or less) are left out of the
		// total, while their speed and bytes still count.
		synchronized (allDownloads) {
			active = activeDownloads.size();
			total = allDownloads.size();
			
			for (Download download : activeDownloads) {
				try {
					long size = download.getTotalBytes();
					if (size > 0)
						totalSize += size;
					
					speed += download.getSpeed();
					downloaded += download.getCurrentBytes();
				} catch (RemoteException e) {
					Log.e("ProxyService", e.getMessage(), e);
				}
			}
		}
		
		// Nothing tracked hides the notification; otherwise it is shown, and polling repeats only
		// while something is active.
		if (active <= 0 && total <= 0)
			hideNotification();
		else {
			showNotification(buildNotification(active, downloaded, totalSize, speed));
			
			if (active > 0)
				postUpdate(true);
		}
		
		return true;
	}
	
	private Notification buildNotification(int active, long downloaded, long totalSize, long speed) {
		Intent open = LaunchIntents.getLaunchIntent(this);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setWhen(startTime)
				.setOngoing(true)
				.setSmallIcon(videodownloader.R.drawable.ic_launcher_white);
		
		builder.setContentTitle(getString(R.string.app_name));
		
		// The shutdown action appears only when unbound; a random request code from 0 to 32767
		// keeps each PendingIntent distinct.
		if (!bound) {
			Intent shutdown = new Intent(this, getClass());
			shutdown.setAction("CLOSE");
			
			PendingIntent intent = PendingIntent.getService(this, new Random().nextInt(0x8000), shutdown, 0);
			builder.addAction(videodownloader.R.drawable.ic_action_shutdown, getString(videodownloader.R.string.button_shutdown), intent);
		}
		
		if (active == 0) {
			int count;
			synchronized (allDownloads) {
				count = allDownloads.size();
			}
			
			if (count == 0)
				builder.setContentText(getString(videodownloader.R.string.notification_idle_text));
			else {
				String format = "%d %s %s";
				// For example, 3 idle downloads give the count, the plural word for 3 and the idle
				// word.
				builder.setContentText(String.format(format, count, this.getResources().getQuantityString(videodownloader.R.plurals.download, count), getResources().getString(videodownloader.R.string.idle)));
				
				open.setAction("show_downloads");
			}
		} else {
			// With a known total, the percentage goes into content info, so the text shows only
			// speed; with an unknown total, the bytes so far are added.
			if (totalSize > 0)
				builder.setContentText(String.format("%d %s (%s/s)", active, getResources().getQuantityString(videodownloader.R.plurals.download, active), FormatUtils.formatSize(speed)));
			else
				builder.setContentText(String.format("%d %s (%s, %s/s)", active, getResources().getQuantityString(videodownloader.R.plurals.download, active), FormatUtils.formatSize(downloaded), FormatUtils.formatSize(speed)));
			
			builder.setContentInfo(formatPercent(this, totalSize, downloaded));
			
			boolean indeterminate = totalSize <= 0;
			// In KiB, so totals past 2 GB still fit an int.
			builder.setProgress((int) (totalSize / 1024), (int) (downloaded / 1024), indeterminate);
			
			open.setAction("show_downloads");
		}
		
		builder.setContentIntent(PendingIntent.getActivity(this, 0, open, 0));
		return builder.build();
	}
	
	private static String formatPercent(Context context, long max, long now) {
		// Unknown size gives no percentage; now 512 over max 2048 gives 512*100/2048 = 25.
		if (max <= 0) return null;
		return context.getString(videodownloader.R.string.download_percent, (int) (now * 100 / max));
	}
	
	/**
	 * Removing before sending leaves exactly one immediate refresh queued.
	 */
	final void postUpdateNow() {
		handler.removeMessages(42);
		handler.sendEmptyMessage(42);
	}
	
	/**
	 * A repeat refresh is scheduled 1500 ms out only if none is pending, so repeated calls do not
	 * pile up; false cancels all pending refreshes.
	 */
	final void postUpdate(boolean repeat) {
		if (repeat) {
			if (!handler.hasMessages(42))
				handler.sendEmptyMessageDelayed(42, 1500);
		} else
			handler.removeMessages(42);
	}
	
	@Override
	public void addDownload(Download download) {
		postUpdate(true);
		
		synchronized (allDownloads) {
			allDownloads.add(download);
			activeDownloads.add(download);
		}
		
		try {
			download.addObserver(downloadCallback);
		} catch (RemoteException e) {
			Log.e("ProxyService", e.getMessage(), e);
		}
		
		synchronized (this) {
			if (listener != null) {
				try {
					listener.onDownloadAdded(download);
				} catch (DeadObjectException e) {
					// The registered listener is dead; drop it
					Log.w("ProxyService", "dead listener", e);
					listener = null;
				} catch (RemoteException e) {
					Log.e("ProxyService", e.getMessage(), e);
				}
			}
		}
	}
}
