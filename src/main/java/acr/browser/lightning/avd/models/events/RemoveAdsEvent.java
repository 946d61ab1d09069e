/*
 * Empty event type with no fields; only its type carries meaning.
 */
package acr.browser.lightning.avd.models.events;

public class RemoveAdsEvent {
}
