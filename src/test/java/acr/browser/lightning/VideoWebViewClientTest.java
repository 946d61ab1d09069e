/*
 * Robolectric tests for the WebViewClient on MainActivity's main WebView, driven by calling its
 * callbacks directly with URLs from a LocalServer. Each test starts a server with fixed bodies and
 * content types. It also registers this object on both the greenrobot EventBus and the Otto bus,
 * so found collects announcements from either. stop() unregisters both, destroys the activity and
 * closes the server. Detected videos are read back from Db.Videos.
 */
package acr.browser.lightning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import acr.browser.lightning.avd.models.Video;
import acr.browser.lightning.avd.models.events.EvVideoFound;
import acr.browser.lightning.avd.models.events.VideoFoundEvent;
import acr.browser.lightning.avd.network.URLs;
import acr.browser.lightning.avd.providers.BusProvider;
import acr.browser.lightning.avd.utils.Db;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VideoWebViewClientTest {
    private final List<String> found = new ArrayList<>();
    private LocalServer server;
    private ActivityController<MainActivity> controller;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void start() throws Exception {
        // A ten-byte body for the served paths; the stored size of 10 comes from it.
        byte[] data = "0123456789".getBytes(StandardCharsets.US_ASCII);
        server = new LocalServer()
                .put("/page.html", "text/html; charset=utf-8", "<html></html>".getBytes(StandardCharsets.US_ASCII))
                .put("/media/clip.mp4", "application/octet-stream", data)
                .put("/stream", "video/webm", data)
                .put("/live.m3u8", "application/vnd.apple.mpegurl", data)
                .put("/pic.png", "image/png", data)
                .put("/app.js", "application/javascript", data)
                .put("/data", "application/json; charset=utf-8", data);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().findViewById(R.id.main_webview);
        // The client the activity installed, taken from the shadow, so tests can call its
        // callbacks the way the WebView would.
        client = shadowOf(webView).getWebViewClient();
        EventBus.getDefault().register(this);
        BusProvider.getBus().register(this);
    }

    @After
    public void stop() {
        EventBus.getDefault().unregister(this);
        BusProvider.getBus().unregister(this);
        controller.pause().stop().destroy();
        server.close();
    }

    /**
     * Two onFound overloads, one per bus; each bus dispatches only to methods carrying its own
     * Subscribe annotation.
     */
    @org.greenrobot.eventbus.Subscribe
    public void onFound(EvVideoFound event) {
        found.add("EvVideoFound " + event.video.getTitle());
    }

    @com.squareup.otto.Subscribe
    public void onFound(VideoFoundEvent event) {
        found.add("VideoFoundEvent " + event.video.getTitle());
    }

    /**
     * Builds a minimal GET request that is not for the main frame and has no headers; only the URL
     * varies.
     */
    private void request(String url) {
        client.shouldInterceptRequest(webView, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    private void visit() {
        // Calls onPageStarted first, so the requests that follow are tied to page.html as their
        // page.
        client.onPageStarted(webView, server.url("/page.html"), null);
        for (String path : new String[] { "/page.html", "/media/clip.mp4", "/stream", "/pic.png", "/app.js" }) {
            request(server.url(path));
        }
        MainActivityTest.idle();
    }

    @Test
    public void videosOnAPageAreSavedOnceAsFoundAndAnnounced() {
        visit();
        // Visiting twice checks deduplication. Two videos are stored, not four, and each is
        // announced once on each bus: four entries in all.
        visit();
        List<Video> videos = Db.Videos.getAllFound();
        assertEquals(2, videos.size());
        // Rows come back in the order they were requested: clip before stream.
        Video clip = videos.get(0);
        assertEquals("clip", clip.getTitle());
        assertEquals(server.url("/media/clip.mp4"), clip.getUrl());
        assertEquals("mp4", clip.getSimpleType());
        assertEquals(Long.valueOf(10), clip.getSize());
        assertEquals(server.url("/page.html"), clip.getPage());
        // The website is the URL's host, and the path stays null for a video that has only been
        // found.
        assertEquals("127.0.0.1", clip.getWebsite());
        assertNull(clip.getPath());
        assertEquals("stream", videos.get(1).getTitle());
        assertEquals("webm", videos.get(1).getSimpleType());
        assertEquals(4, found.size());
        assertTrue(found.contains("EvVideoFound stream") && found.contains("VideoFoundEvent clip"));
    }

    @Test
    public void playlistsAreChunkedAndOtherTypesAreNotVideos() {
        // The playlist is stored once and flagged chunked. The JSON body and the unserved path add
        // no rows.
        request(server.url("/live.m3u8"));
        request(server.url("/data"));
        request(server.url("/missing"));
        List<Video> videos = Db.Videos.getAllFound();
        assertEquals(1, videos.size());
        assertTrue(videos.get(0).getChunked());
    }

    @Test
    public void finishedPagesShowInTheUrlBar() {
        webView.loadUrl(server.url("/page.html"));
        // The URL bar must show the finished page's URL.
        client.onPageFinished(webView, server.url("/page.html"));
        EditText urlBar = controller.get().findViewById(R.id.web_url_edit);
        assertEquals(server.url("/page.html"), urlBar.getText().toString());
    }

    @Test
    public void youtubePagesGoToTheLocalForbiddenPage() {
        // Starting a youtube.com watch page must make the WebView load the local 403 page instead.
        client.onPageStarted(webView, "https://www.youtube.com/watch?v=abc", null);
        assertEquals(URLs.YOUTUBE_403_LOCAL, shadowOf(webView).getLastLoadedUrl());
    }
}
