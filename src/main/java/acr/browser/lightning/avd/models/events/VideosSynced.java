/*
 * Event carrying one public flag that says whether videos are synced.
 */
package acr.browser.lightning.avd.models.events;

public class VideosSynced
{
    public boolean synced;

    public VideosSynced(boolean synced)
    {
        this.synced = synced;
    }
}
