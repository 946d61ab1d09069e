/*
 * Event holding a downloaded Video; it has the same shape as EvVideoDownloaded.
 */
package acr.browser.lightning.avd.models.events;

import acr.browser.lightning.avd.models.Video;

public class VideoDownloadedEvent
{
    public Video video;

    public VideoDownloadedEvent(Video video)
    {
        this.video = video;
    }
}
