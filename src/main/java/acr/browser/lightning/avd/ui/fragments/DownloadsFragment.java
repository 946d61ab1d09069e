/*
 * Shows the app's videos in a RecyclerView with two tabs, found and downloaded, each labelled with
 * a count read from Db. Two event buses feed it. The Otto bus is registered from onResume to
 * onPause and carries sync, added-video and empty-list events. EventBus is registered for the
 * lifetime of the view and carries download started, finished and deleted events. While a download
 * runs, a Tracking runnable on the main handler redraws the list every second. The fragment also
 * sets static DownloadManager failure listeners, which stop the download and show a dialog, and
 * clears them in onDestroy.
 */
package acr.browser.lightning.avd.ui.fragments;

import acr.browser.lightning.R;
import acr.browser.lightning.avd.download_feature.DownloadManager;
import acr.browser.lightning.avd.models.events.DownloadsEmpty;
import acr.browser.lightning.avd.models.events.EvVideoDeleted;
import acr.browser.lightning.avd.models.events.EvVideoDownloaded;
import acr.browser.lightning.avd.models.events.EvVideoFound;
import acr.browser.lightning.avd.models.events.EvVideoStartedDownloading;
import acr.browser.lightning.avd.models.events.NotificationHandledEvent;
import acr.browser.lightning.avd.models.events.VideoDownloadedEvent;
import acr.browser.lightning.avd.models.events.VideosSynced;
import acr.browser.lightning.avd.providers.BusProvider;
import acr.browser.lightning.avd.ui.adapters.VideosAdapter;
import acr.browser.lightning.avd.utils.Constants;
import acr.browser.lightning.avd.utils.Db;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixmevan.videodownloader.helpers.HMopubNativeAd;
import com.squareup.otto.Subscribe;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class DownloadsFragment extends Fragment {
  /**
   * Built from the DOWNLOADS ordinal in Constants.FRAGMENTS, so reordering that enum changes the
   * tag.
   */
  public static final String TAG = "NAVIGATION" + Constants.FRAGMENTS.DOWNLOADS.ordinal();
  /**
   * Values handed to VideosAdapter.setListType and compared in selectTab.
   */
  public static final int LIST_FOUND = 0, LIST_DOWNLOADED = 1;
  private TextView tabFound, tabDownloaded;
  private View emptyLayout;
  private VideosAdapter mOriginalAdapter;
  private Handler mainHandler;
  private Tracking tracking;
  /**
   * Starts at -1, which matches neither list, so the first selectTab(LIST_FOUND) in onViewCreated
   * is not skipped by its early return.
   */
  private int mAlreadySelectedList = -1;
  HMopubNativeAd mMopubNativeAdHelper;
  private String nativeAdUnit = "";

  /**
   * Stops DownloadManager, then uses runOnUiThread so the dialog is shown on the main thread even
   * if the callback arrives on another thread.
   */
  private DownloadManager.onDownloadFailExceptionListener mDownloadFailedCallback =
      new DownloadManager.onDownloadFailExceptionListener() {
        @Override public void onDownloadFailException(String message) {
          DownloadManager.stop();
          getActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
              new AlertDialog.Builder(getActivity()).setMessage(R.string.failed_to_download)
                  .setNeutralButton("OK", null)
                  .create()
                  .show();
            }
          });
        }
      };

  /**
   * Same pattern as the failure listener: stop the download, then show the link-not-found dialog
   * on the main thread.
   */
  private DownloadManager.OnLinkNotFoundListener mDownloadLinkNotFoundCallback = new DownloadManager.OnLinkNotFoundListener() {
    @Override public void onLinkNotFound() {
      DownloadManager.stop();
      getActivity().runOnUiThread(new Runnable() {
        @Override public void run() {
          new AlertDialog.Builder(getActivity()).setMessage(R.string.link_not_found)
              .setNeutralButton("OK", null)
              .create()
              .show();
        }
      });
    }
  };

  public static DownloadsFragment newInstance() {
    return new DownloadsFragment();
  }

  @Override public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    // Posted on every attach, before onResume registers this fragment with the Otto bus.
    BusProvider.getBus().post(new NotificationHandledEvent());
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_downloads, container, false);
  }

  @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // EventBus stays registered from view creation until onDestroyView, unlike the Otto bus, which
    // is tied to resume and pause.
    EventBus.getDefault().register(this);

    nativeAdUnit = getString(R.string.mopub_native);
    mMopubNativeAdHelper = new HMopubNativeAd();

    // Bound to the main looper, so each postDelayed in Tracking runs on the UI thread, where it
    // can touch the adapter.
    mainHandler = new Handler(Looper.getMainLooper());
    tracking = new Tracking();
    tabFound = view.findViewById(R.id.tabFound);
    tabDownloaded = view.findViewById(R.id.tabDownloaded);
    RecyclerView recyclerView = view.findViewById(R.id.downloads_recycler_view);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
    recyclerView.setHasFixedSize(false);
    mOriginalAdapter = new VideosAdapter(getActivity());

    // The ad helper takes both the RecyclerView and the adapter, so the adapter must exist first;
    // onDestroy releases the helper.
    mMopubNativeAdHelper.init(getActivity(), recyclerView, mOriginalAdapter, nativeAdUnit);

    emptyLayout = view.findViewById(R.id.downloads_empty);
    // Each change to the adapter repeats this rule: the empty layout is hidden when there is at
    // least one item and shown when there are none.
    emptyLayout.setVisibility((mOriginalAdapter.getItemCount() > 0) ? View.GONE : View.VISIBLE);
    updateCounts();
    tabFound.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        selectTab(LIST_FOUND);
      }
    });
    tabDownloaded.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        selectTab(LIST_DOWNLOADED);
      }
    });
    selectTab(LIST_FOUND);
    // Static listeners replaced on each view creation and reset to null in onDestroy.
    DownloadManager.setOnDownloadFailExceptionListener(mDownloadFailedCallback);
    DownloadManager.setOnLinkNotFoundListener(mDownloadLinkNotFoundCallback);
  }

  @Override public void onResume() {
    super.onResume();

    try {
      BusProvider.getBus().register(this);
    } catch (Exception e) {
      Timber.e("Bus Register Error: " + e.getMessage());
    }

    // Polling resumes only if the download service is running; otherwise any pending Tracking
    // callback is removed and the list is redrawn once.
    if (DownloadManager.isServiceRunning(DownloadManager.class, getActivity().getApplicationContext())) {
      startTracking();
    } else {
      stopTracking();
    }
  }

  @Override public void onPause() {
    super.onPause();

    // Otto handlers below therefore fire only while the fragment is resumed.
    try {
      BusProvider.getBus().unregister(this);
    } catch (Exception e) {
      Timber.e("Bus Unregister Error: " + e.getMessage());
    }
    stopTracking();
  }

  @Override public void onDetach() {
    super.onDetach();
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    EventBus.getDefault().unregister(this);
    System.out.println("BUS :: eventbus :: DownloadsFragment unregistered");
    // Polling may have been started while paused, when onPause could not stop it.
    mainHandler.removeCallbacks(tracking);
  }

  @Override public void onDestroy() {
    super.onDestroy();
    mMopubNativeAdHelper.destroy();

    // Clears the two static DownloadManager listeners set in onViewCreated.
    DownloadManager.setOnDownloadFailExceptionListener(null);
    DownloadManager.setOnLinkNotFoundListener(null);
  }

  @Subscribe public void onDownloadsSynced(VideosSynced event) {
    if (event == null) {
      Timber.e("Failed VideosSynced event: null");
      return;
    }

    Timber.e("VideosSynced event: " + event.synced);

    // A false sync is only logged; the list is reloaded only when synced is true.
    if (event.synced) {
      mOriginalAdapter.refreshItems();
      emptyLayout.setVisibility((mOriginalAdapter.getItemCount() > 0) ? View.GONE : View.VISIBLE);
      updateCounts();
    }
  }

  @Subscribe public void onVideoDownloadedEvent(VideoDownloadedEvent event) {
    if (event == null) {
      Timber.e("Failed Video Downloaded event: null");
      return;
    }

    Timber.e("Video added event");

    if (event.video != null) {
      // Appends the single new video instead of reloading the whole list, then updates the empty
      // view and the tab counts.
      mOriginalAdapter.addItem(event.video);
      emptyLayout.setVisibility((mOriginalAdapter.getItemCount() > 0) ? View.GONE : View.VISIBLE);
      updateCounts();
    }
  }

  @Subscribe public void onDownloadsEmpty(DownloadsEmpty event) {
    if (event == null) {
      Timber.e("Failed DownloadsEmpty event: null");
      return;
    }

    Timber.i("DownloadsEmpty");
    // Shows the empty layout whatever the adapter currently holds; only the tab counts are re-read
    // from Db.
    emptyLayout.setVisibility(View.VISIBLE);

    updateCounts();
  }

  /**
   * Only logs; the found-video event changes nothing here.
   */
  @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN) public void onVideoExists(EvVideoFound event) {
    System.out.println("VIDEO :: eventbus :: DownloadsFragment");
    System.out.println("BUS :: eventbus :: DownloadsFragment");
  }

  @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN) public void onVideoStartedDownloading(EvVideoStartedDownloading event) {
    // Begins the one-second redraw loop for the download in progress.
    startTracking();
  }

  @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN) public void onVideoDownloaded(EvVideoDownloaded event) {
    if (mOriginalAdapter != null) {
      // Reloads the list from its source, then ends polling; stopTracking also posts one last
      // redraw so the finished state is shown.
      mOriginalAdapter.refreshItems();
      emptyLayout.setVisibility((mOriginalAdapter.getItemCount() > 0) ? View.GONE : View.VISIBLE);
      updateCounts();
    }

    stopTracking();
  }

  @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN) public void onVideoDeleted(EvVideoDeleted event) {
    // The adapter is not reloaded here; only the empty layout and the counts are updated.
    emptyLayout.setVisibility((mOriginalAdapter.getItemCount() > 0) ? View.GONE : View.VISIBLE);
    updateCounts();
  }

  private void selectTab(int toSelect) {
    // Re-selecting the current tab does nothing, so the adapter is not reset on a repeated click.
    if (mAlreadySelectedList == toSelect) return;

    mAlreadySelectedList = toSelect;

    // Any other value leaves the tab highlight unchanged but is still passed to the
    // adapter.
    switch (toSelect) {
      case LIST_FOUND:
        tabFound.setSelected(true);
        tabDownloaded.setSelected(false);
        break;
      case LIST_DOWNLOADED:
        tabFound.setSelected(false);
        tabDownloaded.setSelected(true);
        break;
    }

    if (mOriginalAdapter != null) mOriginalAdapter.setListType(toSelect);
    emptyLayout.setVisibility((mOriginalAdapter.getItemCount() > 0) ? View.GONE : View.VISIBLE);
  }

  private void updateCounts() {
    // Each label is the string resource followed by the count in brackets, e.g. a label of "Found"
    // and 3 found videos gives "Found (3)".
    tabFound.setText(getString(R.string.tab_found) + " (" + Db.Videos.countFound() + ")");
    tabDownloaded.setText(getString(R.string.tab_downloaded) + " (" + Db.Videos.countDownloaded() + ")");
  }

  public void startTracking() {
    // Removing any pending Tracking first keeps a single self-reposting chain, so calling this
    // twice does not double the redraw rate.
    stopTracking();
    // runOnUiThread runs Tracking at once when already on the main thread, otherwise posts it;
    // either way it then reschedules itself.
    getActivity().runOnUiThread(tracking);
  }

  public void stopTracking() {
    // Cancels the next scheduled Tracking run, then posts one final redraw when the list is not
    // empty.
    mainHandler.removeCallbacks(tracking);
    getActivity().runOnUiThread(new Runnable() {
      @Override public void run() {
        if (mOriginalAdapter != null && mOriginalAdapter.getItemCount() > 0) {
          mOriginalAdapter.notifyDataSetChanged();
        }
      }
    });
  }

  /**
   * Redraws the list when it has items and then reposts itself 1000 ms later; nothing inside stops
   * it, so only removeCallbacks on mainHandler ends the loop.
   */
  class Tracking implements Runnable {
    @Override public void run() {
      if (mOriginalAdapter != null && mOriginalAdapter.getItemCount() > 0)
        mOriginalAdapter.notifyDataSetChanged();
      mainHandler.postDelayed(this, 1000);
    }
  }
}
