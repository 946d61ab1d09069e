package acr.browser.lightning;

import acr.browser.lightning.avd.download_feature.DownloadManager;
import acr.browser.lightning.avd.models.FileLoggingTree;
import acr.browser.lightning.avd.utils.Utils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.activeandroid.ActiveAndroid;

import timber.log.Timber;

/**
 * The application: opens the database, plants the file log and schedules the downloads sync.
 */
public class BrowserApp extends Application {
    private static BrowserApp instance;
    private static AppComponent appComponent;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appComponent = new AppComponent();
        ActiveAndroid.initialize(this);
        Timber.plant(new FileLoggingTree());
        Utils.scheduleDownloadsSync(this);
    }

    public static AppComponent getAppComponent() {
        return appComponent;
    }

    /**
     * The intent that starts the download service; callers add the video's extras.
     */
    public static Intent getDownloadService() {
        return new Intent(instance, DownloadManager.class);
    }

    public static final class Companion {
        private Companion() {
        }

        public static Context getContext() {
            return instance;
        }
    }
}
