/*
 * Displays one video row in the downloads list and turns taps on it into download, pause, share
 * and delete actions. VideosAdapter creates each holder and calls bindVideo, which reads the video
 * file in the download folder and the current download's name to choose the progress bar, size
 * text, visible buttons and thumbnail. onClick acts on the video stored by the last bindVideo
 * call. Delete and discard share one confirmation path that clears the file, the database row, the
 * adapter entry and the thumbnail, then posts EvVideoDeleted. Save restarts the download service
 * through a bounded retry on its destroyed callback.
 */
package acr.browser.lightning.avd.ui.adapters;

import acr.browser.lightning.BrowserApp;
import acr.browser.lightning.R;
import acr.browser.lightning.avd.download_feature.DownloadManager;
import acr.browser.lightning.avd.models.Video;
import acr.browser.lightning.avd.models.events.EvVideoDeleted;
import acr.browser.lightning.avd.models.events.EvVideoStartedDownloading;
import acr.browser.lightning.avd.ui.fragments.DownloadsFragment;
import acr.browser.lightning.avd.utils.Db;
import acr.browser.lightning.avd.utils.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private Activity activity;
    private VideosAdapter adapter;
    private TextView itemTitle,
            itemSize;
    private ImageView itemSnapshot;
    private ImageButton itemSave, itemPause, itemDelete, itemShare, itemDiscard;
    private ProgressBar progress;
    private Video video;


    /**
     * Registers this holder as the click listener for the whole row and for each button; onClick
     * tells them apart by view id.
     */
    public VideoViewHolder(Activity activity, VideosAdapter adapter, View itemView) {
        super(itemView);
        this.activity = activity;
        this.adapter = adapter;

        View itemLayout = itemView.findViewById(R.id.video_item_layout);
        itemTitle = itemView.findViewById(R.id.video_title);
        itemSize = itemView.findViewById(R.id.video_size);
        itemSnapshot = itemView.findViewById(R.id.video_snapshot);
        itemSave = itemView.findViewById(R.id.video_save);
        itemPause = itemView.findViewById(R.id.video_pause);
        itemDelete = itemView.findViewById(R.id.video_delete);
        itemShare = itemView.findViewById(R.id.video_share);
        itemDiscard = itemView.findViewById(R.id.video_discard);
        progress = itemView.findViewById(R.id.downloadProgressBar);

        itemLayout.setOnClickListener(this);
        itemShare.setOnClickListener(this);
        itemDelete.setOnClickListener(this);
        itemSave.setOnClickListener(this);
        itemPause.setOnClickListener(this);
        itemDiscard.setOnClickListener(this);
    }

    /**
     * Does nothing for a null video, which the adapter passes when the position is beyond its
     * list.
     */
    void bindVideo(Video video, int listType) {
        if (video == null) return;

        // A row counts as downloading when its title equals the current download's name.
        boolean isDownloading = video.getTitle().equals(DownloadManager.getNameOfCurrentDownload(activity));
        this.video = video;
        this.itemTitle.setText(video.getTitle());

        String destinationDir = DownloadManager.getDownloadFolder();
        // The partial or finished file is expected at downloadFolder/title.simpleType, so its
        // existence and length drive most of what follows.
        File videoFile = new File(destinationDir, video.getTitle() + "." + video.getSimpleType());

        // Progress shows only for a file that is on disk, has no saved path yet and is the current
        // download.
        if (videoFile.exists() && video.getPath() == null && isDownloading) {
            if (video.getSize() != null) {
                // Percent of the expected size already on disk, for example 30 MB of 60 MB gives
                // 50; a file longer than the stated size is capped at 100.
                double p = ((double) videoFile.length() * 100) / video.getSize();
                if (p > 100) p = 100;
                progress.setProgress((int) p);
                progress.setIndeterminate(false);
            } else {
                // With no known total size the bar can only spin, so it switches to indeterminate.
                if (!progress.isIndeterminate()) {
                    progress.setIndeterminate(true);
                }
            }
            progress.setVisibility(View.VISIBLE);
        } else {
            // Resets the bar so a recycled holder does not keep another row's progress.
            progress.setProgress(0);
            progress.setIndeterminate(false);
            progress.setVisibility(View.GONE);
        }

        // List type 1 shows saved videos, 0 shows found ones
        if (adapter.getListType() == DownloadsFragment.LIST_DOWNLOADED) {
            // Saved rows show the real file length first, then the stored size, then "? MB" when
            // neither is known.
            if (videoFile.exists()) {
                long size = videoFile.length();
                this.itemSize.setText(getFileSize(itemTitle.getContext(), size));
            } else if (video.getSize() == null) {
                this.itemSize.setText("? MB");
            } else {
                this.itemSize.setText(getFileSize(itemTitle.getContext(), video.getSize()));
            }
        } else {
            // Found rows show downloaded / total, for example "12 MB / 40 MB", with "0KB" before
            // the file exists and "?" when the total is unknown.
            if (videoFile.exists()) {
                long size = videoFile.length();
                if (video.getSize() != null) {
                    String sizeTotal = getFileSize(activity, video.getSize());
                    this.itemSize.setText(getFileSize(itemTitle.getContext(), size) + " / " + sizeTotal);
                } else {
                    this.itemSize.setText(getFileSize(itemTitle.getContext(), size) + " / ? MB");
                }
            } else if (video.getSize() == null) {
                this.itemSize.setText("? MB");
            } else {
                this.itemSize.setText("0KB / " + getFileSize(itemTitle.getContext(), video.getSize()));
            }
        }

        // Save uses the listType argument, while Share uses the adapter's list type; Discard and
        // Delete are shown in opposite cases of whether the file exists.
        itemSave.setVisibility(listType == DownloadsFragment.LIST_FOUND && !isDownloading ? View.VISIBLE : View.GONE);
        itemDiscard.setVisibility(videoFile.exists() ? View.GONE : View.VISIBLE);
        itemPause.setVisibility(isDownloading ? View.VISIBLE : View.GONE);
        itemDelete.setVisibility(videoFile.exists() ? View.VISIBLE : View.GONE);
        itemShare.setVisibility(videoFile.exists() && adapter.getListType() == DownloadsFragment.LIST_DOWNLOADED ? View.VISIBLE : View.GONE);

        if (!TextUtils.isEmpty(video.getPath())) {
            try {
                File storageDir = DownloadManager.prepareTargetDirectory();
                File f;
                // The thumbnail directory must exist or be creatable before Picasso loads from it.
                boolean success = (storageDir.exists() || storageDir.mkdir() || storageDir.createNewFile());
                if (success) {
                    f = new File(storageDir, video.getThumbFileName());
                    Picasso.get()
                            .load(f)
                            .placeholder(R.drawable.video_placeholder)
                            .into(itemSnapshot);
                } else {
                    // Falls back to the placeholder after clearing any bitmap, resource or
                    // drawable left from an earlier binding.
                    itemSnapshot.setImageBitmap(null);
                    itemSnapshot.setImageResource(0);
                    itemSnapshot.setImageDrawable(null);
                    itemSnapshot.setImageResource(R.drawable.video_placeholder);
                }
            } catch (Exception e) {
                e.printStackTrace();
                itemSnapshot.setImageBitmap(null);
                itemSnapshot.setImageResource(0);
                itemSnapshot.setImageDrawable(null);
                itemSnapshot.setImageResource(R.drawable.video_placeholder);
            }
        } else {
            // A video with no saved path gets only the placeholder.
            itemSnapshot.setImageBitmap(null);
            itemSnapshot.setImageResource(0);
            itemSnapshot.setImageDrawable(null);
            itemSnapshot.setImageResource(R.drawable.video_placeholder);
        }
    }

    @Override
    public void onClick(View v) {
        // Does nothing until bindVideo has set a video.
        if (video == null) return;

        switch (v.getId()) {
            case R.id.video_item_layout:
                try {
                    Utils.showVideo(v.getContext(), video);
                } catch (Exception e) {
                    Timber.e("Could not show video: " + e.getMessage());
                    e.printStackTrace();
                    Utils.showToast(v.getContext(), R.string.toast_action_error);
                }
                break;

            case R.id.video_save:
                saveVideo(v.getContext(), 1, video);
                // Rebinding every row updates Save and Pause to the new download state.
                adapter.notifyDataSetChanged();
                break;

            case R.id.video_pause:
                // Stops the running download, then refreshes rows so Pause disappears.
                DownloadManager.stop();
                adapter.notifyDataSetChanged();
                break;

            case R.id.video_discard:
                // Discard and Delete differ only in the wording of the confirmation dialog.
                deleteVideo(v.getContext(), true);
                break;

            case R.id.video_delete:
                deleteVideo(v.getContext(), false);
                break;

            case R.id.video_share:
                try {
                    Utils.shareVideo(v.getContext(), video);
                } catch (Exception e) {
                    Timber.e("Could not share video: " + e.getMessage());
                    Utils.showToast(v.getContext(), R.string.toast_action_error);
                }
                break;
        }
    }

    /**
     * Starts downloading the given video item, stopping a running download service first; the
     * retry keeps that video even if this holder is bound to another one meanwhile
     */
    private void saveVideo(final Context ctx, final int passes, final Video video) {
        // Passes start at 1, so at most two attempts run: a third call returns at once and gives
        // up.
        if (3 == passes) return;

        if (DownloadManager.isServiceRunning(DownloadManager.class, ctx.getApplicationContext())) {
            // A running service is stopped first, and the retry waits for its destroyed callback
            // rather than starting a second service.
            DownloadManager.stop();
            DownloadManager.setOnServiceDestroyedListener(new DownloadManager.onServiceDestroyed() {
                @Override
                public void onDownloadManagerDestroyed() {
                    saveVideo(ctx, passes + 1, video);
                }
            });
        } else {
            // Hands every field the service needs in extras and starts it on the application
            // context, which outlives this row.
            Intent intent = BrowserApp.getDownloadService();
            intent.putExtra("id", video.getId());
            intent.putExtra("link", video.getUrl());
            intent.putExtra("name", video.getTitle());
            intent.putExtra("type", video.getSimpleType());
            intent.putExtra("size", video.getSize());
            intent.putExtra("page", video.getWebsite());
            intent.putExtra("chunked", video.getChunked());
            intent.putExtra("website", video.getWebsite());
            ctx.getApplicationContext().startService(intent);

            // Tells other listeners that this video began downloading.
            EventBus.getDefault().post(new EvVideoStartedDownloading(video));
        }
    }

    /**
     * Delete the current video item, asking for confirmation first if it has a file path
     */
    private void deleteVideo(final Context context, boolean discard) {
        // Only a video with a non-empty saved path is confirmed first; one without a path is
        // deleted at once.
        String filePath = video.getPath();
        if (filePath != null && !filePath.isEmpty()) {
            new AlertDialog.Builder(context)
                    .setTitle(discard ? R.string.video_alert_discard_title : R.string.video_alert_delete_title)
                    .setMessage(discard ? R.string.video_alert_discard_text : R.string.video_alert_delete_text)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog's positive button runs the same deletion as the no-path
                            // case.
                            actuallyDelete();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else {
            actuallyDelete();
        }
    }

    /**
     * Removes every trace of the bound video in order: running download, file, database row, list
     * row, thumbnail, then the deleted event.
     */
    private void actuallyDelete() {
        // Stops the download when this video is the one in progress, before its file is removed.
        if (video.getTitle().equals(DownloadManager.getNameOfCurrentDownload(activity))) {
            DownloadManager.stop();
        }

        // Delete file from device
        String filePath = video.getPath();
        if (filePath != null && !filePath.isEmpty()) {
            new File(video.getPath()).delete();
        } else { // Maybe download did not finish, video is still marked as "found"
            String destinationDir = DownloadManager.getDownloadFolder();
            // Without a saved path the file is sought under the same title.type name that
            // bindVideo checks.
            File videoFile = new File(destinationDir, video.getTitle() + "." + video.getSimpleType());
            if (videoFile.exists()) {
                videoFile.delete();
            }
        }

        // Delete from database
        Db.Videos.delete(video.getId());

        // Delete from recycler view
        adapter.onItemRemoved(video);

        // Delete snapshot
        try {
            // Thumbnail removal failures are swallowed, so the deleted event is still posted.
            File storageDir = DownloadManager.prepareTargetDirectory();

            File file = new File(storageDir, video.getThumbFileName());
            if (file.exists()) {
                file.delete();
            }

        } catch (Exception e) {
            // ignore
        }

        EventBus.getDefault().post(new EvVideoDeleted(video));
    }

    /**
     * Formats a byte count as a short size string such as "1.2 MB"; callers check for null first,
     * since a null Long cannot be unboxed.
     */
    private String getFileSize(Context context, Long sizeInBytes) {
        return Formatter.formatShortFileSize(context, sizeInBytes);
    }
}
