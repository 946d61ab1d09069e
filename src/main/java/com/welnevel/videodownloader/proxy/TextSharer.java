package com.welnevel.videodownloader.proxy;

import android.net.Uri;

/**
 * The proxy that Loader defines, as ProxyService drives it.
 */
public interface TextSharer {
    void start();

    void stop();

    void destroy();

    void startDownload(Uri url, Uri destination, String referer);
}
