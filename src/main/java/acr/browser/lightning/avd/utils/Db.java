/*
 * Maps Video objects to and from DbVideo rows stored through ActiveAndroid, so callers never touch
 * the ORM directly. save inserts or updates depending on whether the video's id matches an
 * existing row and writes the row id back into the video; get, the list getters and the counters
 * read rows back. A row counts as found while its path column is NULL and as completed once a path
 * is set, so these two sets split the table and the combined getter returns every row.
 */
package acr.browser.lightning.avd.utils;

import acr.browser.lightning.avd.models.Video;
import acr.browser.lightning.avd.models.db.DbVideo;

import androidx.annotation.NonNull;

import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

public class Db {
    public static class Videos {
        /**
         * Upsert: a video with id 0 is inserted, save returns the new row id such as 5 and stores
         * it in the video, and a later save of the same object then updates row 5.
         */
        public static void save(Video video) {
            DbVideo dbVideo = getDb(video.getId());
            if (dbVideo == null) {
                // The constructor takes no id, so a video carrying a positive id with no matching
                // row is stored under a fresh id that replaces its own.
                dbVideo = new DbVideo(video.getTitle(), video.getPath(), video.getUrl(),
                        video.getSize(), video.getDownloaded(), video.getUpdated(), video.isSaved(),
                        video.getSimpleType(), video.getWebsite(), video.getPage(),
                        video.getDetails(), video.getChunked(), video.getChecked(), video.getExpanded());
            } else {
                dbVideo.setTitle(video.getTitle());
                dbVideo.setPath(video.getPath());
                dbVideo.setUrl(video.getUrl());
                dbVideo.setSize(video.getSize());
                dbVideo.setDownloaded(video.getDownloaded());
                dbVideo.setUpdated(video.getUpdated());
                dbVideo.setSaved(video.isSaved());
                dbVideo.setSimpleType(video.getSimpleType());
                dbVideo.setWebsite(video.getWebsite());
                dbVideo.setPage(video.getPage());
                dbVideo.setDetails(video.getDetails());
                dbVideo.setChunked(video.getChunked());
                dbVideo.setChecked(video.getChecked());
                dbVideo.setExpanded(video.getExpanded());
            }
            // Writing the returned id back is what lets the next save, get or delete find this
            // row.
            long dbId = dbVideo.save();
            video.setId(dbId);
        }

        /**
         * Ids of zero or below skip the query and yield null, treating them as never saved.
         */
        private static DbVideo getDb(long id) {
            if (id <= 0) return null;
            return new Select().from(DbVideo.class).where("Id = ?", id).executeSingle();
        }

        /**
         * Returns null when no row matches; otherwise copies every column into a new Video.
         */
        public static Video get(long id) {
            DbVideo dbVideo = getDb(id);
            return dbVideo == null ? null : new Video(dbVideo.getId(), dbVideo.getTitle(),
                    dbVideo.getPath(), dbVideo.getUrl(), dbVideo.getSize(), dbVideo.getDownloaded(),
                    dbVideo.getUpdated(), dbVideo.isSaved(), dbVideo.getSimpleType(),
                    dbVideo.getWebsite(), dbVideo.getPage(), dbVideo.getDetails(),
                    dbVideo.getChunked(), dbVideo.getChecked(), dbVideo.getExpanded());
        }

        /**
         * Never returns null: a null or empty query result yields an empty list, and each row
         * becomes a new Video.
         */
        @NonNull
        public static ArrayList<Video> getAllFound() {
            List<DbVideo> dbVideos = getAllDbFound();
            ArrayList<Video> videos = new ArrayList<>();
            if (dbVideos == null || dbVideos.isEmpty()) return videos;
            for (DbVideo dbVideo : dbVideos) {
                videos.add(new Video(dbVideo.getId(), dbVideo.getTitle(),
                        dbVideo.getPath(), dbVideo.getUrl(), dbVideo.getSize(), dbVideo.getDownloaded(),
                        dbVideo.getUpdated(), dbVideo.isSaved(), dbVideo.getSimpleType(),
                        dbVideo.getWebsite(), dbVideo.getPage(), dbVideo.getDetails(),
                        dbVideo.getChunked(), dbVideo.getChecked(), dbVideo.getExpanded()));
            }
            return videos;
        }

        /**
         * Same conversion as getAllFound, limited to rows whose path is set.
         */
        @NonNull
        public static ArrayList<Video> getAllCompleted() {
            List<DbVideo> dbVideos = getAllDbCompleted();
            ArrayList<Video> videos = new ArrayList<>();
            if (dbVideos == null || dbVideos.isEmpty()) return videos;
            for (DbVideo dbVideo : dbVideos) {
                videos.add(new Video(dbVideo.getId(), dbVideo.getTitle(),
                        dbVideo.getPath(), dbVideo.getUrl(), dbVideo.getSize(), dbVideo.getDownloaded(),
                        dbVideo.getUpdated(), dbVideo.isSaved(), dbVideo.getSimpleType(),
                        dbVideo.getWebsite(), dbVideo.getPage(), dbVideo.getDetails(),
                        dbVideo.getChunked(), dbVideo.getChecked(), dbVideo.getExpanded()));
            }
            return videos;
        }

        /**
         * Reads the whole table with no filter, covering found and completed rows together.
         */
        @NonNull
        public static ArrayList<Video> getAllFoundAndDownloaded() {
            List<DbVideo> dbVideos = getAllDbFoundAndCompleted();
            ArrayList<Video> videos = new ArrayList<>();
            if (dbVideos == null || dbVideos.isEmpty()) return videos;
            for (DbVideo dbVideo : dbVideos) {
                videos.add(new Video(dbVideo.getId(), dbVideo.getTitle(),
                        dbVideo.getPath(), dbVideo.getUrl(), dbVideo.getSize(), dbVideo.getDownloaded(),
                        dbVideo.getUpdated(), dbVideo.isSaved(), dbVideo.getSimpleType(),
                        dbVideo.getWebsite(), dbVideo.getPage(), dbVideo.getDetails(),
                        dbVideo.getChunked(), dbVideo.getChecked(), dbVideo.getExpanded()));
            }
            return videos;
        }

        private static List<DbVideo> getAllDbFound() {
            return new Select().from(DbVideo.class).where("path IS NULL").execute();
        }

        private static List<DbVideo> getAllDbFoundAndCompleted() {
            return new Select().from(DbVideo.class).execute();
        }

        private static List<DbVideo> getAllDbCompleted() {
            return new Select().from(DbVideo.class).where("path IS NOT NULL").execute();
        }

        /**
         * An id with no row, or an id of zero or below, leaves the table unchanged.
         */
        public static void delete(long id) {
            DbVideo dbVideo = getDb(id);
            if (dbVideo != null) dbVideo.delete();
        }

        /**
         * Runs a COUNT with the same filter as getAllFound, so it matches that list's size without
         * loading rows.
         */
        public static int countFound() {
            return new Select().from(DbVideo.class).where("path IS NULL").count();
        }

        /**
         * Counterpart of countFound for rows whose path is set.
         */
        public static int countDownloaded() {
            return new Select().from(DbVideo.class).where("path IS NOT NULL").count();
        }
    }
}
