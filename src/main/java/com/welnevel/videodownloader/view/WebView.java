package com.welnevel.videodownloader.view;

import java.net.InetSocketAddress;
import java.net.Proxy;

public class WebView {
    /**
     * The proxy that WebkitProxy set for the app's web views, or none.
     */
    public static Proxy getProxy() {
        String host = System.getProperty("http.proxyHost");
        String port = System.getProperty("http.proxyPort");
        if (host == null || port == null) return Proxy.NO_PROXY;
        return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, Integer.parseInt(port)));
    }
}
