/*
 * Saves a media URI received by intent, in one of two modes chosen by the SLAVE_MODE_ extra. In
 * slave mode, onCreate starts a DownloadTask right away with the passed cookies, user agent and
 * web view proxy, shows an interstitial through AdManager, and finishes from the task's callback
 * without a form. Otherwise the form is shown with its controls disabled and ProxyService is
 * bound. The controls are enabled once the DownloadBinder is connected and the interstitial is
 * ready, has failed, or five seconds have passed. Saving hands source and target URIs to the
 * binder, then shows a ready interstitial whose dismissal finishes, or finishes directly.
 */
package com.welnevel.videodownloader.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.BindString;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.welnevel.videodownloader.AppConfig;
import com.welnevel.videodownloader.DownloadBinder;
import com.welnevel.videodownloader.ProxyService;
import com.welnevel.videodownloader.preferences.Preferences;
import com.welnevel.videodownloader.utils.DownloadTask;
import com.welnevel.videodownloader.util.FormatUtils;
import com.welnevel.videodownloader.util.LaunchIntents;
import com.mopub.mobileads.MoPubView;
import com.welnevel.videodownloader.view.WebView;

import java.io.File;

import org.apache.http.StatusLine;

import videodownloader.R;

public class SaveActivity extends Activity implements MoPubInterstitial.InterstitialAdListener {

    /**
     * Filled from resources by the binder and used in onCreate to create the interstitial, which
     * happens after ButterKnife.bind.
     */
    @BindString(R.string.ads_interstitial_tabs) protected String mInterstitialID;

    @Bind(R.id.download_adstub)protected ViewStub mAdStub;
    @Bind(R.id.progress) protected ProgressBar mProgress;

    @Bind(R.id.filename) protected EditText txtFilename;
    @Bind(R.id.button_save) protected Button btnSave;
    @Bind(R.id.button_view) protected Button btnPreview;
    @Bind(R.id.button_cancel) protected Button btnCancel;
    private File downloadDir;
    /**
     * True from bindService until unbindService, so onDestroy only unbinds a connection this
     * activity opened.
     */
    private boolean serviceBound;
    /**
     * Comes from the intent data in onCreate and is read again in initViews for ACTION_VIEW
     * intents.
     */
    private Uri mediaUri;
    /**
     * Resolved only for ACTION_VIEW intents and null otherwise, in which case preview sends the
     * URI without a type.
     */
    private String mimeType;
    /**
     * Set only after the binder's save call returns without throwing; finish reads it to decide on
     * the rating prompt.
     */
    private boolean downloaded;
    private String cookies;
    private String userAgent;
    private MoPubView adView;
    private boolean slaveMode;
    private MoPubInterstitial interstitialAd;
    /**
     * Non-null only between onServiceBound and onServiceUnbound; every path that enables the
     * controls checks or sets it first.
     */
    private DownloadBinder downloadService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        cookies = getIntent().getStringExtra("COOKIES");
        userAgent = getIntent().getStringExtra("USER_AGENT");
        mediaUri = getIntent().getData();

