package acr.browser.lightning.avd.models.events;

/**
 * A class used to indicate that the particular permission was granted.
 */
public class PermissionGranted {
    /**
     * Name of the permission that was granted.
     */
    public String permission;

    public PermissionGranted(String permission) {
        this.permission = permission;
    }
}
