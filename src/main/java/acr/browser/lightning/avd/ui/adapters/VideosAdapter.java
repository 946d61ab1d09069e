/*
 * Holds the list of videos shown on the downloads screen and binds each one to a VideoViewHolder.
 * setListType and refreshItems reload the list from the database, reversed, with unsaved videos
 * placed before saved ones. Holders call back into onItemRemoved after a delete and read
 * getListType while binding. A DownloadsEmpty event is posted when a removal leaves the list
 * empty.
 */
package acr.browser.lightning.avd.ui.adapters;

import acr.browser.lightning.R;
import acr.browser.lightning.avd.models.Video;
import acr.browser.lightning.avd.models.events.DownloadsEmpty;
import acr.browser.lightning.avd.providers.BusProvider;
import acr.browser.lightning.avd.ui.fragments.DownloadsFragment;
import acr.browser.lightning.avd.utils.Db;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class VideosAdapter extends RecyclerView.Adapter<VideoViewHolder> {

    /**
     * The list of video items
     */
    private List<Video> mVideos = new ArrayList<>();

    /**
     * Whether we show the video items that are only marked as "found" (0)
     * or the items that are "saved" (1)
     */
    private int mListType = DownloadsFragment.LIST_FOUND;

    /**
     * Activity handed to each view holder
     */
    private Activity mActivity;

    public VideosAdapter(Activity activity) {
        mActivity = activity;
    }

    @NonNull
    @Override
    public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Each holder gets this adapter so it can read the list type and remove its own row.
        return new VideoViewHolder(mActivity, this, inflater.inflate(R.layout.video_item_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VideoViewHolder holder, int position) {
        // An out-of-range position yields null, which bindVideo ignores.
        Video activeVideo = (null != mVideos && position < mVideos.size()) ? mVideos.get(position) : null;
        holder.bindVideo(activeVideo, mListType);
    }

    @Override
    public int getItemCount() {
        return (null == mVideos || mVideos.isEmpty()) ? 0 : mVideos.size();
    }

    public void addItem(Video video) {
        if (null == mVideos) {
            mVideos = new ArrayList<>();
        }
        mVideos.add(video);
        // The new item is always last, so only that index is notified.
        notifyItemInserted(mVideos.size() - 1);
    }

    void onItemRemoved(Video video) {
        if (null == mVideos || null == video) return;

        // Removes only the first entry whose id matches, comparing ids with ==, and notifies that
        // index so the row animates out.
        for (int i = 0; i < mVideos.size(); i++) {
            Video entry = mVideos.get(i);
            if (entry != null && entry.getId() == video.getId()) {
                Timber.d("Removing video at: " + i);
                mVideos.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }

        // Posts DownloadsEmpty whenever the list ends up empty, including when nothing matched.
        if (mVideos.isEmpty()) {
            BusProvider.getBus().post(new DownloadsEmpty());
        }
    }

    public void setListType(int listType) {
        this.mListType = listType;
        refreshItems();
    }

    public int getListType() {
        return this.mListType;
    }

    /**
     * Get the items again from database and refresh the adapter items
     */
    public void refreshItems() {
        // Reports removal of the old count before the new list is inserted, so the RecyclerView
        // never sees items that are not there.
        int oldSize = (null == mVideos) ? 0 : mVideos.size();
        mVideos = new ArrayList<>();
        notifyItemRangeRemoved(0, oldSize);
        parseVideos(getItems());
        notifyItemRangeInserted(0, mVideos.size());
    }

    /**
     * Parses the videos from
     * received param
     */
    private void parseVideos(List<Video> videos) {
        // Empty or null input leaves an empty list.
        if (null == videos || videos.isEmpty()) {
            mVideos = new ArrayList<>();
            return;
        }

        System.out.println("VIDS :: =============================");
        for (Video video : videos) {
            System.out.println("VIDS :: " + video.toString());
        }

        // Split into saved/unsaved
        List<Video> unsaved = new ArrayList<>();
        List<Video> saved = new ArrayList<>();
        // Keeps the incoming order within each group, so the reversed database order is preserved
        // among unsaved and among saved videos.
        for (Video video : videos) {
            if (video.isSaved()) {
                saved.add(video);
            } else {
                unsaved.add(video);
            }
        }
        if (null != mVideos) mVideos.clear();

        // Show unsaved videos first, then saved
        mVideos = new ArrayList<>();
        if (unsaved.size() > 0) mVideos.addAll(unsaved);
        if (saved.size() > 0) mVideos.addAll(saved);
    }

    /**
     * Get the found/saved videos from local db
     */
    private List<Video> getItems() {
        // LIST_FOUND reads found videos; any other type reads completed ones.
        ArrayList<Video> videos = (mListType == DownloadsFragment.LIST_FOUND)
                ? Db.Videos.getAllFound()
                : Db.Videos.getAllCompleted();
        // Reverses the order the database call returns.
        Collections.reverse(videos);
        return videos;
    }
}
