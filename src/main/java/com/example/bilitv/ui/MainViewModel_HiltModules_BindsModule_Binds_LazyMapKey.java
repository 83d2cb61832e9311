package com.example.bilitv.ui;

public final class MainViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * The key class's name as a string; it must follow any rename or move of MainViewModel.
   */
  public static String lazyClassKeyName = "com.example.bilitv.ui.MainViewModel";

  // Keeps the key class referenced.
  static MainViewModel keepFieldType;
}
