/*
 * Binds one row of the downloads grid, either a section header or a video item, and handles that
 * row's clicks. The adapter creates each holder with a view type that decides which child views
 * are looked up. bindSection then attaches the holder to a section and, for items, to one video
 * from that section. Save, discard and delete change files on disk, the Db record and the
 * adapter's shared section list, then ask the adapter to redraw everything. bindSection must run
 * before clicks do anything, since onClick returns early until a section, and for items a video,
 * is set.
 */
package acr.browser.lightning.avd.ui.adapters;

import acr.browser.lightning.BrowserApp;
import acr.browser.lightning.R;
import acr.browser.lightning.avd.download_feature.DownloadManager;
import acr.browser.lightning.avd.models.Video;
import acr.browser.lightning.avd.ui.adapters.DownloadsAdapter.VideoSection;
import acr.browser.lightning.avd.utils.Constants;
import acr.browser.lightning.avd.utils.Db;
import acr.browser.lightning.avd.utils.Utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class DownloadViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * The video shown by an item holder; it is set only in bindSection and read by every click
     * action.
     */
    private Video video;

    /**
     * May be null; saveVideo then falls back to a permission check on the application context.
     */
    private Activity activity;

    /**
     * Either TYPE_HEADER or TYPE_ITEM from the adapter; it fixes which views exist and which
     * branch bindSection takes for the holder's lifetime.
     */
    private int viewType;
    /**
     * The section this row was bound from; save and delete remove the video from it, which shifts
     * the adapter's positions.
     */
    private VideoSection section;

    /**
     * Used to reach the shared section list and to refresh the whole grid after a change.
     */
    private DownloadsAdapter adapter;

    /**
     * Item views; these stay null in a header holder.
     */
    private TextView itemTitle, itemSize;
    private ImageView itemSnapshot;
    private ImageButton itemSave, itemPause, itemDelete, itemShare, itemDiscard;

    /**
     * Header views; these stay null in an item holder.
     */
    private TextView headerTitle, headerCount;

    DownloadViewHolder(Activity activity, DownloadsAdapter adapter, View itemView, int viewType) {
        super(itemView);
        this.activity = activity;
        this.adapter = adapter;
        this.viewType = viewType;

        // The whole row and every button share this holder as listener, and onClick tells them
        // apart by view id.
        if(viewType == DownloadsAdapter.TYPE_ITEM) {
            View item = itemView.findViewById(R.id.video_item_layout);
            itemTitle = itemView.findViewById(R.id.video_title);
            itemSize = itemView.findViewById(R.id.video_size);
            itemSnapshot = itemView.findViewById(R.id.video_snapshot);
            itemSave = itemView.findViewById(R.id.video_save);
            itemPause = itemView.findViewById(R.id.video_pause);
            itemDelete = itemView.findViewById(R.id.video_delete);
            itemShare = itemView.findViewById(R.id.video_share);
            itemDiscard = itemView.findViewById(R.id.video_discard);

            item.setOnClickListener(this);
            itemShare.setOnClickListener(this);
            itemDelete.setOnClickListener(this);
            itemSave.setOnClickListener(this);
            itemPause.setOnClickListener(this);
            itemDiscard.setOnClickListener(this);
        } else if(viewType == DownloadsAdapter.TYPE_HEADER) {
            headerTitle = itemView.findViewById(R.id.videos_header_title);
            headerCount = itemView.findViewById(R.id.videos_header_count);
        }
    }

    /**
     * firstPosOfSection is the adapter position of the section's header and pos is this row's
     * position, so an item row maps to a video by its offset after the header.
     */
    void bindSection(VideoSection section, int firstPosOfSection, int pos) {
        Timber.e("NativeAdBIND POS: " + pos + " INDEX: " + firstPosOfSection + " ID: " + viewType);
        this.section = section;
        if(viewType == DownloadsAdapter.TYPE_HEADER) {
            // Guards against a header-type holder whose layout lacks the header views.
            if(headerTitle == null || headerCount == null) {
                return;
            }

            if(section.getHeader() != null && !section.getHeader().isEmpty()) {
                headerTitle.setText(section.getHeader());
                headerTitle.setVisibility(View.VISIBLE);
            } else {
                headerTitle.setVisibility(View.GONE);
            }

            // The count is formatted with the default locale, so the digits follow the user's
            // language settings.
            if(section.isCountShown()) {
                String count = String.format(Locale.getDefault(), "%d", section.getVideosCount());
                headerCount.setText(count);
                headerCount.setVisibility(View.VISIBLE);
            } else {
                headerCount.setVisibility(View.GONE);
            }
        } else if(viewType == DownloadsAdapter.TYPE_ITEM) {
            // Subtracting one skips the header: with the header at position 3 and pos 5, this
            // reads index 1, the section's second video.
            Video video = section.getVideos().get(pos - firstPosOfSection - 1);
            if(video == null) {
                return;
            }

            this.video = video;
            itemTitle.setText(video.getTitle());
            // An unknown size shows a placeholder, and a known byte count is shown as a short
            // readable size.
            itemSize.setText(video.getSize() == null ? "? MB" : getFileSize(itemSize.getContext(), video.getSize()));

            // Saved videos show delete and share, and unsaved ones show save and discard, so
            // exactly one pair is visible.
            itemSave.setVisibility(video.isSaved() ? View.GONE : View.VISIBLE);
            itemDiscard.setVisibility(video.isSaved() ? View.GONE : View.VISIBLE);
            // The pause button appears only on the row whose title equals the name DownloadManager
            // reports for the current download.
            itemPause.setVisibility(video.getTitle().equals(DownloadManager.getNameOfCurrentDownload(activity)) ? View.VISIBLE : View.GONE);
            itemDelete.setVisibility(video.isSaved() ? View.VISIBLE : View.GONE);
            itemShare.setVisibility(video.isSaved() ? View.VISIBLE : View.GONE);

            // The thumbnail is only set when a path exists and a frame can be read; otherwise the
            // recycled view is cleared of the image it had before.
            itemSnapshot.setImageDrawable(null);
            if(!TextUtils.isEmpty(video.getPath())) {
                Bitmap image = ThumbnailUtils.createVideoThumbnail(video.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
                if(image != null) {
                    itemSnapshot.setImageBitmap(image);
                    itemSnapshot.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // A header holder only needs a section, while an item holder also needs a bound video;
        // here && binds tighter than ||.
        if(section == null || viewType == DownloadsAdapter.TYPE_ITEM && video == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.video_item_layout:
                // Any failure while opening the video is logged and reported with a toast.
                try {
                    Utils.showVideo(view.getContext(), video);
                } catch (Exception e) {
                    Timber.e("Could not show video: " + e.getMessage());
                    e.printStackTrace();
                    Utils.showToast(view.getContext(), R.string.toast_action_error);
                }
                break;
            case R.id.video_share:
                try {
                    Utils.shareVideo(view.getContext(), video);
                } catch (Exception e) {
                    Timber.e("Could not share video: " + e.getMessage());
                    Utils.showToast(view.getContext(), R.string.toast_action_error);
                }
                break;
            case R.id.video_save:
                saveVideo(view.getContext());
                break;
            case R.id.video_pause:
                break;
            case R.id.video_discard:
                deleteVideo(view.getContext(), true);
                break;
            case R.id.video_delete:
                deleteVideo(view.getContext(), false);
                break;
        }
    }

    /**
     * Copies the unsaved file into the download folder, then moves the video from its current
     * section into the SAVED section and persists it as saved.
     */
    private void saveVideo(Context context) {
        // Without an activity the permission can only be checked, not requested, so a missing
        // permission ends the save with a toast.
        if(activity == null && !Utils.checkForPermission(BrowserApp.Companion.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Utils.showToast(BrowserApp.Companion.getContext(), R.string.storage_permissions);
            return;
        }

        // With an activity, the storage request code is passed along with the permission request.
        if(activity != null && !Utils.checkForPermission(activity, Constants.REQUEST_PERMISSION_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Utils.showToast(BrowserApp.Companion.getContext(), R.string.storage_permissions);
            return;
        }

        // The target folder comes from the AVDPrefs setting and defaults to the public Movies
        // directory; the video's title becomes the file name.
        SharedPreferences prefs = BrowserApp.Companion.getContext().getSharedPreferences("AVDPrefs", Context.MODE_PRIVATE);
        String downloadPath = prefs.getString("DownloadPath", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath());
        downloadPath += File.separator + video.getTitle();

        try {
            File input = new File(video.getPath());
            File output = new File(downloadPath);

            // The copy runs before any state change, so if it throws, the section, the video and
            // its Db record are left as they were.
            Utils.copyFile(input, output);

            // The video leaves the section it was shown in; if that section is now empty, the
            // adapter stops counting its header.
            section.removeVideo(video);
            video.setPath(downloadPath);
            video.setUpdated(System.currentTimeMillis());
            video.setSaved(true);
            // Persisting the new path, timestamp and saved flag keeps the grid matching what
            // refreshItems would reload from Db.
            Db.Videos.save(video);

            // The video joins the first existing SAVED section; if there is none, a new one is
            // appended after any TEMP section, matching the order parseVideos builds.
            boolean added = false;
            for(VideoSection aSection : adapter.getSections()) {
                if(aSection.getType() == VideoSection.SectionType.SAVED) {
                    aSection.getVideos().add(video);
                    added = true;
                    break;
                }
            }

            if(!added) {
                List<Video> videos = new ArrayList<>();
                videos.add(video);
                VideoSection mSection = new VideoSection(VideoSection.SectionType.SAVED, videos, true);
                adapter.getSections().add(mSection);
            }

            // A full refresh is used because the removal and the insertion shift positions in more
            // than one section.
            adapter.notifyDataSetChanged();
        } catch (IOException e) {
            Timber.e("Could not copy file: " + e.getMessage());
            Utils.showToast(context, R.string.video_save_error);
        }
    }

    /**
     * Shared by discard and delete: fromDiscard only picks the dialog title and message, and the
     * removal runs only after the user confirms.
     */
    private void deleteVideo(Context context, boolean fromDiscard) {
        new AlertDialog.Builder(context)
                .setTitle(fromDiscard ? R.string.video_alert_discard_title : R.string.video_alert_delete_title)
                .setMessage(fromDiscard ? R.string.video_alert_discard_text : R.string.video_alert_delete_text)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File fileToDelete = new File(video.getPath());
                        // The record and row are removed if the file is deleted or already missing;
                        // a file that cannot be deleted leaves the entry in place.
                        if(!fileToDelete.exists() || fileToDelete.delete()) {
                            Db.Videos.delete(video.getId());
                            section.removeVideo(video);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    // Declining only closes the dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    /**
     * Delegates to the platform formatter, which scales the byte count to a short unit string for
     * the context's locale.
     */
    private String getFileSize(Context context, long size) {
        return Formatter.formatShortFileSize(context, size);
    }
}
