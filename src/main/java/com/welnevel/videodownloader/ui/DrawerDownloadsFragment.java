/*
 * Shows a drawer list with two sections, the host activity's pending downloads and the downloads
 * returned by a content-provider query, joined in a MergeAdapter with a header row per section and
 * an empty-state row in place of an empty pending section. onActivityCreated loads the cursor and
 * the pending adapter, then builds the list. Two DataSetObservers rebuild it when a section's
 * count changes between zero and non-zero. A RefreshHandler, queued in onResume and cancelled in
 * onPause and onDestroy, refreshes the list once a second and keeps retrying the cursor load while
 * it has failed. Item clicks are routed by view id or view type.
 */
package com.welnevel.videodownloader.ui;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.canelmas.let.AskPermission;
import com.welnevel.videodownloader.adapter.DownloadsListAdapter;
import com.welnevel.videodownloader.adapter.merge.MergeAdapter;
import com.welnevel.videodownloader.providers.downloads.DownloadsQuery;
import com.welnevel.videodownloader.providers.downloads.ui.DownloadItem;
import com.welnevel.videodownloader.providers.downloads.ui.DownloadsCursorAdapter;
import com.welnevel.videodownloader.view.DownloadView;

import java.lang.ref.WeakReference;

import videodownloader.R;

