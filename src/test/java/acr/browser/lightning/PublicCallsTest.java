/*
 * Robolectric tests that call the app's public helpers directly. They cover the dialog factory,
 * the WebView proxy switch, stored preferences, the notification channel, the ad keywords and the
 * download-service restart receiver. Each test gets a fresh MainActivity, brought to resumed in
 * start(), and uses it as the Context. Dialogs and system services therefore come from a real
 * activity rather than the bare Application.
 */
package acr.browser.lightning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import acr.browser.lightning.avd.factories.DialogFactory;
import acr.browser.lightning.avd.models.FileLoggingTree;
import acr.browser.lightning.avd.network.utils.WebkitProxy;
import acr.browser.lightning.avd.receivers.DownloadServiceRestartReceiver;
import acr.browser.lightning.avd.utils.Notif;
import acr.browser.lightning.avd.utils.Prefs;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.ixmevan.videodownloader.ui.ads.Misc;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {
    private Context context;

    @Before
    public void start() {
        // A resumed activity serves as the Context for building and showing the dialogs.
        context = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void actionsDialogShowsItsTextsAndHandsTheDialogToItsListener() {
        List<Object> clicked = new ArrayList<>();
        // The listener records the tag of the clicked view, which getActionsDialog sets to the
        // dialog itself. The negative button only dismisses.
        Dialog dialog = DialogFactory.getActionsDialog(context, R.string.app_name, R.string.link_not_found, v -> clicked.add(v.getTag()));
        dialog.show();
        assertEquals(context.getString(R.string.app_name), ((TextView) dialog.findViewById(R.id.actions_title)).getText().toString());
        assertEquals(context.getString(R.string.link_not_found), ((TextView) dialog.findViewById(R.id.actions_content)).getText().toString());
        assertEquals(context.getString(R.string.ok), ((Button) dialog.findViewById(R.id.actions_btn_positive)).getText().toString());
        dialog.findViewById(R.id.actions_btn_positive).performClick();
        // assertSame checks identity, so any other dialog object would fail.
        assertSame(dialog, clicked.get(0));
        dialog.findViewById(R.id.actions_btn_negative).performClick();
        assertFalse(dialog.isShowing());

        // This overload takes the negative label, then the positive label, then two listeners.
        // Nulls are fine here because no button is clicked.
        Dialog labelled = DialogFactory.getActionsDialog(context, R.string.app_name, R.string.link_not_found,
                R.string.button_cancel, R.string.save, null, null);
        assertEquals(context.getString(R.string.save), ((Button) labelled.findViewById(R.id.actions_btn_positive)).getText().toString());
        assertEquals(context.getString(R.string.button_cancel), ((Button) labelled.findViewById(R.id.actions_btn_negative)).getText().toString());
    }

    @Test
    public void webViewDialogLoadsItsPage() {
        Dialog dialog = DialogFactory.getWebViewDialog(context, "file:///android_asset/html/youtube403.html");
        WebView page = dialog.findViewById(R.id.dialog_webview);
        // The dialog loads its page as soon as it is built, without show() being called.
        assertEquals("file:///android_asset/html/youtube403.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getDomStorageEnabled());
    }

    @Test
    public void webkitProxySetsAndClearsTheProxyOfTheWebViews() {
        // set() writes the JVM proxy properties and the app WebView's static proxy; the last
        // argument becomes http.nonProxyHosts.
        WebkitProxy.set(context, "127.0.0.1", 8118, "localhost");
        assertEquals("127.0.0.1", System.getProperty("https.proxyHost"));
        assertEquals("localhost", System.getProperty("http.nonProxyHosts"));
        // InetSocketAddress equality keeps resolved and unresolved addresses apart, so this holds
        // only if set() left the host unresolved.
        assertEquals(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("127.0.0.1", 8118)),
                com.welnevel.videodownloader.view.WebView.getProxy());
        // reset() clears the host and port properties and puts the WebView back to Proxy.NO_PROXY.
        WebkitProxy.reset(context);
        assertNull(System.getProperty("http.proxyHost"));
        assertNull(System.getProperty("http.proxyPort"));
        assertEquals(Proxy.NO_PROXY, com.welnevel.videodownloader.view.WebView.getProxy());
    }

    @Test
    public void userIdIsMadeOnceAndTheFeedbackFlagStaysSet() {
        // The id is 36 characters long, and a second call returns the same value, so it is made
        // once and then kept.
        String id = Prefs.getUniqueUserId();
        assertEquals(36, id.length());
        assertEquals(id, Prefs.getUniqueUserId());
        // The flag starts false in a fresh test environment and reads true once set.
        assertFalse(Prefs.isUnsupportedFeedbackSent());
        Prefs.setUnsupportedFeedbackSent();
        assertTrue(Prefs.isUnsupportedFeedbackSent());
    }

    @Test
    public void notificationChannelAndAdKeywords() {
        // The channel is looked up by its id string resource, and its name must match the name
        // resource.
        Notif.createNotificationChannel(context);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(context.getString(R.string.default_notification_name),
                manager.getNotificationChannel(context.getString(R.string.default_notification_id)).getName().toString());
        // Expected key:value pairs, joined by a comma, for the test environment's version and
        // locale.
        assertEquals("app_version:1,app_locale:USA", Misc.getAdKeyWords());
    }

    @Test
    public void restartReceiverIsDeclaredAndLogs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An explicit component delivers the broadcast to the receiver declared in the manifest,
        // with no registration at run time.
        app.sendBroadcast(new Intent("restart.download.service").setComponent(new ComponentName(app, DownloadServiceRestartReceiver.class)));
        MainActivityTest.idle();
        // The receiver's log line is read from the file FileLoggingTree keeps in the app's files
        // directory.
        File log = new File(app.getFilesDir(), FileLoggingTree.LOG_FILE);
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("Intent received: restart.download.service"));
    }
}
