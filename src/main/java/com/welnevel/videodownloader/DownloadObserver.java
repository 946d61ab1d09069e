/*
 * Callback that receives a Download together with its new state as an int.
 */
package com.welnevel.videodownloader;

import android.os.IInterface;
import android.os.RemoteException;

public interface DownloadObserver extends IInterface {
    void onDownloadStateChanged(Download download, int state) throws RemoteException;
}
