/*
 * Holds the fully qualified SearchViewModel class name as the lazy map key string for the
 * BindsModule entry.
 */
package com.example.bilitv.feature.search;

public final class SearchViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.example.bilitv.feature.search.SearchViewModel";

  // Keeps the key class referenced.
  static SearchViewModel keepFieldType;
}
