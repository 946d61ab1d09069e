/*
 * Event holding a downloaded Video in one public, mutable field.
 */
package acr.browser.lightning.avd.models.events;

import acr.browser.lightning.avd.models.Video;

public class EvVideoDownloaded
{
    public Video video;

    public EvVideoDownloaded(Video video)
    {
        this.video = video;
    }
}
