/*
 * Plain unit checks of network and model helpers: MIME filtering with wildcards, the excluded-MIME
 * list, video-site URL detection, a page history chain built from an array, download progress from
 * two times, and reading times out of ffmpeg log lines. Each test builds its objects and asserts
 * results directly, with no activity.
 */
package acr.browser.lightning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import acr.browser.lightning.avd.models.Download;
import acr.browser.lightning.avd.models.WebPage;
import acr.browser.lightning.avd.network.utils.MimeFilter;
import acr.browser.lightning.avd.network.utils.UrlParser;
import acr.browser.lightning.avd.services.FFMpegExecUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {

    @Test
    public void mimeFilterMatchesWholeMimesWithWildcards() {
        MimeFilter filter = new MimeFilter();
        filter.addFilter("video/*", " */json ");
        assertTrue(filter.match("video/mp4"));
        assertTrue(filter.match("application/json"));
        assertFalse(filter.match("application/json5"));
        assertFalse(filter.match(null));
        filter.clear();
        assertFalse(filter.match("video/mp4"));
    }

    @Test
    public void excludedMimesAreTextImagesScriptsFlashJsonAndFonts() {
        UrlParser parser = UrlParser.getInstance();
        for (String mime : new String[] { "text/html", "image/png", "application/javascript", "application/x-shockwave-flash",
                "application/json", "font/woff2" }) {
            assertTrue(mime, parser.isExcludedMime(mime));
        }
        assertFalse(parser.isExcludedMime("video/mp4"));
        assertFalse(parser.isExcludedMime("application/x-mpegurl"));
    }

    @Test
    public void youtubeUrlsAreTold() {
        UrlParser parser = UrlParser.getInstance();
        assertTrue(parser.isYoutubeUrl("https://www.youtube.com/watch?v=x"));
        assertTrue(parser.isYoutubeUrl("http://youtu.be/x"));
        // Host matching ignores case, while "youtube" in the path alone does not count.
        assertTrue(parser.isYoutubeUrl("https://m.YouTube.com/"));
        assertFalse(parser.isYoutubeUrl("https://example.org/youtube"));
        assertFalse(parser.isYoutubeUrl(null));
    }

    @Test
    public void historyRoundTripsThroughItsArray() {
        // Index 0 is the current page and later entries are older ones, reached through
        // getPrevious.
        WebPage page = new WebPage(new String[] { "c", "b", "a" });
        assertEquals("c", page.getUrl());
        assertEquals("a", page.getPrevious().getPrevious().getUrl());
        assertEquals("c", page.getPrevious().getNext().getUrl());
        assertEquals("c,b,a", String.join(",", page.getHistoryArray()));
        // An empty array gives a page with a null URL.
        assertNull(new WebPage(new String[0]).getUrl());
    }

    @Test
    public void progressIsUnknownUntilBothTimesAreKnown() {
        Download download = new Download(null);
        assertEquals(-1, download.getProgress());
        download.setDuration(120);
        assertEquals(-1, download.getProgress());
        download.setCurrentTime(30);
        // 30 of 120 gives 25 percent; until both times are set, the progress is -1.
        assertEquals(25, download.getProgress());
    }

    @Test
    public void ffmpegLinesGiveDurationAndTime() {
        // 00:19:03.02 is 1143.02 seconds, returned in milliseconds as 1143020.
        assertEquals(1143020, FFMpegExecUtils.getDuration("  Duration: 00:19:03.02, start: 15.954000, bitrate: 1959 kb/s"));
        // time=00:10:15.02 is 615.02 seconds, or 615020 ms.
        assertEquals(615020, FFMpegExecUtils.getFrameTime("frame=    1 fps=0.0 q=0.0 size=    4911kB time=00:10:15.02 bitrate=4505.2kbits/s"));
        // "N/A" times and lines without a Duration field give -1.
        assertEquals(-1, FFMpegExecUtils.getDuration("Duration: N/A, bitrate: N/A"));
        assertEquals(-1, FFMpegExecUtils.getFrameTime("size=N/A time=00:00:01.00 bitrate=N/A"));
        assertEquals(-1, FFMpegExecUtils.getDuration("Stream #0:0: Video: h264"));
    }
}
