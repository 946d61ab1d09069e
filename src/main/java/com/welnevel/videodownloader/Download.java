/*
 * Callers read a proxied download's metadata and byte progress through this interface, register
 * DownloadObserver instances to hear its state changes, and can stop it. Every method declares
 * RemoteException, so each call site must catch it or pass it on.
 */
package com.welnevel.videodownloader;

import android.os.RemoteException;

/**
 * A download that the proxy runs, as ProxyService sees it.
 */
public interface Download {
    String getTitle() throws RemoteException;

    String getUrl() throws RemoteException;

    String getMimeType() throws RemoteException;

    String getDestination() throws RemoteException;

    long getCurrentBytes() throws RemoteException;

    long getTotalBytes() throws RemoteException;

    long getSpeed() throws RemoteException;

    void addObserver(DownloadObserver observer) throws RemoteException;

    void removeObserver(DownloadObserver observer) throws RemoteException;

    void stop() throws RemoteException;
}
