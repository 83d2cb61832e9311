package com.example.bilitv.feature.player;

public final class R {
  private R() {
  }
}
