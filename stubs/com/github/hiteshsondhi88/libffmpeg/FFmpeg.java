/* Stand-in for the FFmpegAndroid library (not served by any registry): runs the machine's own ffmpeg program. */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static FFmpeg instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Process process;

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) instance = new FFmpeg();
        return instance;
    }

    /** Succeeds when an ffmpeg program is on the PATH. */
    public void loadBinary(FFmpegLoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        String path = System.getenv("PATH");
        for (String dir : (path == null ? "" : path).split(File.pathSeparator)) {
            if (new File(dir, "ffmpeg").canExecute()) {
                handler.onSuccess();
                return;
            }
        }
        handler.onFailure();
    }

    /** Runs "ffmpeg" with the given arguments; a killed run reports nothing more. */
    public synchronized void execute(String[] cmd, final ExecuteBinaryResponseHandler handler) {
        // A second run started while one is alive throws an unchecked IllegalStateException; the
        // library's execute throws its checked FFmpegCommandAlreadyRunningException instead.
        if (isFFmpegCommandRunning()) throw new IllegalStateException("FFmpeg command is already running");
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin"));
        command.addAll(Arrays.asList(cmd));
        final Process started;
        try {
            started = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        process = started;
        handler.onStart();
        new Thread(() -> {
            StringBuilder output = new StringBuilder();
            StringBuilder line = new StringBuilder();
            try (InputStream in = started.getInputStream()) {
                for (int c = in.read(); c != -1; c = in.read()) {
                    if (c != '\n' && c != '\r') {
                        line.append((char) c);
                    } else if (line.length() > 0) {
                        final String text = line.toString();
                        output.append(text).append('\n');
                        line.setLength(0);
                        post(started, () -> handler.onProgress(text));
                    }
                }
                final boolean success = started.waitFor() == 0;
                final String result = output.toString();
                post(started, () -> {
                    if (success) handler.onSuccess(result);
                    else handler.onFailure(result);
                    handler.onFinish();
                });
            } catch (IOException | InterruptedException e) {
                post(started, () -> {
                    handler.onFailure(e.getMessage());
                    handler.onFinish();
                });
            }
        }).start();
    }

    private void post(Process run, Runnable callback) {
        mainHandler.post(() -> {
            if (run == process) callback.run();
        });
    }

    public boolean isFFmpegCommandRunning() {
        Process running = process;
        return running != null && running.isAlive();
    }

    public boolean killRunningProcesses() {
        Process running = process;
        process = null;
        if (running == null) return false;
        running.destroy();
        return true;
    }
}
