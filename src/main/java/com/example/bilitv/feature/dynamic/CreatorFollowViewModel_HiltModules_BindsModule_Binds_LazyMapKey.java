/*
 * Holds the class-name string that keys BindsModule's lazy map entry, and a static field typed as
 * the view model class.
 */
package com.example.bilitv.feature.dynamic;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class CreatorFollowViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static CreatorFollowViewModel keepFieldType;

  public static String lazyClassKeyName = "com.example.bilitv.feature.dynamic.CreatorFollowViewModel";
}
