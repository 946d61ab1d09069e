package com.welnevel.videodownloader;

/**
 * The app store this build is for.
 */
public class StoreConfig {
    public static final StoreType store = StoreType.GOOGLE_PLAY;
}
