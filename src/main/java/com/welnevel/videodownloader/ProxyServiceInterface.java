/*
 * Sets out the calls a bound client makes on the proxy service: listener registration, proxied
 * downloads and marking idle. ProxyBinder lets a Binder stand in for it, which DownloadBinder.Stub
 * relies on.
 */
package com.welnevel.videodownloader;

import android.net.Uri;
import android.os.Binder;
import android.os.RemoteException;

/**
 * What ProxyService offers the clients that bind it.
 */
public interface ProxyServiceInterface {
    void registerListener(ProxyCallback cb) throws RemoteException;

    void unregisterListener(ProxyCallback cb);

    void startProxyDownload(Uri url, Uri destination, String referer);

    void markIdle();

    abstract class ProxyBinder extends Binder implements ProxyServiceInterface {
    }
}
