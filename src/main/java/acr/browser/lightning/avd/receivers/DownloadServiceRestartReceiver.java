/*
 * Receives broadcasts and only logs the received intent's action, or "null" when no intent
 * arrives, without starting or restarting anything itself.
 */
package acr.browser.lightning.avd.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import timber.log.Timber;

public class DownloadServiceRestartReceiver
    extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    Timber.d("Intent received: " + (intent != null ? intent.getAction() : "null"));
  }
}
