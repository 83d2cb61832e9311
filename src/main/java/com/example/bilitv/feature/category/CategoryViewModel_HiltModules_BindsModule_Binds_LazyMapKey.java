package com.example.bilitv.feature.category;

/**
 * Holds the class name used as the lazy map key; the typed field keeps the class referenced.
 */
public final class CategoryViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Keeps the view model type reachable when the name alone is used.
   */
  static CategoryViewModel keepFieldType;

  public static String lazyClassKeyName = "com.example.bilitv.feature.category.CategoryViewModel";
}
