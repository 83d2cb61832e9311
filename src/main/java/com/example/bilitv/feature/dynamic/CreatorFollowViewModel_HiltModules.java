/*
 * Registers CreatorFollowViewModel with Hilt through two Dagger modules that share one lazy class
 * key. BindsModule exposes the concrete view model as a ViewModel entry in the HiltViewModelMap,
 * and KeyModule adds a matching entry to the HiltViewModelMap key set.
 */
package com.example.bilitv.feature.dynamic;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class CreatorFollowViewModel_HiltModules {
  private CreatorFollowViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @HiltViewModelMap
    @IntoMap
    @LazyClassKey(CreatorFollowViewModel.class)
    public abstract ViewModel binds(CreatorFollowViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @HiltViewModelMap.KeySet
    @IntoMap
    @LazyClassKey(CreatorFollowViewModel.class)
    public static boolean provide() {
      // The value is a constant true; the entry's map key, the view model class, is what joins the
      // key set.
      return true;
    }
  }
}
