/*
 * Shows one download as a list row or dialog body and keeps it in step with a Download object
 * whose getters may throw RemoteException. setDownload binds a download and fills the fixed parts
 * (title, mime, icon, date), then refresh reads the current state and updateState redraws status
 * text, colours, progress pie, ETA and buttons, using lastState and destinationPath so that most
 * work runs only when the state or save destination changed. Click handlers act on the same
 * download to save or cancel saving, delete, retry through a DownloadTask, send or open the file,
 * and then close an optional host dialog.
 */
package com.welnevel.videodownloader.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.RemoteException;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.BindColor;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mopub.mobileads.MoPubView;
import com.welnevel.videodownloader.App;
import com.welnevel.videodownloader.Download;
import com.welnevel.videodownloader.DownloadEvents;
import com.welnevel.videodownloader.preferences.Preferences;
import com.welnevel.videodownloader.ui.AdManager;
import com.welnevel.videodownloader.ui.DownloadDetailsFragment;
import com.welnevel.videodownloader.ui.MainActivity;
import com.welnevel.videodownloader.ui.ProgressViewPieView;
import com.welnevel.videodownloader.util.ClipboardLongClickListener;
import com.welnevel.videodownloader.util.DownloadTask;
import com.welnevel.videodownloader.util.FormatUtils;
import com.welnevel.videodownloader.util.LaunchIntents;
import com.welnevel.videodownloader.util.MimeIcons;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.StatusLine;
import org.apache.http.message.BasicHeader;
import org.ocpsoft.prettytime.PrettyTime;

import videodownloader.R;

public class DownloadView extends LinearLayout implements OnClickListener {

  private static final String TAG = "DownloadView";

  /**
   * Views filled by the binder; those marked Nullable may be absent from a given layout and are
   * checked before each use, while mIcon and mStatus are required.
   */
  @Bind(R.id.download_icon) ImageView mIcon;
  @Nullable @Bind(R.id.download_progress) ProgressViewPieView mProgressPie;
  @Nullable @Bind(R.id.download_title) TextView mTitle;
  @Nullable @Bind(R.id.download_speed) TextView mSpeed;
  @Bind(R.id.download_status) TextView mStatus;
  @Nullable @Bind(R.id.download_mimetype) TextView mMime;
  @Nullable @Bind(R.id.download_save) Button mDownloadSaveButton;
  @BindColor(R.color.download_item_status_ok) protected int mColorComplete;
  @BindColor(R.color.download_item_status_error) protected int mColorError;
  @Nullable @Bind(R.id.title_container) ViewGroup mTitleContainer;
  @Nullable @Bind(R.id.download_adstub) ViewStub mAdStub;
  @Nullable @Bind(R.id.download_date) TextView mDate;
  @Nullable @Bind(R.id.download_destination) TextView mDestination;
  @Nullable @Bind(R.id.download_eta) TextView mETA;
  @Nullable @Bind(R.id.button_tryagain) Button mTryAgain;
  @Nullable @Bind(R.id.button_save) Button mSaveButton;
  @Nullable @Bind(R.id.button_send) Button mSendButton;
  @Nullable @Bind(R.id.button_view) Button mViewButton;
  @Nullable @Bind(R.id.button_delete) Button mDeleteButton;
  @Nullable @Bind(R.id.button_share) ImageButton mShareButton;
  /**
   * Status colour read at layout time, used to restore mStatus after the complete or error
   * colours.
   */
  private int defaultTextColor;
  private PrettyTime prettyTime;
  /**
   * Reused for each ETA update; it holds the remaining milliseconds as a time since the epoch.
   */
  private Date etaTime = new Date();
  /**
   * Total size read once per bound download; 0 means unknown and disables the ETA.
   */
  private long totalSize;
  private MoPubView adView;
  private Download download;
  /**
   * Last state drawn by updateState; compared on each refresh so the work for a state runs only on
   * a change.
   */
  private int lastState;
  /**
   * Destination seen on the last update; it starts as the storage directory path when a download
   * is bound.
   */
  private String destinationPath;
  private FragmentManager fragmentManager;
  /**
   * Held weakly so the row does not keep a closed dialog alive; null when no dialog was given.
   */
  private WeakReference<DialogFragment> dialogRef;

