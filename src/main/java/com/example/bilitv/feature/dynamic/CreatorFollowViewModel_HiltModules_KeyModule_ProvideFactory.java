/*
 * Dagger factory for KeyModule's boolean key-set entry, holding no state. get() boxes the result
 * of the static provide(), which just forwards to KeyModule.provide(). create() always returns one
 * shared instance, built when the nested holder class is first loaded.
 */
package com.example.bilitv.feature.dynamic;

import dagger.internal.Factory;

@SuppressWarnings("deprecation")
public final class CreatorFollowViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CreatorFollowViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CreatorFollowViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final CreatorFollowViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CreatorFollowViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
