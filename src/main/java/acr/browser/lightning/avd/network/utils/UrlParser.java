package acr.browser.lightning.avd.network.utils;

import java.util.regex.Pattern;

/**
 * A singleton class that holds the MIME filter and checks urls.
 */
public class UrlParser {
    private static UrlParser instance;

    /**
     * A mime filter built from the default excluded filters
     */
    private static MimeFilter mimeFilter;

    /**
     * The default excluded mimes: text, images, scripts, flash, json and fonts
     */
    private static final String DEFAULT_EXCLUDED_MIME_FILTERS = "text/*,image/*,*javascript*,*shockwave*,*/json,font/*";

    /**
     * The default included mimes, same value as the excluded ones.
     */
    private static final String DEFAULT_INCLUDED_MIME_FILTERS = "text/*,image/*,*javascript*,*shockwave*,*/json,font/*";

    /**
     * A pattern used in order to distinguish whether a url is a youtube url or not.
     */
    private static final Pattern YOUTUBE_PATTERN = Pattern.compile("http[s]*://+[^/]*youtu[.]*be", Pattern.CASE_INSENSITIVE);

    /**
     * mimeFilter is static and is rebuilt each time an instance is constructed.
     */
    private UrlParser() {
        mimeFilter = new MimeFilter();
        // Each comma-separated filter is its own pattern.
        mimeFilter.addFilter(DEFAULT_EXCLUDED_MIME_FILTERS.split(","));
    }

    public static UrlParser getInstance() {
        if (instance == null) {
            instance = new UrlParser();
        }
        return instance;
    }

    /**
     * True for a MIME that one of the excluded filters matches, e.g. "image/png".
     */
    public boolean isExcludedMime(String mime) {
        return mimeFilter.match(mime);
    }

    public boolean isYoutubeUrl(String url) {
        // find() accepts a match anywhere in the URL. "[.]*" allows both "youtube" and "youtu.be".
        return url != null && YOUTUBE_PATTERN.matcher(url).find();
    }
}
