/*
 * Robolectric tests for the settings panel inside MainActivity and for FileChooserActivity, the
 * folder picker it launches. Before each test the activity is brought to resumed, and a
 * SettingsClicked event posted on the Otto bus opens the panel. After each test the controller is
 * paused, stopped and destroyed. Two helpers work the picker: rows() reads its list labels through
 * the adapter's map items, and click() forces a layout first so the rows' views exist.
 */
package acr.browser.lightning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import acr.browser.lightning.avd.download_feature.DownloadManager;
import acr.browser.lightning.avd.models.events.SettingsClicked;
import acr.browser.lightning.avd.providers.BusProvider;
import acr.browser.lightning.preference.UserPreferences;
import acr.browser.lightning.utils.FileUtils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.welnevel.videodownloader.ui.FileChooserActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * A fresh empty directory for each test, used as the chosen download folder and as the
     * picker's start folder.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Posting this event opens the settings panel; the idle lets it show before its views are
        // looked up.
        BusProvider.getBus().post(new SettingsClicked());
        MainActivityTest.idle();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    @Test
    public void settingsShowAndWriteTheHomePageFolderAndDirectDownload() {
        EditText home = activity.findViewById(R.id.settings_home_page);
        CheckBox direct = activity.findViewById(R.id.settings_direct_download);
        assertEquals("http://www.google.com", home.getText().toString());
        assertEquals(FileUtils.DEFAULT_DOWNLOAD_PATH, ((TextView) activity.findViewById(R.id.settings_download_path)).getText().toString());
        assertTrue(direct.isChecked());

        // The box starts checked, so one click turns the direct-save preference false.
        direct.performClick();
        assertFalse(new UserPreferences().getDirectSave());

        activity.findViewById(R.id.settings_choose_folder).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // peek leaves the request in place, so receiveResult can answer that same intent.
        Intent pick = shadow.peekNextStartedActivityForResult().intent;
        assertEquals(FileChooserActivity.class.getName(), pick.getComponent().getClassName());
        // The returned file URI of the temporary folder must update both DownloadManager's folder
        // and the stored preference.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(folder.getRoot())));
        assertEquals(folder.getRoot().getPath(), DownloadManager.getDownloadFolder());
        assertEquals(folder.getRoot().getPath(), new UserPreferences().getDownloadDirectory());

        home.setText("http://example.org/home");
        // Going back closes the settings with the edited home page. The home item of the web
        // options popup must then load that page.
        activity.onBackPressed();
        MainActivityTest.idle();
        activity.findViewById(R.id.web_options).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_web_home).performClick();
        assertEquals("http://example.org/home", shadowOf((android.webkit.WebView) activity.findViewById(R.id.main_webview)).getLastLoadedUrl());
    }

    @SuppressWarnings("unchecked")
    private static List<String> rows(FileChooserActivity chooser) {
        ListAdapter adapter = chooser.getListAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) rows.add((String) ((Map<String, Object>) adapter.getItem(i)).get("key"));
        return rows;
    }

    private static void click(FileChooserActivity chooser, int position) {
        android.widget.ListView list = chooser.getListView();
        // Without measure and layout the list has no child views and getChildAt returns null. A
        // 480 by 800 area leaves room for every row used here.
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.performItemClick(list.getChildAt(position), position, position);
    }

    @Test
    public void theFolderPickerWalksFoldersAndReturnsTheChosenOne() throws Exception {
        File start = folder.newFolder("start");
        // Two folders and a plain file. The listing shows ../ and then only the folders, a before
        // b, so file.txt never appears.
        new File(start, "b").mkdir();
        new File(start, "a/inner").mkdirs();
        new File(start, "file.txt").createNewFile();
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class,
                new Intent().setData(Uri.fromFile(start))).setup().get();
        TextView path = chooser.findViewById(R.id.path);
        assertEquals("[../, a, b]", rows(chooser).toString());

        // Row 1 is a; entering it lists its only subfolder, inner.
        click(chooser, 1);
        assertEquals(new File(start, "a").getPath(), path.getText().toString());
        assertEquals("[../, inner]", rows(chooser).toString());
        // Entering inner and then pressing back must leave the path at a.
        click(chooser, 1);
        chooser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(new File(start, "a").getPath(), path.getText().toString());
        // Row 0 is ../, which goes up to start.
        click(chooser, 0);
        assertEquals(start.getPath(), path.getText().toString());
        // Row 2 is b. After entering it, the home button must lead back to the start folder given
        // in the intent.
        click(chooser, 2);
        chooser.findViewById(R.id.home).performClick();
        assertEquals(start.getPath(), path.getText().toString());

        // OK returns the current folder as the result's data URI and finishes the picker.
        chooser.findViewById(R.id.button_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(start.getPath(), shadowOf(chooser).getResultIntent().getData().getPath());
        assertTrue(chooser.isFinishing());

        FileChooserActivity cancelled = Robolectric.buildActivity(FileChooserActivity.class,
                new Intent().setData(Uri.fromFile(start))).setup().get();
        // A second picker, cancelled without choosing, must report RESULT_CANCELED.
        cancelled.findViewById(R.id.button_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }
}
