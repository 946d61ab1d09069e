/*
 * Plain data object for a video: VideoWebViewClient creates one per found request, Db stores it,
 * and DownloadManager sets its path after the download. Only id, path, downloaded, updated and
 * saved can change after construction.
 */
package acr.browser.lightning.avd.models;

/**
 * A video found on a page; it counts as downloaded once it has a path on the device.
 */
public class Video {
    /**
     * VideoWebViewClient passes 0 when it creates one, and onDownloaded looks videos up again by
     * this id.
     */
    private long id;
    private String title;
    private String path;
    private String url;
    /**
     * Null when the server gave no content length.
     */
    private Long size;
    private boolean downloaded;
    /**
     * Milliseconds from System.currentTimeMillis: set when the video is found, and set again when
     * its download finishes.
     */
    private long updated;
    private boolean saved;
    /**
     * Extension without the dot, such as mp4, and a value starting with m3u made the finder mark
     * the video chunked.
     */
    private String simpleType;
    private String website;
    /**
     * Address of the page that was loading when the video was found; website holds its host.
     */
    private String page;
    private String details;
    private boolean chunked;
    private boolean checked;
    private boolean expanded;

    public Video(long id, String title, String path, String url, Long size, boolean downloaded, long updated,
                 boolean saved, String simpleType, String website, String page, String details,
                 boolean chunked, boolean checked, boolean expanded) {
        this.id = id;
        this.title = title;
        this.path = path;
        this.url = url;
        this.size = size;
        this.downloaded = downloaded;
        this.updated = updated;
        this.saved = saved;
        this.simpleType = simpleType;
        this.website = website;
        this.page = page;
        this.details = details;
        this.chunked = chunked;
        this.checked = checked;
        this.expanded = expanded;
    }

    public long getId() { return id; }

    public void setId(long id) { this.id = id; }

    public String getTitle() { return title; }

    public String getPath() { return path; }

    public void setPath(String path) { this.path = path; }

    public String getUrl() { return url; }

    public Long getSize() { return size; }

    public boolean getDownloaded() { return downloaded; }

    public void setDownloaded(boolean downloaded) { this.downloaded = downloaded; }

    public long getUpdated() { return updated; }

    public void setUpdated(long updated) { this.updated = updated; }

    public boolean isSaved() { return saved; }

    public void setSaved(boolean saved) { this.saved = saved; }

    public String getSimpleType() { return simpleType; }

    public String getWebsite() { return website; }

    public String getPage() { return page; }

    public String getDetails() { return details; }

    public boolean getChunked() { return chunked; }

    public boolean getChecked() { return checked; }

    public boolean getExpanded() { return expanded; }

    /**
     * Name of the snapshot file in DownloadManager.prepareTargetDirectory().
     */
    public String getThumbFileName() {
        // Built from the id alone: id 42 gives thumb_42.jpg.
        return "thumb_" + id + ".jpg";
    }

    @Override
    public String toString() {
        return "Video{id=" + id + ", title=" + title + ", url=" + url + ", path=" + path + ", size=" + size + "}";
    }
}
