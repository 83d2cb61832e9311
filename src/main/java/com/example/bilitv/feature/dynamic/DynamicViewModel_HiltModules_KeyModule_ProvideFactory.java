/*
 * Stateless Dagger factory for KeyModule's boolean key-set entry. get() boxes the static provide()
 * result, which forwards to KeyModule.provide(). create() always returns one shared instance,
 * built when the nested holder class first loads.
 */
package com.example.bilitv.feature.dynamic;

import dagger.internal.Factory;

@SuppressWarnings("deprecation")
public final class DynamicViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static DynamicViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return DynamicViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final DynamicViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DynamicViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
