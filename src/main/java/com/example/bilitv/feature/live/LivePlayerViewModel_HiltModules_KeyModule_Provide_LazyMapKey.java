/*
 * Gives the key-set key as LivePlayerViewModel's class name, with a null field of that type.
 */
package com.example.bilitv.feature.live;

public final class LivePlayerViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static LivePlayerViewModel keepFieldType = null;

  public static String lazyClassKeyName = "com.example.bilitv.feature.live.LivePlayerViewModel";
}
