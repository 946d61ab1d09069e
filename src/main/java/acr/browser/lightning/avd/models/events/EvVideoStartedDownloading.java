/*
 * Event holding the Video whose download started, in one public, mutable field.
 */
package acr.browser.lightning.avd.models.events;

import acr.browser.lightning.avd.models.Video;

public class EvVideoStartedDownloading
{
    public Video video;

    public EvVideoStartedDownloading(Video video)
    {
        this.video = video;
    }
}