  public DownloadView(Context context) {
    this(context, R.layout.item_download_active);
  }

  public DownloadView(Context context, @LayoutRes int layout) {
    this(context, layout, null);
  }

  /**
   * dialog may be null; dialog dismissal after save, delete or retry then does nothing.
   */
  public DownloadView(Context context, @LayoutRes int layout, DialogFragment dialog) {
    super(context);
    setupLayout(layout);
    if (dialog != null) {
      dialogRef =  new WeakReference<>(dialog);
    }
  }

  /**
   * Inflates the layout into this view and binds it, then prepares the per-row helpers. PrettyTime
   * gets the epoch as its reference, so formatting etaTime yields the remaining duration rather
   * than a time relative to now. The default text colour must be read here, before any state
   * colour is applied. The ad view is inflated only when ads are on and the layout has the stub;
   * it gets keywords and loads once a download is bound.
   */
  protected void setupLayout(@LayoutRes int layout) {
    ButterKnife.bind(this, inflate(getContext(), layout, this));
    prettyTime = new PrettyTime(new Date(0L));
    defaultTextColor = mStatus.getTextColors().getDefaultColor();
    mColorComplete = getContext().getResources().getColor(R.color.download_item_status_ok);
    mColorError = getContext().getResources().getColor(R.color.download_item_status_error);
    if (AdManager.areAdsEnabled() && mAdStub != null) {
      adView = (MoPubView) mAdStub.inflate();
      adView.setAutorefreshEnabled(true);
    }
    if(mShareButton != null){
    }
    // This button does not save directly: it reports an item click to the parent list, leaving the
    // action to the list's item click listener.
    if (mDownloadSaveButton != null) {
      mDownloadSaveButton.setOnClickListener(new OnClickListener() {
        @Override public void onClick(View view) {
          performItemClick(view);
        }
      });
    }
  }

  /**
   * Precondition: the parent is a ListView or there is none. The click is sent with position -1
   * and the view id as item id, so a listener can tell the button only by its id.
   */
  private void performItemClick(View view) {
    view.setPressed(true);
    ListView listView = (ListView) getParent();
    if (listView != null) {
      listView.performItemClick(view, -1, view.getId());
    }
  }

  private void setTitle(String title) {
    if (mTitle != null) {
      mTitle.setText(title);
    }
  }

  private void setStatus(String status) {
    if (mStatus != null) {
      mStatus.setText(status);
    }
  }

  private void setMime(String mime) {
    if (mMime != null) {
      mMime.setText(mime);
    }
  }

  /**
   * Scales a byte count onto the pie's max, e.g. max 100 with 250 of 1000 bytes gives 25; the
   * multiply runs in long before the cast. Does nothing when the total is 0 or below, which also
   * avoids dividing by zero.
   */
  private void setProgress(long progress) throws RemoteException {
    if (mProgressPie != null && download.getTotalSize() > 0) {
      int newProgress = (int) (mProgressPie.getMax() * progress / download.getTotalSize());
      if (mProgressPie.getVisibility() != VISIBLE) {
        mProgressPie.setVisibility(VISIBLE);
      }
      mProgressPie.setProgress(newProgress);
    }

  }

  /**
   * Only zero versus non-zero matters: zero hides the pie, anything else shows it on a fixed scale
   * of 100 that setProgress then fills.
   */
  private void setProgressMax(int max){
    if (mProgressPie != null) {
      if(max == 0){
        mProgressPie.setVisibility(INVISIBLE);
      }else{
        mProgressPie.setVisibility(VISIBLE);
        mProgressPie.setMax(100); // the pie always works in percent
      }
    }
  }

  /**
   * The lighting filter is applied only in layouts without a speed view; updateState clears it
   * once the download completes.
   */
  private void setIcon(int id) {
    if (mIcon != null) {
      mIcon.setImageResource(id);
      if(mSpeed == null)mIcon.setColorFilter(new LightingColorFilter(0x5f5f5f, 0x5f5f5f));
    }
  }

