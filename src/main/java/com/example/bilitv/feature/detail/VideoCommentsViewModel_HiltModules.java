package com.example.bilitv.feature.detail;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * Hilt modules for {@link VideoCommentsViewModel}: a key entry marking it as a Hilt view model
 * and the binding of the instance into the view model map.
 */
public final class VideoCommentsViewModel_HiltModules {
  private VideoCommentsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * The instance comes from the view model's own constructor binding and is keyed by its class
     * in the view model map.
     */
    @Binds
    @HiltViewModelMap
    @IntoMap
    @LazyClassKey(VideoCommentsViewModel.class)
    public abstract ViewModel binds(VideoCommentsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @HiltViewModelMap.KeySet
    @IntoMap
    @LazyClassKey(VideoCommentsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
