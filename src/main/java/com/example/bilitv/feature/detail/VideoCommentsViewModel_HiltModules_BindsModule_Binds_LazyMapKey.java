package com.example.bilitv.feature.detail;

/**
 * Holds the class name used as the lazy map key; the typed field keeps the class referenced.
 */
public final class VideoCommentsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Keeps the view model type reachable when the name alone is used.
   */
  static VideoCommentsViewModel keepFieldType;

  public static String lazyClassKeyName = "com.example.bilitv.feature.detail.VideoCommentsViewModel";
}
