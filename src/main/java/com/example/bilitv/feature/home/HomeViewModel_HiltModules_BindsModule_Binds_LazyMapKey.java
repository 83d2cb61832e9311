/*
 * Gives the map key as HomeViewModel's class name, with a null field of that type.
 */
package com.example.bilitv.feature.home;

public final class HomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static HomeViewModel keepFieldType = null;

  public static String lazyClassKeyName = "com.example.bilitv.feature.home.HomeViewModel";
}
