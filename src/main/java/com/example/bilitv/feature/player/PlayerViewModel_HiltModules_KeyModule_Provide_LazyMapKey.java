/*
 * Holds the string key for PlayerViewModel's key-set entry, which must equal that class's fully
 * qualified name.
 */
package com.example.bilitv.feature.player;

public final class PlayerViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.example.bilitv.feature.player.PlayerViewModel";

  static PlayerViewModel keepFieldType;
}