  private void setDate(long date) {
    if (mDate != null) {
      mDate.setText(new Date(date).toLocaleString());
    }
  }

  /**
   * Null is ignored. The fixed fields are refilled only when a different instance is passed;
   * passing the same one just refreshes the state. A RemoteException while filling stops the rest
   * of the setup, but the status colour is still reset and refresh still runs.
   */
  public void setDownload(Download newDownload) {
    if (newDownload != null) {
      if (download != newDownload) {
        download = newDownload;
        try {
          totalSize = newDownload.getTotalSize();
          if (mTitle != null) {
            mTitle.setEnabled(false);
          }
          if(mTitleContainer != null){
            ClipboardLongClickListener longClickListener = new ClipboardLongClickListener(
                    "avdFree_download",
                    newDownload.getUrl(),
                    getContext().getString(R.string.toast_copied_to_clipboard));
            mTitleContainer.setOnLongClickListener(longClickListener);
          }
          setTitle(newDownload.getUrl());
          // The long total is narrowed to int here, so only its low 32 bits decide whether the pie
          // is shown.
          setProgressMax((int)totalSize);
          setDate(newDownload.getDate());
          String type = newDownload.getMimeType();
          setIcon(MimeIcons.iconFor(type));
          setMime(type == null ? "" : type);
          lastState = -1; // forces the next update to redraw the state
          destinationPath = App.getStorageDir().getAbsolutePath();
          // Ad keywords come from the download title, and an ad is requested each time a new
          // download is bound.
          if (adView != null) {
            adView.setKeywords(download.getTitle());
            adView.loadAd();
          }
        } catch (RemoteException e) {
          Log.e(TAG, e.getMessage(), e);
        }
        // reset the status color
        setViewTextColor(mStatus, defaultTextColor);
      }
      refresh();
    }
  }

  /**
   * Precondition: setDownload must have bound a download first. A RemoteException leaves the row
   * as it was.
   */
  public void refresh() {
    int state;
    try {
      state = download.getState();
      updateState(state);
    } catch (RemoteException e) {
      Log.e(TAG, e.getMessage(), e);
    }

  }

  /**
   * Runs in a fixed order: update the destination row, redraw the status for a changed state or
   * destination, update the buttons, then show live progress for state 0 or write the built status
   * text. lastState and destinationPath are saved only at the end, because updateButtons compares
   * against the previous values; saving them earlier would hide every change from it.
   */
  private void updateState(int state) throws RemoteException {
    StringBuilder sb = new StringBuilder();
    String newDestinationPath = download.getDestination();
    // Gaining a destination shows the destination row; losing it hides the row and resets the
    // status colour.
    if (!TextUtils.equals(destinationPath, newDestinationPath)) {
      if (newDestinationPath != null) {
        if (mDestination != null) {
          ((View) mDestination.getParent()).setVisibility(VISIBLE); //show destination View
        }
        setViewText(mDestination, newDestinationPath);
      } else {
        // back to the default status color
        mStatus.setTextColor(defaultTextColor);
        if (mDestination != null) {
          ((View) mDestination.getParent()).setVisibility(GONE); //hide destination View
        }
      }
    }

    // States 1 to 4 build a status text here; other states add nothing, and when nothing changed
    // sb stays empty so the current text is kept.
    if (lastState != state || !TextUtils.equals(destinationPath, newDestinationPath)) {
      // the ETA is only shown while downloading
      if (this.mETA != null && state != 0) {
        setViewVisibility(mETA, GONE); //hide time view
      }
      switch (state) {
        case 1: // complete

          // Complete with a destination is drawn as saved: bold text, save button hidden, and
          // listeners told through notifyChanged; without one it is drawn as complete in the
          // complete colour. Both clear the icon filter, hide the pie and end with the downloaded
          // size.
          if (newDestinationPath != null) {
            sb.append(getContext().getString(R.string.download_status_saved));
            mStatus.setTypeface(null, Typeface.BOLD);
            mIcon.setColorFilter(null);
            if (mProgressPie != null) {
              mProgressPie.setVisibility(GONE);
            }
            if (mSaveButton != null) {
              mSaveButton.setVisibility(GONE);
            }
            download.notifyChanged();
          } else {
            sb.append(getContext().getString(R.string.download_status_complete));
            setViewTextColor(mStatus, mColorComplete);
            mIcon.setColorFilter(null);
            if (mProgressPie != null) {
              mProgressPie.setVisibility(GONE);
            }
          }
          sb.append(" - ").append(FormatUtils.formatSize(download.getDownloadedSize()));
          break;

        case 2: // error
          // setProgress(0) then setProgressMax(0) empties the pie and then hides it.
          setProgress(0);
          setProgressMax(0);
          setViewTextColor(mStatus, mColorError);
          sb.append(getContext().getString(R.string.download_status_error)).append(" : ");
          sb.append(download.getError());
          break;
        case 3: // deleted
          setProgress(0);
          setProgressMax(0);
          setViewTextColor(mStatus, mColorError);
          sb.append(getContext().getString(R.string.download_status_deleted));
          break;
        case 4: // copying
          // Passing the total size fills the pie to its max while copying.
          setProgress(getDownload().getTotalSize());
          sb.append(getContext().getString(R.string.download_status_copying));
          break;
        default:
          // no-op
      }
    }
    updateButtons(state);
    // In state 0 the save-download button follows the destination on every refresh, not only on a
    // change: visible with none, hidden once one is set.
    if (state == 0) {
      if (download.getDestination() == null && mDownloadSaveButton != null && mDownloadSaveButton
          .getVisibility() == GONE) {
        mDownloadSaveButton.setVisibility(VISIBLE);
      }
      if (download.getDestination() != null && mDownloadSaveButton != null && mDownloadSaveButton
          .getVisibility() == VISIBLE) {
        mDownloadSaveButton.setVisibility(GONE);
      }
      updateProgress();
    } else if (sb.length() > 0) {
      setStatus(sb.toString());
    }
    lastState = state;
    destinationPath = newDestinationPath;
  }

