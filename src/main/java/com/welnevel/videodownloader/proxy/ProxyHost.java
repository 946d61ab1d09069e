package com.welnevel.videodownloader.proxy;

import com.welnevel.videodownloader.Download;

/**
 * The service that the proxy hands its downloads to.
 */
public interface ProxyHost {
    void addDownload(Download download);
}
