/*
 * Constants for fixed locations: the terms of service online and as a bundled asset, a bundled
 * page for YouTube 403 errors, a feedback mail address and a tutorial video.
 */
package acr.browser.lightning.avd.network;

public class URLs
{
    public static final String TERMS_OF_SERVICE = "http://downloader.example/terms.php";
    public static final String TERMS_OF_SERVICE_LOCAL = "file:///android_asset/html/TermsofUse_20160209.html";
    public static final String YOUTUBE_403_LOCAL = "file:///android_asset/html/youtube403.html";
    public static final String FEEDBACK_URL = "feedback@downloader.example";
    public static final String TUTORIAL_URL = "https://www.youtube.com/watch?v=DLNJBfEOvb8";
}
