/*
 * Registers UpCollectionViewModel with Hilt through two Dagger modules that share one lazy class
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
public final class UpCollectionViewModel_HiltModules {
  private UpCollectionViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @HiltViewModelMap
    @IntoMap
    @LazyClassKey(UpCollectionViewModel.class)
    public abstract ViewModel binds(UpCollectionViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @HiltViewModelMap.KeySet
    @IntoMap
    @LazyClassKey(UpCollectionViewModel.class)
    public static boolean provide() {
      // The value is a constant true; the entry's map key, the view model class, is what joins the
      // key set.
      return true;
    }
  }
}
