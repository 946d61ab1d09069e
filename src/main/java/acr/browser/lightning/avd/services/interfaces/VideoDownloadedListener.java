/*
 * Single-method callback through which a VideoDownloadedEvent is handed to a listener.
 */
package acr.browser.lightning.avd.services.interfaces;

import acr.browser.lightning.avd.models.events.VideoDownloadedEvent;

public interface VideoDownloadedListener {
    void onVideoDownloaded(VideoDownloadedEvent event);
}
