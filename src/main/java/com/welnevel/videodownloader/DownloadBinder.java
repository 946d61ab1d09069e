/*
 * Turns a bound IBinder into a DownloadBinder whose save passes the uri and destination to
 * startProxyDownload with no referer. The cast happens inside save, so a binder that is not a
 * ProxyServiceInterface fails only at the first save, with ClassCastException.
 */
package com.welnevel.videodownloader;

import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Saving a media uri through the bound ProxyService.
 */
public interface DownloadBinder {
    void save(Uri uri, Uri destination, String mimeType) throws RemoteException;

    abstract class Stub {
        public static DownloadBinder fromBinder(final IBinder binder) {
            return new DownloadBinder() {
                @Override public void save(Uri uri, Uri destination, String mimeType) {
                    ((ProxyServiceInterface) binder).startProxyDownload(uri, destination, null);
                }
            };
        }
    }
}
