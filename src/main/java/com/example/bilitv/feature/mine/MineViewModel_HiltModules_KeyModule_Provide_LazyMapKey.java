/*
 * Holds the string key for MineViewModel's key-set entry, which must equal its fully qualified
 * class name.
 */
package com.example.bilitv.feature.mine;

public final class MineViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.example.bilitv.feature.mine.MineViewModel";

  static MineViewModel keepFieldType;
}
