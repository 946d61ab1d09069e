/*
 * Turns the completed videos from Db into a grid with up to two sections, unsaved (TEMP) and then
 * saved, each shown as a header row followed by its videos. Sections are flattened into adapter
 * positions: a section with videos takes one header position plus one position per video, and an
 * empty section takes none. getItemCount, getItemViewType, onBindViewHolder and scrollToVideo all
 * walk the section list with this same rule, so they must stay in step. Holders edit the shared
 * list through getSections and trigger the redraw themselves, while refreshItems rebuilds the list
 * from Db.
 */
package acr.browser.lightning.avd.ui.adapters;

import acr.browser.lightning.BrowserApp;
import acr.browser.lightning.R;
import acr.browser.lightning.avd.models.Video;
import acr.browser.lightning.avd.utils.Constants;
import acr.browser.lightning.avd.utils.Db;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

public class DownloadsAdapter extends RecyclerView.Adapter<DownloadViewHolder> {

    /**
     * These values are also the holder's viewType, which bindSection and onClick test.
     */
    static final int TYPE_HEADER = 0;
    static final int TYPE_ITEM = 1;

    /**
     * Handed to every holder for dialogs and permission requests.
     */
    private Activity mActivity;
    /**
     * Ordered section list; parseVideos replaces it, and holders mutate it in place.
     */
    private List<VideoSection> mSections = new ArrayList<>();

    /**
     * Grid whose span count follows the screen orientation, with headers made to span a full row.
     */
    private GridLayoutManager mLayoutManager;

