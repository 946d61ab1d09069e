/*
 * Empty event type with no data; only its type carries meaning.
 */
package acr.browser.lightning.avd.models.events;

public class DownloadsClicked {}
