/*
 * Empty event type for a settings click; it carries no data.
 */
package acr.browser.lightning.avd.models.events;

public class SettingsClicked {}
