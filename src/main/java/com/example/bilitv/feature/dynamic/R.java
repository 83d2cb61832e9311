package com.example.bilitv.feature.dynamic;

public final class R {
  private R() {}
}