  /**
   * Two separate checks: a changed destination swaps the save button between cancel in red and
   * save in the default colour, then a changed state or destination sets which actions are
   * offered. Disabled buttons become INVISIBLE and keep their space, while the error and later
   * states remove buttons with GONE.
   */
  private void updateButtons(int status) throws RemoteException {
    if (mSaveButton != null) {
      String newDestinationPath = download.getDestination();
      if (destinationPath != newDestinationPath) {
        if (newDestinationPath != null) {
          setViewTextRes(mSaveButton, android.R.string.cancel);
          setViewTextColor(mSaveButton, Color.RED);
        } else {
          setViewTextRes(mSaveButton, R.string.save);
          setViewTextColor(mSaveButton, defaultTextColor);
        }
      }
      if (lastState != status || destinationPath != newDestinationPath) {
        switch (status) {
          case 0:
            setViewVisibility(mTryAgain, GONE);
            setViewEnabled(mSaveButton, true);
            setViewEnabled(mDeleteButton, true);
            setViewEnabled(mSendButton, false);
            setViewEnabled(mViewButton, false);
            break;
          case 1:
            // After completion, saving is offered only while no destination is set.
            setViewEnabled(mSaveButton, newDestinationPath == null);
            setViewEnabled(mDeleteButton, true);
            setViewEnabled(mSendButton, true);
            setViewEnabled(mViewButton, true);
            setViewVisibility(mTryAgain, GONE);
            break;
          case 2:
            setViewVisibility(mTryAgain, VISIBLE);
            setViewVisibility(mDeleteButton, VISIBLE);
            setViewVisibility(mSaveButton, GONE);
            setViewVisibility(mSendButton, GONE);
            setViewVisibility(mViewButton, GONE);
            break;
          case 3:
          case 4:
          case 5:
            setViewVisibility(mTryAgain, GONE);
            setViewVisibility(mDeleteButton, VISIBLE);
            setViewVisibility(mSaveButton, GONE);
            setViewVisibility(mSendButton, GONE);
            setViewVisibility(mViewButton, GONE);
            break;

          default:
            // no-op
        }
      }
    }

  }

