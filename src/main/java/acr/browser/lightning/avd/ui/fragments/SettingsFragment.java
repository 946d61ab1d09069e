/*
 * Shows and edits three settings: the home page, read from Prefs, and the download folder and
 * direct-download switch, read through UserPreferences. Each change is written to the shared
 * preferences file Prefs.SHARED_PREFS. The switch saves on each toggle, the folder after
 * FileChooserActivity returns one, and the home page only when the screen pauses. Attach and
 * detach are reported to the host through stateCallback.
 */
package acr.browser.lightning.avd.ui.fragments;

import acr.browser.lightning.BrowserApp;
import acr.browser.lightning.R;
import acr.browser.lightning.avd.utils.Constants;
import acr.browser.lightning.avd.utils.Prefs;
import acr.browser.lightning.preference.UserPreferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welnevel.videodownloader.ui.FileChooserActivity;

import java.io.File;

/**
 * Home page, download folder (picked with FileChooserActivity) and direct download switch.
 */
public class SettingsFragment extends BaseFragment {
  /**
   * Built from the enum position, so reordering Constants.FRAGMENTS changes the tag.
   */
  public static final String TAG = "NAVIGATION" + Constants.FRAGMENTS.SETTINGS.ordinal();
  /**
   * Lets onActivityResult tell a result from the folder chooser apart from others.
   */
  private static final int REQUEST_FOLDER = 1;
  private SharedPreferences prefs;
  private EditText homePage;
  private TextView downloadPath;

  public static SettingsFragment newInstance() {
    return new SettingsFragment();
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    stateCallback.onFragmentAttached(Constants.FRAGMENTS.SETTINGS);
  }

  @Override public void onDetach() {
    super.onDetach();
    stateCallback.onFragmentDetached(Constants.FRAGMENTS.SETTINGS);
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_settings, container, false);
  }

  @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // prefs is set only here, so the listeners and onPause depend on the view having been created.
    prefs = BrowserApp.Companion.getContext().getSharedPreferences(Prefs.SHARED_PREFS, Context.MODE_PRIVATE);
    UserPreferences userPreferences = new UserPreferences();
    homePage = view.findViewById(R.id.settings_home_page);
    downloadPath = view.findViewById(R.id.settings_download_path);
    CompoundButton directDownload = view.findViewById(R.id.settings_direct_download);

    homePage.setText(Prefs.getHomePage());
    downloadPath.setText(userPreferences.getDownloadDirectory());
    // The stored value is shown before the listener is attached, so showing it does not write it
    // back.
    directDownload.setChecked(userPreferences.getDirectSave());
    directDownload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton button, boolean checked) {
        // apply() writes to disk in the background, but later reads of this file see the new value
        // at once.
        prefs.edit().putBoolean(Prefs.SETTINGS_DIRECT_DOWNLOAD, checked).apply();
      }
    });
    view.findViewById(R.id.settings_choose_folder).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Intent intent = new Intent(getActivity(), FileChooserActivity.class);
        // The chooser opens at the folder now shown, passed as a file: URI built from that path.
        intent.setData(Uri.fromFile(new File(downloadPath.getText().toString())));
        startActivityForResult(intent, REQUEST_FOLDER);
      }
    });
  }

  @Override public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A cancelled chooser, or one that returns no data, changes nothing.
    if (requestCode == REQUEST_FOLDER && resultCode == Activity.RESULT_OK && data != null) {
      // Only the path part of the returned URI is kept, both on screen and in the preferences.
      downloadPath.setText(data.getData().getPath());
      prefs.edit().putString(Prefs.SETTINGS_DOWNLOAD_PATH, data.getData().getPath()).apply();
    }
  }

  /**
   * The home page is kept when the screen is left.
   */
  @Override public void onPause() {
    super.onPause();
    // Whatever the field holds is saved, even when it is empty, and edits are not stored until the
    // screen pauses.
    prefs.edit().putString(Prefs.SETTINGS_HOME_PAGE, homePage.getText().toString()).apply();
  }
}
