package acr.browser.lightning;

import acr.browser.lightning.avd.services.DownloadService;
import acr.browser.lightning.avd.services.DownloadService_MembersInjector;
import acr.browser.lightning.preference.UserPreferences;

import dagger.MembersInjector;

/**
 * The app's injector, written by hand: each DownloadService gets its own UserPreferences.
 */
public class AppComponent {
    private final MembersInjector<DownloadService> downloadServiceInjector =
            DownloadService_MembersInjector.create(UserPreferences::new);

    public void inject(DownloadService service) {
        downloadServiceInjector.injectMembers(service);
    }
}
