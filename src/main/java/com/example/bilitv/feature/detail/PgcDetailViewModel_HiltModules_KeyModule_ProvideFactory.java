package com.example.bilitv.feature.detail;

import dagger.internal.Factory;

/**
 * Returns the constant true from KeyModule.provide(), boxed by get(); create() hands out one
 * shared instance rather than allocating per call.
 */
public final class PgcDetailViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PgcDetailViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PgcDetailViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder idiom: INSTANCE is created once, lazily, when create() first touches this class, with
   * thread-safety given by class initialization.
   */
  private static final class InstanceHolder {
    private static final PgcDetailViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PgcDetailViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
