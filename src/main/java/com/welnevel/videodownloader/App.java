package com.welnevel.videodownloader;

import acr.browser.lightning.BrowserApp;

import java.io.File;

public class App {
    /**
     * The folder of the proxy's cached files.
     */
    public static File getProxyCacheDir() {
        File dir = new File(BrowserApp.Companion.getContext().getCacheDir(), "proxy");
        dir.mkdirs();
        return dir;
    }
}
