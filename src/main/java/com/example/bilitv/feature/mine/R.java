package com.example.bilitv.feature.mine;

public final class R {
  private R() {
  }
}
