/*
 * Declares the one injection method that ActivityC implements to fill MainActivity's members.
 */
package com.example.bilitv;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
