/*
 * A single-method callback that is handed a text string to share.
 */
package com.welnevel.videodownloader.callbacks;

public interface TextSharer {
    void shareText(String data);
}
