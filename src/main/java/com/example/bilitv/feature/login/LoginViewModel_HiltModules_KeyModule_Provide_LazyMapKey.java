/*
 * Holds the string key for LoginViewModel's key-set entry, which must equal that class's fully
 * qualified name.
 */
package com.example.bilitv.feature.login;

public final class LoginViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.example.bilitv.feature.login.LoginViewModel";

  static LoginViewModel keepFieldType;
}