    /**
     * Sections are parsed before the layout manager exists, because the span lookup reads them
     * through getItemViewType whenever the grid asks for a span size.
     */
    public DownloadsAdapter(Activity activity) {
        mActivity = activity;
        parseVideos(Db.Videos.getAllCompleted());

        final int columns = getColumnNumber();
        mLayoutManager = new GridLayoutManager(activity, columns);
        mLayoutManager.setOrientation(RecyclerView.VERTICAL);
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            // A header fills every column so it sits on its own row: with 3 columns a header takes
            // 3 cells and each video takes 1.
            @Override
            public int getSpanSize(int position) {
                return getItemViewType(position) != TYPE_HEADER ? 1 : columns;
            }
        });
    }

    /**
     * Reads the orientation from the application context rather than from the activity.
     */
    private boolean isOrientationPortrait() {
        return BrowserApp.Companion.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private int getColumnNumber() {
        int columns;
        if(isOrientationPortrait()) {
            // Portrait
            columns = Constants.COLUMN_NUMBER_PORTRAIT;
        } else {
            // Landscape
            columns = Constants.COLUMN_NUMBER_LANDSCAPE;
        }
        return columns;
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        return mLayoutManager;
    }

    List<VideoSection> getSections() {
        return mSections;
    }

    /***
     * Needs to be called when activity's configuration gets changed.
     * Good for changing span of headers.
     */
    public void onScreenConfigChanged(Configuration newConfig) {
        if(mLayoutManager == null) {
            return;
        }

        Timber.i("Screen Configuration changed");
        // check how many columns
        int columns = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? Constants.COLUMN_NUMBER_LANDSCAPE : Constants.COLUMN_NUMBER_PORTRAIT;
        // The lookup is replaced too, because the old one captured the previous column count and
        // would make headers span the wrong width.
        mLayoutManager.setSpanCount(columns);
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return getItemViewType(position) != TYPE_HEADER ? 1 : columns;
            }
        });
    }

    /**
     * Ids of zero or below return at once.
     */
    public void scrollToVideo(long videoId) {
        if(videoId <= 0) {
            return;
        }

        if(mSections == null || mSections.isEmpty()) {
            Timber.w("No videos saved. Cannot scroll to position");
            return;
        }

        // Positions are counted the way getItemCount lays them out: with TEMP holding 2 videos and
        // SAVED holding 3, the first saved video is at position 4, after header 0, items 1 and 2,
        // and header 3.
        int position = 0;
        for (VideoSection section : mSections) {
            // Empty sections take no row in getItemCount, so only the header of a section with
            // videos is counted.
            if(section == null || section.getVideosCount() <= 0) {
                continue;
            }
            position++;

            for (Video video : section.getVideos()) {
                if(video != null && video.getId() == videoId) {
                    Timber.d("Video " + videoId + " found. Position: " + position);
                    mLayoutManager.scrollToPosition(position);
                    return;
                }
                position++;
            }
        }

        Timber.w("Could not find video in saved videos: " + videoId);
    }

    /**
     * The header type gets the header layout, and any other type gets the item layout.
     */
    @Override
    @NonNull
    public DownloadViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            View view = inflater.inflate(R.layout.videos_header, parent, false);
            return new DownloadViewHolder(mActivity, this, view, viewType);
        }

        View view = inflater.inflate(R.layout.video_item, parent, false);
        return new DownloadViewHolder(mActivity, this, view, viewType);
    }

    /**
     * Finds the section that owns the position and passes it with its header position to the
     * holder, which chooses header or item binding by its own view type.
     */
    @Override
    public void onBindViewHolder(@NonNull DownloadViewHolder holder, int position) {
        // Example with TEMP of 2 and SAVED of 3: for position 5, TEMP covers 0 to 2, so
        // firstPosOfSection moves to 3, and SAVED then matches because 5 <= 3 + 3.
        int firstPosOfSection = 0;
        for(VideoSection section : mSections){
            if(section.getVideosCount() == 0) {
                continue;
            }

            // item was found, because its position of section is the same as the given position
            if(position == firstPosOfSection) {
                Timber.e("NATIVEAD POS: " + position + " INDEX: " + firstPosOfSection + " LEN: " + section.getVideosCount());
                holder.bindSection(section, firstPosOfSection, position);
                break;
            }

            // item found with its position in section.
            if(position <= firstPosOfSection + section.getVideosCount()){
                Timber.e("NATIVEAD2 POS: " + position + " INDEX: " + firstPosOfSection + " LEN: " + section.getVideosCount());
                holder.bindSection(section, firstPosOfSection, position);
                break;
            }

            // update first position of section
            firstPosOfSection += section.getVideosCount() + 1;
        }
    }

    /**
     * Starts with one header per section, adds each section's videos, and takes back the header of
     * an empty section: TEMP of 2 and SAVED of 3 give 2 + 2 + 3 = 7.
     */
    @Override
    public int getItemCount() {
        if(mSections == null || mSections.isEmpty()) {
            return 0;
        }

        int result = mSections.size(); // to account for the header item for each section
        for (VideoSection section : mSections) {
            if(section.getVideosCount() > 0) {
                result += section.getVideosCount();
            } else {
                result--;
            }
        }

        return result;
    }

    /**
     * A position equal to a section's start is its header, and the next count-of-videos positions
     * are its items; with no sections at all, every position reports header.
     */
    @Override
    public int getItemViewType(int position) {
        if(mSections == null || mSections.isEmpty()) {
            return TYPE_HEADER;
        }

        int firstPosOfSection = 0;
        for(VideoSection section : mSections) {
            if(section.getVideosCount() == 0) {
                continue;
            }

            if(position == firstPosOfSection) {
                return TYPE_HEADER;
            }

            // because positions are retrieved for their section
            // we need to be sure that we are in the correct section that has given
            // videos in it
            if(firstPosOfSection < position && position < firstPosOfSection + section.getVideosCount() + 1) {
                return TYPE_ITEM;
            }

            // + 1 needs to be added because each section starts with a header
            firstPosOfSection += section.getVideosCount() + 1;
        }

        // A position beyond every section falls through as an item.
        return TYPE_ITEM;
    }

    /**
     * Reloads from Db, which replaces any in-memory changes the holders made, and redraws
     * everything.
     */
    public void refreshItems() {
        parseVideos(Db.Videos.getAllCompleted());
        notifyDataSetChanged();
    }

    /**
     * An empty or null list clears the sections, so refreshItems empties the view when the last
     * video is gone.
     */
    private void parseVideos(List<Video> videos) {
        if(videos == null || videos.isEmpty()) {
            Timber.e("Cannot parse videos: NULL");
            mSections.clear();
            return;
        }

        // Each video goes to exactly one list, chosen by its saved flag.
        List<Video> tempVideos = new ArrayList<>();
        List<Video> savedVideos = new ArrayList<>();

        for(Video video : videos) {
            if(video.isSaved()) {
                savedVideos.add(video);
            } else {
                tempVideos.add(video);
            }
        }

        // The old list is emptied before it is replaced, so anything still holding an earlier
        // getSections result sees no sections.
        if(mSections != null) {
            mSections.clear();
        }

        // TEMP is added before SAVED, and only sections with videos are added.
        mSections = new ArrayList<>();
        if(tempVideos.size() > 0) {
            mSections.add(new VideoSection(VideoSection.SectionType.TEMP, tempVideos, true));
        }

        if(savedVideos.size() > 0) {
            mSections.add(new VideoSection(VideoSection.SectionType.SAVED, savedVideos, true));
        }
    }

    /**
     * One group of videos with a header text taken from string resources by type and an optional
     * count shown in the header.
     */
    static final class VideoSection {
        private String sectionHeader;
        private List<Video> sectionVideos;
        private boolean showCount;
        private VideoSection.SectionType type;

        enum SectionType {
            TEMP, SAVED
        }

        /**
         * The videos are copied into a new list, so changes here leave the caller's list
         * untouched; a null list gives an empty section.
         */
        VideoSection(VideoSection.SectionType type, List<Video> videos, boolean showCount) {
            this.type = type;

            switch (type) {
                case TEMP:
                    sectionHeader = BrowserApp.Companion.getContext().getString(R.string.videos_title_temp);
                    break;
                case SAVED:
                    sectionHeader = BrowserApp.Companion.getContext().getString(R.string.videos_title_saved);
                    break;
            }

            this.showCount = showCount;
            if (videos != null) {
                sectionVideos = new ArrayList<>(videos);
            } else {
                sectionVideos = new ArrayList<>();
            }
        }

        String getHeader() {
            return sectionHeader;
        }

        List<Video> getVideos() {
            return sectionVideos;
        }

        boolean isCountShown() {
            return showCount;
        }

        /**
         * Null and empty lists both count as zero, which is what removes a section from the
         * positions.
         */
        int getVideosCount() {
            if(sectionVideos == null || sectionVideos.isEmpty()) {
                return 0;
            } else {
                return sectionVideos.size();
            }
        }

        /**
         * Removes every entry whose id equals the given video's id, going through the iterator so
         * the list can be changed while it is walked.
         */
        void removeVideo(Video video) {
            if(video == null) {
                return;
            }

            if(sectionVideos == null) {
                return;
            }

            Iterator<Video> iter = sectionVideos.iterator();
            while (iter.hasNext()) {
                if(iter.next().getId() == video.getId()) {
                    iter.remove();
                }
            }
        }

        /**
         * Lets saveVideo find the SAVED section.
         */
        SectionType getType() {
            return type;
        }
    }
}
