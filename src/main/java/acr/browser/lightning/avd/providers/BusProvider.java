package acr.browser.lightning.avd.providers;

import com.squareup.otto.Bus;

/**
 * Holds the app's one Otto bus; its events are posted and received on the main thread.
 */
public final class BusProvider {
    private static final Bus BUS = new Bus();

    private BusProvider() {
    }

    public static Bus getBus() {
        return BUS;
    }
}
