/*
 * Enumerates store targets; StoreConfig.store picks GOOGLE_PLAY from it.
 */
package com.welnevel.videodownloader;

public enum StoreType {
    GOOGLE_PLAY
}
