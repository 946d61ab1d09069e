package acr.browser.lightning.avd.models.events;

/**
 * Event stating that a notification was handled.
 */
public class NotificationHandledEvent {
}
