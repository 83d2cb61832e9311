/*
 * Holds the string key for PlayerViewModel's map binding, which must equal that class's fully
 * qualified name.
 */
package com.example.bilitv.feature.player;

public final class PlayerViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.example.bilitv.feature.player.PlayerViewModel";

  static PlayerViewModel keepFieldType;
}
