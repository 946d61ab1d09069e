/*
 * Dagger member injector that fills DownloadService's userPreferences field from a provider.
 */
package acr.browser.lightning.avd.services;

import acr.browser.lightning.preference.UserPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DownloadService_MembersInjector implements MembersInjector<DownloadService> {
  private final Provider<UserPreferences> userPreferencesProvider;

  public DownloadService_MembersInjector(Provider<UserPreferences> userPreferencesProvider) {
    this.userPreferencesProvider = userPreferencesProvider;
  }

  public static MembersInjector<DownloadService> create(
      Provider<UserPreferences> userPreferencesProvider) {
    return new DownloadService_MembersInjector(userPreferencesProvider);
  }

  @Override
  public void injectMembers(DownloadService instance) {
    // Asks the provider for a value on each injection.
    injectUserPreferences(instance, userPreferencesProvider.get());
  }

  public static void injectUserPreferences(
      DownloadService instance, UserPreferences userPreferences) {
    // Writes the package-private field directly, which is why it sits in the service's package.
    instance.userPreferences = userPreferences;
  }
}
