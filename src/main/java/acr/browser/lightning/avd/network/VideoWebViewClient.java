/*
 * Checks each http or https request the WebView makes and records the videos among them, tagged
 * with the page that is loading and that page's host. A request is a video when its last path
 * segment ends in a configured video extension. Otherwise a HEAD request must give a content type
 * that the excluded filter lets through; that request also gives the size. New URLs are saved
 * under a class-wide lock and then announced on both buses from the main thread. Pages that
 * isYoutubeUrl accepts are swapped for the local 403 page.
 */
package acr.browser.lightning.avd.network;

import acr.browser.lightning.avd.models.Video;
import acr.browser.lightning.avd.models.events.EvVideoFound;
import acr.browser.lightning.avd.models.events.VideoFoundEvent;
import acr.browser.lightning.avd.network.utils.UrlParser;
import acr.browser.lightning.avd.providers.BusProvider;
import acr.browser.lightning.avd.utils.Constants;
import acr.browser.lightning.avd.utils.Db;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Watches every resource a page loads and saves each video among them once as found; YouTube
 * pages are replaced by the local 403 page.
 */
public class VideoWebViewClient extends WebViewClient {
    /**
     * Split on commas with no trimming, so entries match only when exact and lower-case, as they
     * are compared with lower-cased extensions.
     */
    private static final List<String> VIDEO_TYPES = Arrays.asList(Constants.DEFAULT_VIDEO_TYPES.split(","));

    private final OnPageStarted listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written on the UI thread and read on request threads, hence volatile.
     */
    private volatile String page;

    public VideoWebViewClient(OnPageStarted listener) {
        this.listener = listener;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        page = url;
        if (UrlParser.getInstance().isYoutubeUrl(url)) view.loadUrl(URLs.YOUTUBE_403_LOCAL);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The local 403 page stands in for a YouTube page and never becomes the page's address.
        if (!URLs.YOUTUBE_403_LOCAL.equals(view.getUrl())) listener.onPageFinished(url);
    }

    /**
     * Called on a background thread for each request: a video is a link with a video extension,
     * or one whose content type the excluded MIME filter lets through.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String scheme = uri.getScheme();
        // Other schemes return null at once, and every return here is null, so the WebView always
        // loads the request unchanged.
        if (!"http".equals(scheme) && !"https".equals(scheme)) return null;
        String url = uri.toString();
        // With no path segment the host is used as the name. The type is what follows the last
        // dot, so clip.MP4 gives mp4 and a name with no dot gives null.
        String name = uri.getLastPathSegment() == null ? uri.getHost() : uri.getLastPathSegment();
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null : name.substring(dot + 1).toLowerCase(Locale.US);
        String mime = null;
        Long size = null;
        try {
            // Runs for every http request, even one already known by its extension, and holds this
            // request thread until it ends. On failure, mime and size stay null.
            HttpURLConnection head = (HttpURLConnection) new URL(url).openConnection();
            head.setRequestMethod("HEAD");
            mime = head.getContentType();
            // A length of -1 (unknown) becomes null.
            size = head.getContentLengthLong() < 0 ? null : head.getContentLengthLong();
            head.disconnect();
        } catch (IOException e) {
            Timber.w("No content type for " + url + ": " + e.getMessage());
        }
        // A known extension skips the content type check entirely, even when the HEAD request
        // failed.
        if (!VIDEO_TYPES.contains(type)) {
            if (mime == null) return null;
            // Parameters are dropped: video/mp4; codecs=... becomes video/mp4.
            mime = mime.split(";")[0].trim();
            if (UrlParser.getInstance().isExcludedMime(mime)) return null;
            type = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
            // A type the platform map lacks falls back to the text after the slash, so
            // application/x-foo gives x-foo; with no slash the whole type is used.
            if (type == null) type = mime.substring(mime.indexOf('/') + 1);
        }
        // The title is the name without its extension, such as clip for clip.mp4.
        saveFound(url, dot < 0 ? name : name.substring(0, dot), type, size);
        return null;
    }

    private void saveFound(String url, String title, String type, Long size) {
        final Video video;
        // The lock makes the check and the save one step across request threads, so two requests
        // for the same full URL, query included, cannot both be saved.
        synchronized (VideoWebViewClient.class) {
            for (Video known : Db.Videos.getAllFoundAndDownloaded()) {
                if (url.equals(known.getUrl())) return;
            }
            String website = page == null ? null : Uri.parse(page).getHost();
            video = new Video(0, title, null, url, size, false, System.currentTimeMillis(), false, type,
                    website, page, null, type.startsWith("m3u"), false, false);
            Db.Videos.save(video);
        }
        Timber.i("Video found: " + video);
        // Posting moves to the main thread because the Otto bus accepts posts only there.
        mainHandler.post(new Runnable() {
            @Override public void run() {
                EventBus.getDefault().post(new EvVideoFound(video));
                BusProvider.getBus().post(new VideoFoundEvent(video));
            }
        });
    }
}
