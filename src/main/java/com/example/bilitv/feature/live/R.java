package com.example.bilitv.feature.live;

public final class R {
  private R() {
  }
}
