/*
 * Stores a Video as one row of the ActiveAndroid table Videos, with a column for each Video field
 * except id, which the Model base class supplies as the row key. Each field is read and written
 * through a getter and setter pair. ActiveAndroid uses the no-argument constructor when it builds
 * rows from query results and then fills the annotated fields.
 */
package acr.browser.lightning.avd.models.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Stored row of a Video; Db queries its "path" column and its key "Id".
 */
@Table(name = "Videos")
public class DbVideo extends Model {
    /**
     * Every column is named explicitly, so renaming a Java field keeps its stored column, while
     * changing a name string points at a different column.
     */
    @Column(name = "title") private String title;
    @Column(name = "path") private String path;
    @Column(name = "url") private String url;
    /**
     * Long rather than long, so an unknown size is stored as NULL instead of 0.
     */
    @Column(name = "size") private Long size;
    @Column(name = "downloaded") private boolean downloaded;
    /**
     * Milliseconds since the epoch, copied from Video's updated value.
     */
    @Column(name = "updated") private long updated;
    @Column(name = "saved") private boolean saved;
    @Column(name = "simpleType") private String simpleType;
    @Column(name = "website") private String website;
    @Column(name = "page") private String page;
    @Column(name = "details") private String details;
    @Column(name = "chunked") private boolean chunked;
    @Column(name = "checked") private boolean checked;
    @Column(name = "expanded") private boolean expanded;

    /**
     * Needed by ActiveAndroid to build the object before it sets the fields from a row.
     */
    public DbVideo() {
    }

    /**
     * Takes the arguments of Video's constructor, in the same order but without id. A row built
     * this way has no key until ActiveAndroid saves it.
     */
    public DbVideo(String title, String path, String url, Long size, boolean downloaded, long updated, boolean saved,
                   String simpleType, String website, String page, String details, boolean chunked,
                   boolean checked, boolean expanded) {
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

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getPath() { return path; }

    public void setPath(String path) { this.path = path; }

    public String getUrl() { return url; }

    public void setUrl(String url) { this.url = url; }

    public Long getSize() { return size; }

    public void setSize(Long size) { this.size = size; }

    public boolean getDownloaded() { return downloaded; }

    public void setDownloaded(boolean downloaded) { this.downloaded = downloaded; }

    public long getUpdated() { return updated; }

    public void setUpdated(long updated) { this.updated = updated; }

    public boolean isSaved() { return saved; }

    public void setSaved(boolean saved) { this.saved = saved; }

    public String getSimpleType() { return simpleType; }

    public void setSimpleType(String simpleType) { this.simpleType = simpleType; }

    public String getWebsite() { return website; }

    public void setWebsite(String website) { this.website = website; }

    public String getPage() { return page; }

    public void setPage(String page) { this.page = page; }

    public String getDetails() { return details; }

    public void setDetails(String details) { this.details = details; }

    public boolean getChunked() { return chunked; }

    public void setChunked(boolean chunked) { this.chunked = chunked; }

    public boolean getChecked() { return checked; }

    public void setChecked(boolean checked) { this.checked = checked; }

    public boolean getExpanded() { return expanded; }

    public void setExpanded(boolean expanded) { this.expanded = expanded; }
}
