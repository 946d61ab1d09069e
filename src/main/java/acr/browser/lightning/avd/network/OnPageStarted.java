/*
 * Callback interface whose one method takes the URI of a finished page.
 */
package acr.browser.lightning.avd.network;

public interface OnPageStarted
{
    void onPageFinished(String uri);
}
