package com.example.bilitv.feature.detail;

import dagger.internal.Factory;

/**
 * Yields the constant true from KeyModule.provide(), boxed by get(); create() returns a single
 * shared instance rather than a new one per request.
 */
public final class CommentRepliesViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CommentRepliesViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CommentRepliesViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder idiom: the JVM initializes INSTANCE exactly once, on the first create() call, and class
   * initialization keeps that thread-safe.
   */
  private static final class InstanceHolder {
    private static final CommentRepliesViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CommentRepliesViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
