/*
 * Registers the app's default notification channel, taking its id and name from string resources,
 * on Android 8.0 (API 26) and later; on older versions the call does nothing, since channels do
 * not exist there.
 */
package acr.browser.lightning.avd.utils;

import acr.browser.lightning.R;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import timber.log.Timber;

public class Notif {

    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A null context or a missing NotificationManager is logged and the method returns
            // without creating anything.
            if (context == null) {
                Timber.e("Cannot create notification channel: null context");
                return;
            }

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (nm == null) {
                Timber.e("Cannot create notification channel: Failed to get NotificationManager instance");
                return;
            }

            NotificationChannel mChannel = new NotificationChannel(context.getString(R.string.default_notification_id),
                    context.getString(R.string.default_notification_name), NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.enableLights(true); mChannel.enableVibration(true); // configure the notification channel
            // Repeated calls with the same channel id do not create duplicate channels.
            nm.createNotificationChannel(mChannel); // create channel
        }
    }
}
