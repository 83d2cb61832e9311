/*
 * Holds the string key for MineViewModel's map binding, which must equal its fully qualified class
 * name.
 */
package com.example.bilitv.feature.mine;

public final class MineViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.example.bilitv.feature.mine.MineViewModel";

  static MineViewModel keepFieldType;
}
