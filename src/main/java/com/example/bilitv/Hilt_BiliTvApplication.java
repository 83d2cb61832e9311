/*
 * Holds one ApplicationComponentManager whose supplier builds the Dagger singleton component with
 * this application as its ApplicationContextModule. onCreate first injects the application through
 * that component, casting it to BiliTvApplication_GeneratedInjector, and only then runs the
 * platform's onCreate.
 */
package com.example.bilitv;

import android.app.Application;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * What Hilt's Gradle transform would put between BiliTvApplication and Application: it owns the
 * singleton component (built by Dagger from BiliTvApplication_HiltComponents) and injects the
 * application before its onCreate runs. BiliTvApplication extends it.
 */
public abstract class Hilt_BiliTvApplication extends Application implements GeneratedComponentManagerHolder {
  /**
   * Set before injecting, so a second hiltInternalInject call, for example from an override that
   * calls super, does nothing.
   */
  private boolean injected = false;

  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      return DaggerBiliTvApplication_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_BiliTvApplication.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    // Injecting before super.onCreate means a subclass's onCreate already sees its @Inject fields
    // once its super call returns.
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    if (!injected) {
      injected = true;
      ((BiliTvApplication_GeneratedInjector) generatedComponent()).injectBiliTvApplication(UnsafeCasts.<BiliTvApplication>unsafeCast(this));
    }
  }
}