  /**
   * With a total of 0 or more the pie follows the downloaded bytes and the ETA may be shown; with
   * a negative total only the text is written. Layouts without a speed view get sizes and speed in
   * one two-line status, others split them between mStatus and mSpeed.
   */
  private void updateProgress() throws RemoteException {
    long downloaded = download.getDownloadedSize();
    long speed = download.getSpeed();
    if (totalSize >= 0) {
      setProgress(downloaded);
      // ETA view
      if (this.mETA != null && speed != 0 && totalSize > 0) {
        // Remaining bytes times 1000 divided by bytes per second gives ms, e.g. 5,000,000 left at
        // 500,000 B/s is 10,000 ms. speed 0 is skipped to avoid division by zero, and an unknown
        // total size (0) has no ETA.
        long estimatedMs = (((totalSize - downloaded) * 1000) / speed);
        etaTime.setTime(estimatedMs);
        setViewText(mETA, prettyTime.format(etaTime));
        // updateState hides it on a change of state, so a reused row shows it again here.
        setViewVisibility(mETA, VISIBLE);
      }
      String states;
      if (mSpeed == null) {
        states = String
            .format("%s / %s\n%s/s", FormatUtils.formatSize(downloaded), FormatUtils.formatSize(totalSize),
                FormatUtils.formatSize(speed));
        setStatus(states);
      } else {
        states = String
            .format("%s / %s", FormatUtils.formatSize(downloaded), FormatUtils.formatSize(totalSize));
        setStatusAndSpeed(states, String.format("%s/s", FormatUtils.formatSize(speed)));
      }

    } else {
      setStatus(String
          .format("%s / %s\n%s/s", FormatUtils.formatSize(downloaded), FormatUtils.formatSize(totalSize),
              FormatUtils.formatSize(speed)));
    }

  }

  private void setStatusAndSpeed(String status, String speed) {
    if (mStatus != null) {
      mStatus.setText(status);
    }
    if (mSpeed != null) {
      mSpeed.setText(speed);
    }
  }

  /**
   * These helpers skip null views, so they can be called for views a layout may lack.
   */
  private void setViewTextColor(TextView v, int color) {
    if (v != null) {
      v.setTextColor(color);
    }
  }

  private void setViewText(TextView v, String text) {
    if (v != null) {
      v.setText(text);
    }
  }

  private void setViewTextRes(TextView textView, int textRes) {
    if (textView != null) {
      textView.setText(getContext().getString(textRes));
    }
  }

  /**
   * Disabled views are also made INVISIBLE, so a disabled button never shows but still takes its
   * space.
   */
  private void setViewEnabled(View v, boolean enabled) {
    if (v != null) {
      v.setEnabled(enabled);
      v.setVisibility(enabled ? VISIBLE : INVISIBLE);
    }
  }

  private void setViewVisibility(View v, int visibility) {
    if (v != null) {
      v.setVisibility(visibility);
    }
  }

  private Download getDownload() {
    return download;
  }

  /**
   * Dismisses only a dialog that is still referenced, visible and not already being removed;
   * dismissAllowingStateLoss skips the saved-state check, and an IllegalStateException from it is
   * swallowed.
   */
  private void dismissDialog() {
    if (dialogRef != null ) {
      DialogFragment fragment = dialogRef.get();
      if (fragment != null) {
        try {
          if (fragment.isVisible() && !fragment.isRemoving()) {
            fragment.dismissAllowingStateLoss();
          }
        } catch (IllegalStateException ignore) {
        }
      }
    }
  }


  private Uri getDownloadUri() {
    try {
      if (download.getDestination() != null) {
        return Uri.parse("file://" + download.getDestination());
      } else if (download.getFilePath() != null) {
        return Uri.parse("file://" + download.getFilePath());
      }
    } catch (RemoteException | NullPointerException ignored) {
    }
    return null;
  }

