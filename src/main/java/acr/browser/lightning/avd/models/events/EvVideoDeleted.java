/*
 * Event holding the Video that was deleted, in one public field.
 */
package acr.browser.lightning.avd.models.events;

import acr.browser.lightning.avd.models.Video;

public class EvVideoDeleted
{
    public Video video;

    public EvVideoDeleted(Video video)
    {
        this.video = video;
    }
}
