/*
 * Runs an in-app browser page: a WebView, a URL bar, a downloads button with a new-download badge,
 * and an options menu. The last valid URL is persisted in the "AVDPrefs" SharedPreferences when
 * the view is destroyed and read back on the next creation. The WebView's history is kept in a
 * Bundle on each pause and restored in place of a fresh load when the view is rebuilt. Attach and
 * detach are reported to the activity through stateCallback. Menu choices and the downloads button
 * post Otto events, and VideoWebViewClient calls onPageFinished to keep currentUrl and the URL bar
 * in step.
 */
package acr.browser.lightning.avd.ui.fragments;

import acr.browser.lightning.BrowserApp;
import acr.browser.lightning.R;
import acr.browser.lightning.avd.models.events.DownloadsClicked;
import acr.browser.lightning.avd.models.events.SettingsClicked;
import acr.browser.lightning.avd.models.events.VideoDownloadedEvent;
import acr.browser.lightning.avd.network.OnPageStarted;
import acr.browser.lightning.avd.network.VideoWebViewClient;
import acr.browser.lightning.avd.providers.BusProvider;
import acr.browser.lightning.avd.ui.interfaces.OnWebPageMenuItemClicked;
import acr.browser.lightning.avd.ui.menus.WebPageMenu;
import acr.browser.lightning.avd.utils.Constants;
import acr.browser.lightning.avd.utils.Prefs;
import acr.browser.lightning.avd.utils.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.squareup.otto.Subscribe;

import timber.log.Timber;

public class WebPageFragment extends BaseFragment implements View.OnClickListener, OnWebPageMenuItemClicked, OnPageStarted {
  /**
   * Key under "AVDPrefs" that holds the last valid URL, or an empty string when there is none.
   */
  private static final String SAVED_URL = "LastSeenURL";
  public static final String TAG = "NAVIGATION" + Constants.FRAGMENTS.WEB_PAGE.ordinal();
  /**
   * Filled on every onPause and, when present, used in onViewCreated instead of loading the URL
   * bar's text; it lives only as long as this fragment instance.
   */
  @Nullable
  private Bundle webViewState;
  private Context aContext;
  private EditText urlEditText;
  private String currentUrl;
  private WebView webView;
  private TextView downloadsCount;
  private WebPageMenu webPageMenu;
  /**
   * Number of videos downloaded since the downloads button was last pressed; shown by
   * showNotification.
   */
  private int newDownloads = 0;

  public static WebPageFragment newInstance() {
    return new WebPageFragment();
  }

  @Override public void onAttach(Context context) {
    // super.onAttach must run first because it assigns stateCallback.
    super.onAttach(context);
    stateCallback.onFragmentAttached(Constants.FRAGMENTS.WEB_PAGE);
    aContext = context;
  }

  @Override public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // currentUrl is null only before any page has been recorded for this instance; a stored empty
    // string counts as no saved URL.
    if (currentUrl == null) {
      SharedPreferences prefs = BrowserApp.Companion.getContext()
          .getSharedPreferences("AVDPrefs", Context.MODE_PRIVATE);

      if (prefs.contains(SAVED_URL) && !TextUtils.isEmpty(prefs.getString(SAVED_URL, null))) {
        currentUrl = prefs.getString(SAVED_URL, "");
        Timber.i("Restored saved URL: " + currentUrl);
      }
    }

