/*
 * Copies two dependencies into a BiliTvApplication. injectMembers takes one value from each
 * provider and passes it to a static setter that assigns the matching field. The static setters
 * also let a caller that already holds the values assign them directly.
 */
package com.example.bilitv;

import com.example.bilitv.core.datastore.UserPreferencesStore;
import com.example.bilitv.core.network.BiliHttpClient;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class BiliTvApplication_MembersInjector implements MembersInjector<BiliTvApplication> {
  // Providers are held rather than values, so nothing is fetched until injectMembers runs.
  private final Provider<BiliHttpClient> httpClientProvider;

  private final Provider<UserPreferencesStore> preferencesStoreProvider;

  public BiliTvApplication_MembersInjector(Provider<BiliHttpClient> httpClientProvider,
      Provider<UserPreferencesStore> preferencesStoreProvider) {
    this.httpClientProvider = httpClientProvider;
    this.preferencesStoreProvider = preferencesStoreProvider;
  }

  public static MembersInjector<BiliTvApplication> create(
      Provider<BiliHttpClient> httpClientProvider,
      Provider<UserPreferencesStore> preferencesStoreProvider) {
    return new BiliTvApplication_MembersInjector(httpClientProvider, preferencesStoreProvider);
  }

  @Override
  public void injectMembers(BiliTvApplication instance) {
    // The HTTP client is set before the preferences store, and each injectMembers call invokes get
    // once on both providers.
    injectHttpClient(instance, httpClientProvider.get());
    injectPreferencesStore(instance, preferencesStoreProvider.get());
  }

  public static void injectHttpClient(BiliTvApplication instance, BiliHttpClient httpClient) {
    instance.httpClient = httpClient;
  }

  public static void injectPreferencesStore(BiliTvApplication instance,
      UserPreferencesStore preferencesStore) {
    instance.preferencesStore = preferencesStore;
  }
}
