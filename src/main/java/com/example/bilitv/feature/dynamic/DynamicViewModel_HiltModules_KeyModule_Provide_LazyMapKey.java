/*
 * Holds the class-name string keying KeyModule's lazy map entry, and a static field typed as the
 * view model class.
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
public final class DynamicViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static DynamicViewModel keepFieldType;

  public static String lazyClassKeyName = "com.example.bilitv.feature.dynamic.DynamicViewModel";
}
