/*
 * Event holding a found Video in a single public field.
 */
package acr.browser.lightning.avd.models.events;

import acr.browser.lightning.avd.models.Video;

public class EvVideoFound
{
    public Video video;

    public EvVideoFound(Video video) {
        this.video = video;
    }
}
