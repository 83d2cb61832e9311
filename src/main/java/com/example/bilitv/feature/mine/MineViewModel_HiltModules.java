/*
 * Registers MineViewModel with Hilt's view model lookup. BindsModule puts the instance, typed as
 * ViewModel, into a map keyed by the class name, and KeyModule adds the same key to a key set that
 * marks the class as injectable.
 */
package com.example.bilitv.feature.mine;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MineViewModel_HiltModules {
  private MineViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @HiltViewModelMap
    @IntoMap
    @LazyClassKey(MineViewModel.class)
    public abstract ViewModel binds(MineViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @HiltViewModelMap.KeySet
    @IntoMap
    @LazyClassKey(MineViewModel.class)
    public static boolean provide() {
      // Only the key matters in the key set; true just marks that an entry exists.
      return true;
    }
  }
}
