/*
 * Supplies the process-wide CoroutineScope from ProcessCoroutineModule as a Dagger Factory that
 * needs no inputs. get delegates to the static provideProcessScope, which rejects a null result.
 */
package com.example.bilitv.core.content.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.coroutines.CoroutineScope;

public final class ProcessCoroutineModule_ProvideProcessScopeFactory implements Factory<CoroutineScope> {
  @Override
  public CoroutineScope get() {
    return provideProcessScope();
  }

  public static ProcessCoroutineModule_ProvideProcessScopeFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CoroutineScope provideProcessScope() {
    // checkNotNullFromProvides throws a NullPointerException if the module returns null, so a
    // caller never receives a null scope.
    return Preconditions.checkNotNullFromProvides(ProcessCoroutineModule.INSTANCE.provideProcessScope());
  }

  /**
   * The holder class delays creating the single factory until create is first called, and JVM
   * class initialization makes that creation thread-safe.
   */
  private static final class InstanceHolder {
    private static final ProcessCoroutineModule_ProvideProcessScopeFactory INSTANCE = new ProcessCoroutineModule_ProvideProcessScopeFactory();
  }
}