public class DrawerDownloadsFragment extends BaseFragment
    implements AdapterView.OnItemClickListener {

  ListView listView;
  /**
   * Holds the fragment only through a WeakReference, so a queued refresh message does not by
   * itself keep the fragment reachable.
   */
  public RefreshHandler refreshHandler = new RefreshHandler(this);
  /**
   * Stays null while the downloads query returns no cursor; RefreshHandler retries the load on
   * each tick until this is set.
   */
  @Nullable DownloadsCursorAdapter downloadsAdapter;
  private DownloadsListAdapter adapter;

  /**
   * A details dialog requested while the fragment was not resumed; onResume shows it once and
   * clears it.
   */
  private DownloadView pendingDownloadView;

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_downloads_sliding, container, false);
    listView = (ListView) view.findViewById(R.id.fragment_downloads_sliding_list);
    listView.setOnItemClickListener(this);

    return view;
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Both adapters must be loaded before rebuildList, because it chooses between an adapter and
    // an empty row from their counts.
    loadDownloadsCursor();
    loadAdapter();

    rebuildList();
  }

  private void loadAdapter() {
    // The host must be a MainActivity, or this cast throws ClassCastException.
    adapter = ((MainActivity) getActivity()).getPendingDownloads().getAdapter();
    adapter.registerDataSetObserver(adapterObserver);
  }

  /**
   * Separate method so the cursor can be loaded again later if it was not available at first.
   */
  final void loadDownloadsCursor() {
    DownloadsQuery query =
        new DownloadsQuery(getActivity().getContentResolver(), getActivity().getPackageName());
    Cursor downloadsCursor =
        query.query(new DownloadsQuery.QueryBuilder().setIncludeAll(true));
    // A null cursor leaves downloadsAdapter null, and RefreshHandler tries the query again later.
    if (downloadsCursor != null) {
      downloadsAdapter = new DownloadsCursorAdapter(getActivity(), downloadsCursor);
      downloadsAdapter.registerDataSetObserver(downloadsObserver);
    }
  }

  @Override public void onResume() {
    super.onResume();
    // scheduleRefresh does nothing while a refresh message is already queued, so repeated resumes
    // never start a second message chain.
    refreshHandler.scheduleRefresh(1000);

    if (pendingDownloadView != null) {
      pendingDownloadView.showDetailsDialog();
    }
    pendingDownloadView = null;
  }

  @Override public void onPause() {
    super.onPause();
    refreshHandler.cancelRefresh();
  }

  @Override public void onDestroy() {
    super.onDestroy();

    // Closing out the cursor with changeCursor(null) after unregistering keeps the observer from
    // rebuilding a list that is being torn down.
    if (downloadsAdapter != null && downloadsObserver != null) {
      downloadsAdapter.unregisterDataSetObserver(downloadsObserver);
      downloadsAdapter.changeCursor(null);
    }

    if (adapter != null && adapterObserver != null) {
      adapter.unregisterDataSetObserver(adapterObserver);
    }

    refreshHandler.cancelRefresh();
  }

  /**
   * Builds a new MergeAdapter on every call, in a fixed order: ready header, pending adapter or
   * its empty row, downloaded header, downloads section. The empty row is a fixed view rather than
   * adapter data, so showing or hiding it needs a full rebuild.
   */
  final void rebuildList() {
    MergeAdapter adapterManager = new MergeAdapter();

    adapterManager.addView(
        createHeaderView(getString(R.string.drawer_downloads_ready), listView));

    if (adapter == null || adapter.getCount() == 0) {
      adapterManager.addView(createEmptyView(R.string.no_pending_downloads, listView));
    } else {
      adapterManager.addAdapter(adapter);
    }

    adapterManager.addView(
        createHeaderView(getString(R.string.drawer_downloads_downloaded), listView));

    if (downloadsAdapter == null || downloadsAdapter.getCount() != 0) {
      adapterManager.addAdapter(downloadsAdapter);
    } else {
      adapterManager.addView(createEmptyView(R.string.no_downloads, listView));
    }

    listView.setAdapter(adapterManager);
  }

  private View createHeaderView(@StringRes String headerText, ViewGroup parent) {
    TextView textView = (TextView) LayoutInflater.from(getActivity())
        .inflate(R.layout.view_drawer_header, parent, false);
    textView.setText(headerText);
    return textView;
  }

  private View createEmptyView(@StringRes int headerText, ViewGroup parent) {
    TextView textView = (TextView) LayoutInflater.from(getActivity())
        .inflate(R.layout.listitem_empty_view_no_downloads, parent, false);
    textView.setText(headerText);
    return textView;
  }

  @Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    // Clicks on the save or options buttons arrive with the button as the view; the row is reached
    // through two getParent calls, so this depends on the row layout's nesting.
    if (view.getId() == R.id.download_save) {
      saveDownload((DownloadView) view.getParent().getParent());
    } else if (view.getId() == R.id.download_options) {
      ((DownloadItem) view.getParent().getParent()).showOptionsMenu();
    } else if (view instanceof DownloadView) {
      showDownloadDialog((DownloadView) view);
    } else if (view instanceof DownloadItem) {
      openFileIntent((DownloadItem) view);
    }
  }

  /**
   * Each of these three click targets carries the let library's AskPermission annotation for
   * external storage writes.
   */
  @AskPermission("android.permission.WRITE_EXTERNAL_STORAGE")
  void openFileIntent(DownloadItem view) {
    view.openFile();
  }

  @AskPermission("android.permission.WRITE_EXTERNAL_STORAGE")
  void saveDownload(DownloadView downloadView) {
    downloadView.saveDefault();
  }

  @AskPermission("android.permission.WRITE_EXTERNAL_STORAGE")
  void showDownloadDialog(DownloadView downloadView) {
    // If the fragment is not resumed, the view is kept in pendingDownloadView and the dialog is
    // shown on the next onResume.
    if (isResumed()) {
      downloadView.showDetailsDialog();
    } else {
      pendingDownloadView = downloadView;
    }
  }

  private DataSetObserver adapterObserver = new DataSetObserver() {
    // Starts at 0, so the first change to a non-zero count triggers a rebuild. For example, counts
    // 0→3 rebuild, 3→5 do not, and 5→0 rebuild again.
    private int lastCount;

    @Override public void onChanged() {
      int newCount = adapter.getCount();
      if ((lastCount == 0 && newCount != 0) || (newCount == 0 && lastCount != 0)) {
        // Rebuild list so the empty views are shown/hidden.
        rebuildList();
      }
      lastCount = newCount;
    }
  };

  private DataSetObserver downloadsObserver = new DataSetObserver() {
    // Same zero/non-zero transition tracking as adapterObserver, applied to the downloads cursor
    // adapter.
    private int lastCount;

    @Override public void onChanged() {
      super.onChanged();
      int newCount = downloadsAdapter.getCount();
      if ((lastCount == 0 && newCount != 0) || (newCount == 0 && lastCount != 0)) {
        // Rebuild list so the empty views are shown/hidden.
        rebuildList();
      }
      lastCount = newCount;
    }
  };

  static class RefreshHandler extends Handler {

    private static final int MESSAGE_REFRESH = 42;

    private long refreshIntervalMs;
    private WeakReference<DrawerDownloadsFragment> fragmentRef;

    public RefreshHandler(DrawerDownloadsFragment fragment) {
      fragmentRef = new WeakReference<>(fragment);
    }

    @UiThread boolean isRefreshScheduled() {
      return hasMessages(MESSAGE_REFRESH);
    }

    /**
     * The interval is stored once here and reused by handleMessage for every later tick, so the
     * 1000 ms from onResume keeps the refresh at one per second.
     */
    @UiThread void scheduleRefresh(long refreshIntervalMs) {
      if (!isRefreshScheduled()) {
        this.refreshIntervalMs = refreshIntervalMs;

        removeMessages(MESSAGE_REFRESH);

        sendEmptyMessageDelayed(MESSAGE_REFRESH, this.refreshIntervalMs);
      }
    }

    @UiThread void cancelRefresh() {
      removeMessages(MESSAGE_REFRESH);
    }

    @Override public void handleMessage(Message msg) {
      DrawerDownloadsFragment fragment = fragmentRef.get();
      if (fragment != null) {
        // Notifying the list's current adapter makes the rows redraw from their data on every
        // tick.
        BaseAdapter adapter = (BaseAdapter) fragment.listView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        // The next tick is queued before the cursor retry, so the chain continues whether or not
        // the retry succeeds; only cancelRefresh stops it.
        sendEmptyMessageDelayed(MESSAGE_REFRESH, refreshIntervalMs);

        if (fragment.downloadsAdapter == null) {
          // Downloads adapter could not be set up on initial load, so try again.
          fragment.loadDownloadsCursor();
          // The list is rebuilt only once a cursor is obtained, so the downloads section is built
          // with a real adapter.
          if (fragment.downloadsAdapter != null) {
            // Rebuild the list.
            fragment.rebuildList();
          }
        }
      }
    }
  }
}
