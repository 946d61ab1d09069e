/*
 * The setters fill the header map and proxy and return the task for chaining, so they must all be
 * called before execute. Each execute call starts its own thread and opens a new connection. Only
 * the response code and message are read before disconnecting, so the body is not read.
 */
package com.welnevel.videodownloader.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicStatusLine;

/**
 * Sends one GET request in the background and tells its listener, on the main thread, the status
 * line of the answer or the error.
 */
public class DownloadTask {
    private final String url;
    private final DownloadListener listener;
    /**
     * Insertion-ordered, so headers are sent in the order they were added; adding the same name
     * twice keeps only the latest value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * NO_PROXY means a direct connection unless setProxy is called.
     */
    private Proxy proxy = Proxy.NO_PROXY;

    public interface DownloadListener {
        void onError(Exception e);

        void onSuccess(StatusLine statusLine);
    }

    public DownloadTask(String url, DownloadListener listener) {
        this.url = url;
        this.listener = listener;
    }

    public DownloadTask addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public DownloadTask setCookies(String cookies) {
        // A null value adds no header, so cookies or a user agent that may be missing can be
        // passed straight through.
        return cookies == null ? this : addHeader("Cookie", cookies);
    }

    public DownloadTask setUserAgent(String userAgent) {
        return userAgent == null ? this : addHeader("User-Agent", userAgent);
    }

    public DownloadTask setProxy(Proxy proxy) {
        this.proxy = proxy;
        return this;
    }

    public void execute() {
        // The handler is bound to the main looper rather than the caller's thread, so listener
        // callbacks run on the main thread even when execute is called from a background thread.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // A malformed url throws MalformedURLException, which is an IOException, so it
                    // ends in onError.
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                    // getResponseCode sends the request and follows same-protocol redirects by
                    // default. A 404 still arrives through onSuccess with code 404, so the
                    // listener must check the code. The version is always HTTP/1.1, whatever the
                    // server used.
                    final StatusLine status = new BasicStatusLine(HttpVersion.HTTP_1_1, connection.getResponseCode(), connection.getResponseMessage());
                    connection.disconnect();
                    main.post(new Runnable() {
                        @Override public void run() {
                            listener.onSuccess(status);
                        }
                    });
                } catch (final IOException e) {
                    main.post(new Runnable() {
                        @Override public void run() {
                            listener.onError(e);
                        }
                    });
                }
            }
        }).start();
    }
}
