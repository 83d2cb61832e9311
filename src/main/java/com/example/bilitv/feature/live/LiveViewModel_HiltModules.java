/*
 * Registers LiveViewModel with Hilt's view-model maps. BindsModule maps the LiveViewModel class
 * key to the instance typed as ViewModel, and KeyModule enters that key into the key set of view
 * models Hilt is allowed to create.
 */
package com.example.bilitv.feature.live;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class LiveViewModel_HiltModules {
  private LiveViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @HiltViewModelMap
    @IntoMap
    @LazyClassKey(LiveViewModel.class)
    public abstract ViewModel binds(LiveViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @HiltViewModelMap.KeySet
    @IntoMap
    @LazyClassKey(LiveViewModel.class)
    public static boolean provide() {
      // The key's presence is what counts, and true is the entry's value.
      return true;
    }
  }
}
