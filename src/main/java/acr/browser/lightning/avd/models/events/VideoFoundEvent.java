/*
 * Event holding a found Video; it has the same shape as EvVideoFound.
 */
package acr.browser.lightning.avd.models.events;

import acr.browser.lightning.avd.models.Video;

public class VideoFoundEvent
{
    public Video video;

    public VideoFoundEvent(Video video)
    {
        this.video = video;
    }
}
