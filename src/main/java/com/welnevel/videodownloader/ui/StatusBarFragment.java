/*
 * Shows a status bar whose downloads button carries a badge for completed and pending downloads of
 * the host activity. The host must implement DownloadSource, because onActivityCreated casts it
 * and stores a weak reference. onResume then registers an observer on the download list and
 * refreshes at once; onPause removes the observer. onActivityCreated also creates the new-download
 * balloon, and hideBalloons dismisses it together with the saved-button popup.
 */
package com.welnevel.videodownloader.ui;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.myboyfriendisageek.videocatcher.demo.R;
import com.welnevel.videodownloader.download.DownloadInfo;
import com.welnevel.videodownloader.download.DownloadSource;
import com.welnevel.videodownloader.view.BadgeImageButton;
import com.welnevel.videodownloader.view.PopupBalloon;
import com.welnevel.videodownloader.view.SavedDownloadImageButton;

import java.lang.ref.WeakReference;

public class StatusBarFragment extends Fragment {
    /**
     * This reference is set in onActivityCreated and read with get() without a null check in
     * onChanged, onResume and onPause.
     */
    WeakReference<DownloadSource> activityRef;

    BadgeImageButton downloadsButton;
    PopupBalloon balloon;

    private SavedDownloadImageButton savedButton;
    private TextView titleView;
    private StatusClickListener clickListener = new StatusClickListener(this);
    private DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            int completed = 0;
            // size counts all downloads; the loop below counts only the completed ones.
            final int size = activityRef.get().getDownloads().size();

            for (final DownloadInfo downloadInfo : activityRef.get().getDownloads()) {
                if (downloadInfo.isCompleted()) {
                    completed++;
                }
            }

            // For example, 2 of 5 completed gives a badge of 2 and 3 with the normal icon, and 5
            // of 5 gives the full icon. With 0 completed the badge is removed.
            if (completed > 0) {
                downloadsButton.setBadgeCount(completed, size - completed);
                if (completed == size) {
                    downloadsButton.setImageResource(R.drawable.ic_action_downloads_full);
                } else {
                    downloadsButton.setImageResource(R.drawable.ic_action_downloads);
                }
            } else {
                downloadsButton.setBadgeCount(BadgeImageButton.BADGE_NONE);
                downloadsButton.setImageResource(R.drawable.ic_action_downloads);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflating with a null parent means the root element's layout_ attributes are not
        // applied.
        final View view = inflater.inflate(R.layout.fragment_status, null);

        // The whole bar and the downloads button share one listener.
        view.setOnClickListener(clickListener);

        titleView = (TextView) view.findViewById(R.id.title);
        downloadsButton = (BadgeImageButton) view.findViewById(R.id.button_downloads);
        savedButton = (SavedDownloadImageButton) view.findViewById(R.id.button_saved);

        downloadsButton.setOnClickListener(clickListener);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The balloon is built here rather than in onCreateView because it needs the activity as
        // its context.
        balloon = new PopupBalloon(getActivity()).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0F).setText(R.string.balloon_new_download);

        setActivity((DownloadSource) getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        activityRef.get().getDownloads().getObservable().registerDataSetObserver(dataObserver);

        // Registering does not trigger onChanged, so the badge is refreshed once by hand to match
        // the current list.
        dataObserver.onChanged();
    }

    @Override
    public void onPause() {
        super.onPause();

        // This mirrors the registration in onResume, so the observer is only attached while the
        // fragment is resumed.
        activityRef.get().getDownloads().getObservable().unregisterDataSetObserver(dataObserver);
    }

    /**
     * Each popup is dismissed only if it is showing.
     */
    public void hideBalloons(float downScale) {
        if (balloon.isShowing()) {
            balloon.dismiss();
        }
        if (savedButton.getPopup().isShowing()) {
            savedButton.getPopup().dismiss();
        }
    }

    public void refreshBalloon() {
        if (balloon.isShowing()) {
            balloon.update();
        }
    }

    private void setActivity(DownloadSource activity) {
        activityRef = new WeakReference<DownloadSource>(activity);
    }
}
