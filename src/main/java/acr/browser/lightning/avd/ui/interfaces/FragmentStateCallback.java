/*
 * Reports a fragment, named by a Constants.FRAGMENTS value, being attached to or detached from its
 * host.
 */
package acr.browser.lightning.avd.ui.interfaces;

import acr.browser.lightning.avd.utils.Constants;

public interface FragmentStateCallback {
    void onFragmentAttached(Constants.FRAGMENTS fragment);

    void onFragmentDetached(Constants.FRAGMENTS fragment);
}