    View view = getView();
    Timber.e("onCreateView: " + (view != null ? "old view" : "inflate"));
    // Reuses a view the fragment still holds; otherwise inflates a new layout.
    return (view != null) ? view : inflater.inflate(R.layout.fragment_web_page, container, false);
  }

  @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    Timber.e("onViewCreated");

    final View webOptionsLayout = view.findViewById(R.id.web_options_layout); // reference to the urlEditText's opposite layout
    final View urlEditClear = view.findViewById(R.id.web_url_clear);
    ProgressBar progressBar = view.findViewById(R.id.web_progress);
    urlEditText = view.findViewById(R.id.web_url_edit);
    downloadsCount = view.findViewById(R.id.web_downloads_count);
    webView = view.findViewById(R.id.main_webview);

    webView.getSettings().setAllowFileAccess(true);
    webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);

    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    webView.getSettings().setDomStorageEnabled(true);
    webView.getSettings().setJavaScriptEnabled(true);
    // VideoWebViewClient receives this fragment as its OnPageStarted listener, through which
    // onPageFinished below is called.
    webView.setWebViewClient(new VideoWebViewClient(this));

    view.findViewById(R.id.web_downloads).setOnClickListener(this);
    view.findViewById(R.id.web_options).setOnClickListener(this);
    urlEditClear.setOnClickListener(this);

    // Falls back to the home page when there is no current URL, e.g. on first launch with nothing
    // saved.
    urlEditText.setText(TextUtils.isEmpty(currentUrl) ? Prefs.getHomePage() : currentUrl);

    urlEditText.setSelection(urlEditText.getText().length());
    urlEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        Timber.e("URL ACTION: " + i);

        // GO from the soft keyboard or IME_NULL, which comes from a hardware Enter key, both load
        // the typed address.
        if (i == EditorInfo.IME_ACTION_GO || i == EditorInfo.IME_NULL) {
          loadPage();
          return true;
        }

        return false;
      }
    });

    urlEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View view, boolean b) {
        // While the URL bar is being edited the options are hidden and the clear button shown, and
        // the reverse when focus leaves.
        webOptionsLayout.setVisibility(b ? View.GONE : View.VISIBLE);
        urlEditClear.setVisibility(b ? View.VISIBLE : View.GONE);
      }
    });

    // A restored state wins over the text set above, and the URL bar then shows the WebView's own
    // URL.
    if (webViewState != null) {
      webView.restoreState(webViewState);
      Timber.d("WebViewState restored");
      urlEditText.setText(webView.getUrl());
    } else {
      loadPage();
    }

    initDebugURLList(view);
  }

  @Override public void onResume() {
    super.onResume();
    try {
      BusProvider.getBus().register(this);
    } catch (Exception e) {
      Timber.e("Bus Register Error: " + e.getMessage());
    }
  }

  @Override public void onPause() {
    super.onPause();
    if (webView != null) {
      // Saved on every pause so that a rebuilt view for this instance gets its back/forward
      // history back.
      webViewState = new Bundle();
      webView.saveState(webViewState);
      Timber.d("WebViewState saved");
    }

    try {
      BusProvider.getBus().unregister(this);
    } catch (Exception e) {
      Timber.e("Bus Unregister Error: " + e.getMessage());
    }
  }

  @Override public void onDetach() {
    super.onDetach();
    stateCallback.onFragmentDetached(Constants.FRAGMENTS.WEB_PAGE);
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    SharedPreferences.Editor prefs = BrowserApp.Companion.getContext()
        .getSharedPreferences("AVDPrefs", Context.MODE_PRIVATE)
        .edit();

    // An invalid or empty URL is stored as "", which onCreateView treats as nothing saved.
    if (!TextUtils.isEmpty(currentUrl) && URLUtil.isValidUrl(currentUrl)) {
      prefs.putString(SAVED_URL, currentUrl);
      Timber.i("URL saved: " + currentUrl);
    } else {
      prefs.putString(SAVED_URL, "");
      Timber.w("Clear saved URL: invalid - " + currentUrl);
    }
    prefs.apply();
  }

  @Override public void onClick(View view) {
    int id = view.getId();
    if (id == R.id.web_url_clear) {
      urlEditText.setText("");
    } else if (id == R.id.web_options) {
      hideWebMenu();
      // Any open menu is dismissed first, and the new menu is given the current forward state.
      webPageMenu = new WebPageMenu(aContext, view, canForward(), this);
    } else if (id == R.id.web_downloads) {
      // Opening downloads resets the badge to zero and hides it before the event is posted.
      newDownloads = 0;
      showNotification();
      BusProvider.getBus().post(new DownloadsClicked());
    } else {
      Timber.w("Unhandled OnViewClicked: " + view.getId());
    }
  }

  @Override public void onMenuItemClicked(WEB_PAGE_MENU_ITEM_ID menuItemId) {
    switch (menuItemId) {
      case FORWARD:
        goForward();
        break;

      case REFRESH:
        // Logs "NULL" when currentUrl is not valid, but the WebView reloads whatever it has.
        Timber.i("Reloading page: " + (URLUtil.isValidUrl(currentUrl) ? currentUrl : "NULL"));
        webView.reload();
        break;

      case STAR:
        Utils.starApp(aContext);
        break;

      case HOME:
        String homePage = Prefs.getHomePage();
        // Shows an error toast instead of loading when no home page is set.
        if (urlEditText == null || TextUtils.isEmpty(homePage)) {
          Utils.showToast(aContext, R.string.toast_action_error);
        } else {
          urlEditText.setText(homePage);
          loadPage();
        }
        break;

      case SHARE_PAGE:
        Utils.shareUrl(aContext, webView.getOriginalUrl());
        break;

      case CLEAR_CACHE:
        webView.clearCache(true);
        Utils.showToast(aContext, R.string.menu_web_cache_cleared);
        break;

      case DOWNLOADS:
        BusProvider.getBus().post(new DownloadsClicked());
        break;

      case SETTINGS:
        BusProvider.getBus().post(new SettingsClicked());
        break;

      case TUTORIAL:
        Utils.showTutorial(aContext);
        break;
    }
    // Every menu choice closes the menu afterwards.
    hideWebMenu();
  }

  @Subscribe public void onVideoDownloaded(VideoDownloadedEvent event) {
    if (event == null || event.video == null) {
      Timber.e("Failed VideoDownloaded event: null");
      return;
    }
    // Counted only while resumed, because the Otto bus is registered only then.
    newDownloads++;
    showNotification();
  }

  @Override public void onPageFinished(String url) {
    updateCurrentUrl();
  }

  private void updateCurrentUrl() {
    String url = webView.getUrl();
    Timber.e("Try URL update: " + url);
    // Only a non-empty, valid URL that differs from currentUrl is taken, so redirects and in-page
    // navigation update the URL bar while repeats are ignored.
    if (!TextUtils.isEmpty(url) && URLUtil.isValidUrl(url) && !url.equals(currentUrl)) {
      currentUrl = url;
      urlEditText.setText(url);
    }
  }

  /**
   * @return true if back press handled
   */
  public boolean handleBackPressed() {
    // Before the view exists there is no page to go back in.
    if (webView == null) return false;
    Timber.e("GOBACK: " + webView.copyBackForwardList().getSize() + " " + webView.canGoBack());

    // Steps back in the WebView history; returning false lets the caller handle the press when
    // there is nothing to go back to.
    if (webView.canGoBack()) {
      webView.goBack();
      return true;
    }

    return false;
  }

  private void goForward() {
    if (webView != null && webView.canGoForward()) {
      webView.goForward();
    }
  }

  private void loadPage() {
    String url = urlEditText.getText().toString();
    Timber.i("Loading URL: " + url);

    if (!url.startsWith("http://") && !url.startsWith("https://")) {
      url = "http://" + url;
    }

    // isValidUrl alone passes anything behind "http://", so the address itself is checked too.
    if (URLUtil.isValidUrl(url) && Patterns.WEB_URL.matcher(url).matches()) {
      Utils.hideSoftKeyboard(urlEditText);
      urlEditText.clearFocus();
      hideWebMenu();
      // currentUrl is not set here; it changes only when onPageFinished reports the loaded page.
      webView.loadUrl(url);
    } else {
      // An address that fails either check leaves the current page as it is.
      Utils.showToast(aContext, R.string.main_error_url_invalid);
    }
  }

  private void showNotification() {
    // The badge shows the count, e.g. "2", and is hidden at zero.
    if (newDownloads > 0) {
      downloadsCount.setVisibility(View.VISIBLE);
      downloadsCount.setText(Integer.toString(newDownloads));
    } else {
      downloadsCount.setVisibility(View.GONE);
    }
  }

  private boolean canForward() {
    return webView != null && webView.canGoForward();
  }

  private void hideWebMenu() {
    if (webPageMenu != null && webPageMenu.isShowing()) webPageMenu.dismiss();
  }

  private void initDebugURLList(View view) {
    final String[] testUrls = getResources().getStringArray(R.array.test_urls);
    Spinner urls = view.findViewById(R.id.main_test_urls);
    // The test-URL spinner stays hidden, but selecting an item still loads that entry; the index
    // check guards against positions beyond the array.
    urls.setVisibility(View.GONE);

    urls.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        if (i < testUrls.length) {
          urlEditText.setText(testUrls[i]);
          loadPage();
        }
      }

      @Override public void onNothingSelected(AdapterView<?> adapterView) {

      }
    });
  }
}
