/* Stand-in for the FFmpegAndroid library (not served by any registry): runs the machine's own ffmpeg program. */
package com.github.hiteshsondhi88.libffmpeg;

public interface FFmpegLoadBinaryResponseHandler {
    void onFailure();

    void onSuccess();
}
