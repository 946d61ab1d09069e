/*
 * Lets the user browse directories, starting at the intent's data URI path or at "/", and returns
 * the directory being shown as a file URI when OK is pressed. Cancel returns RESULT_CANCELED.
 * listDirectory fills two lists in step: fileEntries feeds the SimpleAdapter rows, and itemPaths
 * holds the path for the row at the same index. A "../" row comes first everywhere except "/".
 * navigateTo wraps listDirectory and restores a remembered list position when moving up. Row
 * clicks, the home button and the back key all go through navigateTo.
 */
package com.welnevel.videodownloader.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import videodownloader.R;

public class FileChooserActivity extends ListActivity {

  private String action;
  private List<String> itemPaths = null;
  private String currentPath = "/";
  /**
   * Maps a directory path to the row position clicked while it was shown. The entry is recorded
   * before descending, so returning to that directory can reselect the row.
   */
  private HashMap<String, Integer> scrollPositions = new HashMap<>();
  private TextView pathView;
  /**
   * Taken from the EXTRA_HOME extra; falls back to the starting path when absent.
   */
  protected String homeDirectory;
  private String parentPath;
  private ArrayList<HashMap<String, Object>> fileEntries;

  @Override public void onCreate(Bundle savedInstanceState) {
    // Window features must be requested before the content view is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.file_dialog_main);
    pathView = (TextView) findViewById(R.id.path);

    findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        navigateTo(homeDirectory);
      }
    });

    findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Intent intent = new Intent();
        // The result is the directory currently listed, not a clicked row.
        intent.setData(Uri.fromFile(new File(currentPath)));

        setResult(RESULT_OK, intent);
        finish();
      }
    });

    findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        setResult(RESULT_CANCELED, null);
        finish();
      }
    });

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      homeDirectory = extras.getString("EXTRA_HOME");
    }

    if (action == null) action = Intent.ACTION_VIEW;
    Uri data = getIntent().getData();
    if (data != null) {
      currentPath = data.getPath();
    } else {
      currentPath = "/";
    }
    if (homeDirectory == null) homeDirectory = currentPath;

    navigateTo(currentPath);
  }

  private void navigateTo(String path) {
    // Moving up shortens the path. For example, at /sdcard/Movies after clicking row 3 in /sdcard,
    // the back key passes /sdcard (7 < 14 characters). The lookup uses parentPath, read before
    // listDirectory changes it, so it finds position 3 and reselects that row.
    boolean scrollUp = path.length() < currentPath.length();
    Integer lastPosition = scrollPositions.get(parentPath);

    listDirectory(path);

    if (lastPosition != null && scrollUp) {
      getListView().setSelection(lastPosition.intValue());
    }
  }

  private void listDirectory(String path) {
    currentPath = path;
    List<String> names = new ArrayList<>();
    itemPaths = new ArrayList<>();
    fileEntries = new ArrayList<>();
    File f = new File(currentPath);
    File[] files = f.listFiles();
    // listFiles returns null for a path that is not a readable directory; the listing then falls
    // back to the root.
    if (files == null) {
      currentPath = "/";
      f = new File(currentPath);
      files = f.listFiles();
    }
    pathView.setText(currentPath);

    if (!currentPath.equals("/")) {
      // up level
      String label = "../";
      names.add(label);
      addRow(label, R.drawable.folder);
      // Index 0 of itemPaths belongs to the "../" row, which keeps every later path index equal to
      // its row position.
      itemPaths.add(f.getParent());
      parentPath = f.getParent();
    }

    // TreeMaps keep names in natural, case-sensitive String order. tailMap("") yields every entry
    // because "" sorts before any other string.
    TreeMap<String, String> dirs = new TreeMap<>();
    TreeMap<String, String> dirPaths = new TreeMap<>();
    TreeMap<String, String> fileNames = new TreeMap<>();
    TreeMap<String, String> filePaths = new TreeMap<>();
    for (File file : files) {
      if (file.isDirectory()) {
        String dirName = file.getName();
        dirs.put(dirName, dirName);
        dirPaths.put(dirName, file.getPath());
      }
    }
    names.addAll(dirs.tailMap("").values());
    names.addAll(fileNames.tailMap("").values());
    itemPaths.addAll(dirPaths.tailMap("").values());
    itemPaths.addAll(filePaths.tailMap("").values());

    // The adapter holds the fileEntries list itself, so rows added after construction still
    // appear.
    SimpleAdapter directoryList = new SimpleAdapter(this, fileEntries,
        R.layout.file_dialog_row, new String[] { "key", "image" },
        new int[] { R.id.fdrowtext, R.id.fdrowimage });

    for (String dirName : dirs.tailMap("").values()) {
      addRow(dirName, R.drawable.folder);
    }

    for (String fileName : fileNames.tailMap("").values()) {
      addRow(fileName, R.drawable.file);
    }

    directoryList.notifyDataSetChanged();

    setListAdapter(directoryList);
  }

  private void addRow(String name, int pic) {
    HashMap<String, Object> item = new HashMap<>();
    item.put("key", name);
    item.put("image", pic);
    fileEntries.add(item);
  }

  @Override protected void onListItemClick(ListView l, View v, int position, long id) {
    // Only readable directories are entered. Any other row is just marked selected.
    File file = new File(itemPaths.get(position));
    if (file.isDirectory()) {
      if (file.canRead()) {
        scrollPositions.put(currentPath, position);
        navigateTo(itemPaths.get(position));
        v.setSelected(true);
      }
    } else {
      v.setSelected(true);
    }
  }

  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean handled;
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // At the root, back falls through to the default handling; elsewhere it moves to the parent
      // directory.
      if (currentPath.equals("/")) {
        handled = super.onKeyDown(keyCode, event);
      } else {
        navigateTo(parentPath);
        handled = true;
      }
    } else {
      handled = super.onKeyDown(keyCode, event);
    }
    return handled;
  }
}
