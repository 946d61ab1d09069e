/*
 * Pairs a Video with a duration and a current time, both -1 until they are set, and turns the two
 * into a whole-number percent.
 */
package acr.browser.lightning.avd.models;

public class Download {
    public static final int MAX_PROGRESS = 100;

    private long currentTime;
    private long duration;

    private Video video;

    public Download(Video video) {
        this.video = video;
        this.duration = -1l;
        this.currentTime = -1l;
    }

    public int getProgress() {
        // Returns -1, meaning unknown, unless both values are positive.
        if (duration <=0 || currentTime <= 0) {
            return -1;
        }
        // Example: currentTime 250 and duration 1000 give round(25.0f) = 25; the float factor
        // avoids integer division.
        return Math. round(100f * currentTime / duration);
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }

    public Video getVideo() {
        return video;
    }
}
