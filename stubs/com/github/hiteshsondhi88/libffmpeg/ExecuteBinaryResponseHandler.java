/* Stand-in for the FFmpegAndroid library (not served by any registry): runs the machine's own ffmpeg program. */
package com.github.hiteshsondhi88.libffmpeg;

/** Every call comes on the main thread: onStart, onProgress for each output line, onSuccess or onFailure, onFinish. */
public class ExecuteBinaryResponseHandler {
    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onFailure(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFinish() {
    }
}
