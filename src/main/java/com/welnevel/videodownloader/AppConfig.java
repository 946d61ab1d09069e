package com.welnevel.videodownloader;

public class AppConfig {
    /**
     * Whether the save form offers a preview in the viewer app, when that app is installed.
     */
    public static final boolean previewEnabled = true;
}
