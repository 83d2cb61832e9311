package com.example.bilitv.feature.home;

public final class R {
  private R() {
  }
}
