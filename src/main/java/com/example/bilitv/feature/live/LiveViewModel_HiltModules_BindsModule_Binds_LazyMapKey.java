/*
 * Gives the map key as LiveViewModel's class name, with a null field of that type.
 */
package com.example.bilitv.feature.live;

public final class LiveViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static LiveViewModel keepFieldType = null;

  public static String lazyClassKeyName = "com.example.bilitv.feature.live.LiveViewModel";
}
