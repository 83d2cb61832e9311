/*
 * Holds the fully qualified SettingsViewModel class name as the lazy map key string for the
 * KeyModule entry.
 */
package com.example.bilitv.feature.settings;

public final class SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.example.bilitv.feature.settings.SettingsViewModel";

  // Keeps the key class referenced.
  static SettingsViewModel keepFieldType;
}