        slaveMode = getIntent().getBooleanExtra("SLAVE_MODE_", false);
        if (slaveMode) {

            // save file quickly and do not show activity

            setContentView(R.layout.view_empty);
            // In slave mode no views are bound, so only the task callbacks end the activity; each
            // shows a toast and then finishes.
            DownloadTask task = new DownloadTask(mediaUri.toString(), new DownloadTask.DownloadListener() {
                @Override
                public void onError(Exception e) {
                    showToast(e.getMessage());
                    finish();
                }

                @Override
                public void onSuccess(StatusLine statusLine) {
                    showToast(R.string.toast_download_started);
                    finish();
                }
            });
            // No-cache headers are sent along with the browser's cookies, proxy and user agent.
            task
                    .addHeader("Pragma", "no-cache")
                    .addHeader("Cache-Control", "no-cache")
                    .setCookies(cookies)
                    .setProxy(WebView.getProxy())
                    .setUserAgent(userAgent).execute();

            AdManager.showInterstitial(this, AdManager.AdPlacement.INTERSTITIAL_DOWNLOADS);

        } else {

            setContentView(R.layout.activity_save_download);
            ButterKnife.bind(this);

            // Ads are set up before initViews binds the service, so onServiceBound sees
            // interstitialAd already assigned when ads are on.
            if (AdManager.isEnabled()) {
                adView = (MoPubView) mAdStub.inflate();
                adView.setKeywords(AdManager.getKeywords());
                adView.loadAd();

                interstitialAd = new MoPubInterstitial(this, mInterstitialID);
                interstitialAd.setInterstitialAdListener(this);
                interstitialAd.setKeywords(AdManager.getKeywords());
                interstitialAd.load();

                // Enable the controls after a timeout even if the interstitial ad has not loaded,
                // once the download service is bound
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If the service has not connected by then, the timeout does nothing and
                        // enabling falls to onServiceBound or the interstitial callbacks.
                        if (downloadService != null) {
                            setControlsEnabled(true);
                        }
                    }
                }, 5000L);
            }
        }

        initViews();
    }

    protected void bindDownloadService(Intent i) {
        bindService(i, serviceConnection, BIND_AUTO_CREATE);
        serviceBound = true;
    }

    protected void unbindDownloadService() {
        if(serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Releases both ad objects and then unbinds; unbindDownloadService does nothing in slave mode,
     * where no binding was made.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(interstitialAd != null) {
            interstitialAd.destroy();
        }

        if (adView != null) {
            adView.destroy();
        }

        unbindDownloadService();
    }

    protected void initViews() {

        if (!slaveMode) {

            // Controls start disabled, with the progress bar visible, until the service connects.
            setControlsEnabled(false);

            final TextView txtWarning = (TextView) findViewById(R.id.txtWarning);

            final View warningContainer = (View) txtWarning.getParent();

            downloadDir = new File(Preferences.getDownloadDirectory());

            Intent intent = getIntent();
            String action = intent.getAction();

            try {
                // For example, 300 MB free is below the threshold, so the container appears with
                // the size formatted into error_low_disk.
                long availableSpace = FormatUtils.freeSpace(Environment.getExternalStorageDirectory());
                // warn when less than 512 MB are free
                if (availableSpace < 536870912L) {
                    warningContainer.setVisibility(View.VISIBLE);
                    txtWarning.setText(String.format(getString(R.string.error_low_disk), FormatUtils.formatSize(availableSpace)));
                }
                else {
                    warningContainer.setVisibility(View.GONE);
                }
            }
            catch (Exception e) {
                // If the free-space query throws, the warning appears only when external storage
                // is not mounted.
                if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    warningContainer.setVisibility(View.VISIBLE);
                    txtWarning.setText("external memory is not available");
                }
                else
                {
                    warningContainer.setVisibility(View.GONE);
                }
            }

            if (Intent.ACTION_VIEW.equals(action)) {

                mediaUri = intent.getData();

                // resolveType uses the intent's own type or asks the content resolver for content
                // URIs, and can return null.
                this.mimeType = intent.resolveType(getApplicationContext());
                Bundle extras = intent.getExtras();
                String title = null;
                if (extras != null) {
                    title = extras.getString(Intent.EXTRA_TITLE);
                }
                // Without an EXTRA_TITLE, the name is guessed from the URI path and MIME type. The
                // field selects all on focus so it can be retyped at once.
                if (title == null) {
                    title = URLUtil.guessFileName(mediaUri.getPath(), null, mimeType);
                }

                txtFilename.setText(title);
                txtFilename.setSelectAllOnFocus(true);
            }

            // Preview is hidden if AppConfig disables it, or if the viewer package is neither
            // reported installed nor has a launch intent; && binds tighter than ||.
            if(!AppConfig.previewEnabled ||
                    !LaunchIntents.isInstalled(this, "com.myboyfriendisageek.stickit") &&
                            LaunchIntents.getLaunchIntent(this, "com.myboyfriendisageek.stickit")==null) {
                // hide the view button
                btnPreview.setVisibility(View.GONE);
            }

            Intent i = new Intent(this, ProxyService.class);
            bindDownloadService(i);
        }
    }

    private void showToast(int message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Called from onSave with mediaUri while the controls are enabled, so the service is
     * connected.
     */
    private void saveFile(Uri uri) {
        // Without a uri there is nothing to save.
        if(uri == null) {
            finish();
            return;
        }

        // makeFileName receives the directory and the typed name and returns the name to use
        // inside that directory.
        String filename = FormatUtils.makeFileName(downloadDir, txtFilename.getText().toString());
        downloadDir.mkdirs();

        // A failing save is reported by toast and log, but the flow below still runs, so the
        // activity exits either way.
        try {
            downloadService.save(uri, Uri.fromFile(new File(downloadDir, filename)), mimeType);
            downloaded = true;
        } catch (Throwable t) {
            showToast(t.getMessage());
            Log.e("SaveActivity", t.getMessage(), t);
        }

        // if there possible ad in interstitial - we show it
        if (interstitialAd != null && interstitialAd.isReady()) {
            // Once shown, the interstitial keeps the activity open until onInterstitialDismissed
            // calls finish.
            interstitialAd.show();
        }
        else
            finish();
    }

    /**
     * Skipped once finishing, since callbacks such as the timeout can arrive after finish. The
     * progress bar is shown exactly while the controls are disabled.
     */
    protected void setControlsEnabled(boolean enabled) {
        if (!isFinishing()) {
            txtFilename.setEnabled(enabled);
            btnSave.setEnabled(enabled);
            btnPreview.setEnabled(enabled);
            btnCancel.setEnabled(enabled);
            mProgress.setVisibility(enabled ? View.GONE : View.VISIBLE);
        }
    }

    @OnClick(R.id.button_save)
    public void onSave(View btnOk) {
        // An empty name is ignored. Otherwise the controls are disabled first, so a second tap
        // cannot start another save.
        if (txtFilename.getText().length() > 0) {
            setControlsEnabled(false);
            saveFile(mediaUri);
        }
    }

    @OnClick(R.id.button_cancel)
    public void onCancel(View button) {
        finish();
    }

    @OnClick(R.id.button_view)
    public void onPreview(View button) {
        // An explicit component in the external viewer package receives the media, and NEW_TASK
        // starts it in its own task.
        ComponentName componentName = new ComponentName("com.myboyfriendisageek.stickit", "com.myboyfriendisageek.stickit.ProxyActivity");
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setComponent(componentName);
            if(mimeType != null) {
                intent.setDataAndType(mediaUri, mimeType);
            }
            else {
                intent.setData(mediaUri);
            }

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        catch(ActivityNotFoundException ee) {
            showStickItNotFoundDialog(this, componentName.getPackageName());
        }
    }

    /**
     * packageName is never read; the store button opens a fixed package.
     */
    public static void showStickItNotFoundDialog(final Context context, final String packageName) {

        // Being static, it needs only a context. The positive button opens the store listing, and
        // the dialog can be cancelled.
        final Dialog dialog = new CustomDialog(context)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(context.getString(R.string.stickitNotFound))
                .setImage(R.drawable.stickit)
                .setButton(DialogInterface.BUTTON_POSITIVE, R.string.installFromMarket, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppStoreActivity.openStore(context, "com.myboyfriendisageek.stickit");
                    }
                });

        dialog.setTitle(R.string.notfound);
        dialog.setCancelable(true);
        dialog.show();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            onServiceBound(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            onServiceUnbound(name);
        }
    };

    void onServiceBound(IBinder svc) {
        downloadService = DownloadBinder.Stub.fromBinder(svc);

        // Without an interstitial, or once it is ready, the controls can be enabled;
        // otherwise they are enabled when the interstitial finishes loading
        if (interstitialAd == null || interstitialAd.isReady()) {
            setControlsEnabled(true);
        }
    }

    void onServiceUnbound(ComponentName name) {
        // Losing the service ends the screen, since saving depends on it; the isFinishing check
        // avoids finishing twice.
        downloadService = null;

        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        // Enables the controls only if the service connected first; if not, onServiceBound sees
        // isReady and enables them.
        if (downloadService != null) {
            setControlsEnabled(true);
        }
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        // A failed interstitial does not block the form. When the service is not yet bound,
        // enabling is left to the timeout, since isReady stays false.
        if (downloadService != null) {
            setControlsEnabled(true);
        }
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        // Ad is shown - all controls are inactivated
        setControlsEnabled(false);
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {

    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        // The user clicked the Close button in the Interstitial
        finish();
    }

    @Override
    public void finish() {
        // Cancel, dismissal, service loss and saveFile all end through this override, so the
        // rating check covers each of them. It needs normal mode and a completed save call.
        if(!slaveMode && downloaded) {
            // Maybe display the Rate This question
            RateMeActivity.showIfNeeded(this);
        }
        super.finish();
    }
}
