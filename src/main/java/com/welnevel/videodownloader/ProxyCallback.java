package com.welnevel.videodownloader;

import android.os.RemoteException;

/**
 * What a client bound to ProxyService hears.
 */
public interface ProxyCallback {
    void onProxyReady() throws RemoteException;

    void onLicenseRejected() throws RemoteException;

    void onDownloadAdded(Download download) throws RemoteException;
}
