package acr.browser.lightning.avd.models.events;

/**
 * Event stating that there are no downloads.
 */
public class DownloadsEmpty {}