  /**
   * Publishes the download through App for the details fragment, then shows it tagged dialog in
   * one transaction that first removes any earlier dialog and is added to the back stack.
   * Precondition: the context is an AppCompatActivity. If show throws IllegalStateException, an
   * error toast is shown instead.
   */
  public void showDetailsDialog() {
    App.setCurrentDownload(download);
    DownloadDetailsFragment downloadDetails = DownloadDetailsFragment.newInstance();

    if (fragmentManager == null) {
      fragmentManager = ((AppCompatActivity) getContext()).getSupportFragmentManager();
    }

    // DialogFragment.show() will take care of adding the fragment
    // in a transaction.  We also want to remove any currently showing
    // dialog, so make our own transaction and take care of that here.
    FragmentTransaction ft = fragmentManager.beginTransaction();
    Fragment prev = fragmentManager.findFragmentByTag("dialog");
    if (prev != null) {
      ft.remove(prev);
    }
    ft.addToBackStack(null);

    // Create and show the dialog.
    try {
      downloadDetails.show(ft, "dialog");
    } catch (IllegalStateException e) {
      Toast.makeText(getContext(), R.string.toast_error, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Routes a click by view id to the same handlers the binder attaches; ids not listed are
   * ignored.
   */
  @Override public void onClick(View v){
    switch (v.getId()){
      case R.id.button_view:
        onView(v);
        break;
      case R.id.button_save:
        onSave(v);
        break;
      case R.id.button_share:
        onShare(v);
        break;
      case R.id.button_send:
        onSend(v);
        break;
      case R.id.button_delete:
        onDelete(v);
        break;
      case R.id.button_tryagain:
        onTryAgain(v);
        break;
    }
  }

  @Nullable @OnClick(R.id.button_share) protected void onShare(View v){
    FormatUtils.createMessage(getContext(), R.string.feature_share_link).show();
  }

  /**
   * The share text is the app name unless a launch intent for this package exists, in which case
   * its data string is used. Nothing is started when no file URI is available.
   */
  @Nullable @OnClick(R.id.button_send) protected void onSend(View v) {
    try {
      Intent shareIntent = new Intent(Intent.ACTION_SEND);

      String app = getContext().getString(R.string.app_name);

      Intent launchIntent = LaunchIntents.forPackage(getContext().getPackageName());
      if (launchIntent != null) {
        app = launchIntent.getDataString();
      }
      shareIntent.setType(download.getMimeType());
      shareIntent.putExtra(Intent.EXTRA_SUBJECT, download.getTitle());
      shareIntent.putExtra(Intent.EXTRA_TEXT, app);

      Uri downloadUri = getDownloadUri();
      if (downloadUri != null) {

        shareIntent.putExtra(Intent.EXTRA_STREAM, downloadUri);

        FormatUtils.startChooser(R.string.send_as, getContext(),shareIntent);
        MainActivity.onChooserShown();
      }
    } catch (RemoteException e) {
      Log.e(TAG, e.getMessage(), e);
    }
  }

  @Nullable @OnClick(R.id.button_view) protected void onView(View v){
    try {
      Uri downloadUri = getDownloadUri();
      if (downloadUri != null) {
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(downloadUri, download.getMimeType());

        // The view intent is wrapped in a chooser and passed to FormatUtils.startChooser with the
        // open-as title.
        FormatUtils.startChooser(R.string.open_as, getContext(), Intent.createChooser(view, null));
        MainActivity.onChooserShown();
      }
    } catch (RemoteException e) {
      Log.e(TAG, e.getMessage(), e);
    }
  }

  /**
   * Saves or cancels, then closes the host dialog if one was given.
   */
  @Nullable @OnClick(R.id.button_save) protected void onSave(View v){
    saveDownload();
    dismissDialog();
  }

  /**
   * Deletion and the change notice run before the dialog closes; if the remote calls fail, the
   * dialog is still closed.
   */
  @Nullable @OnClick(R.id.button_delete) protected void onDelete(View v){
    try {
      download.delete();
      download.notifyChanged();
      dismissDialog();
    } catch (RemoteException e) {
      Log.e(TAG, e.getMessage(), e);
    }
    dismissDialog();
  }

  /**
   * Without a readable URL nothing happens. Otherwise a non-cancelable progress dialog stays up
   * until the task's listener dismisses it on error or completion.
   */
  @Nullable @OnClick(R.id.button_tryagain) protected void onTryAgain(View v){
    String url;
    try {
      url = download.getUrl();
    } catch (RemoteException e) {
      Log.e(TAG, e.getMessage(), e);
      return;
    }
    final ProgressDialog progressDialog = new ProgressDialog(getContext());
    progressDialog.setMessage(getContext().getString(R.string.pleasewait));
    progressDialog.setCancelable(false);
    progressDialog.show();

    // onError shows the exception message in an alert; onComplete toasts, notifies listeners of
    // the change and closes both the progress dialog and the host dialog.
    DownloadTask downloadTask = new DownloadTask(url, new DownloadTask.DownloadListener() {
      @Override
      public void onError(Exception e) {
        progressDialog.dismiss();
        new AlertDialog.Builder(DownloadView.this.getContext()).setMessage(e.getMessage())
            .setTitle(R.string.dialog_title_error)
            .setPositiveButton(android.R.string.ok, null)
            .create()
            .show();
      }

      @Override
      public void onComplete(StatusLine statusLine) {
        Toast.makeText(DownloadView.this.getContext(), R.string.toast_download_started, Toast.LENGTH_LONG).show();
        try {
          download.notifyChanged();
        } catch (RemoteException e) {
          Log.e(TAG, e.getMessage(), e);
        }
        progressDialog.dismiss();
        dismissDialog();
      }
    });
    // Requests ask caches not to answer, and carry the cookies the WebView cookie store holds for
    // the URL, a proxy and the user agent from preferences.
    downloadTask
        .addHeader("Pragma", "no-cache")
        .addHeader("Cache-Control", "no-cache")
        .setCookie(CookieManager.getInstance().getCookie(url))
        .setProxy(WebView.getProxy())
        .setUserAgent(Preferences.getUserAgent());

    // If the download fields cannot be read, the task still runs without the X- headers.
    try {
      downloadTask.setHeaders(buildHeaders(download));
    } catch (RemoteException e) {
      Log.e(TAG, e.getMessage(), e);
    }

    downloadTask.execute();
  }

  /**
   * Save or cancel active download.
   */
  private void saveDownload() {
    // A set destination means saving is under way, so this call cancels it; otherwise a default
    // save is started.
    try {
      if (download.getDestination() != null) {
        download.setDestination(""); // cancels save process
      } else {
        saveDefault();
      }
    } catch (RemoteException e) {
      Log.e(TAG, e.getMessage(), e);
    }

  }

  /**
   * Picks a name not yet used in the download folder, sets it as the destination, and reports the
   * source URL, or the download URL when there is none, to DownloadEvents. The interstitial is
   * shown after the try, so it appears even when a remote call failed.
   */
  public void saveDefault() {

    try {
      String newName = FormatUtils.uniqueName(new File(Preferences.getDownloadFolder()), download.getFileName());
      File destinationFile = new File(Preferences.getDownloadFolder(), newName);
      download.setDestination(destinationFile.getAbsolutePath());

      String file = download.getSourceUrl();
      if (file == null) {
        file = download.getUrl();
      }

      DownloadEvents.onSaved(file);
    } catch (RemoteException e) {
      Log.e(TAG, e.getMessage(), e);
    }

    AdManager.showInterstitial(getContext(), AdManager.AdPlacement.INTERSTITIAL_DOWNLOADS);
  }

  /**
   * Adds X-Url, X-Title and X-Filename only for non-empty values, each URL-encoded, e.g. a title a
   * b becomes a+b.
   */
  private static ArrayList buildHeaders(Download download) throws RemoteException {
    ArrayList headers = new ArrayList();
    if (!TextUtils.isEmpty(download.getSourceUrl())) {
      headers.add(new BasicHeader("X-Url", URLEncoder.encode(download.getSourceUrl())));
    }
    if (!TextUtils.isEmpty(download.getTitle())) {
      headers.add(new BasicHeader("X-Title", URLEncoder.encode(download.getTitle())));
    }
    if (!TextUtils.isEmpty(download.getDestination())) {
      headers.add(new BasicHeader("X-Filename", URLEncoder.encode(download.getDestination())));
    }
    return headers;
  }
}
