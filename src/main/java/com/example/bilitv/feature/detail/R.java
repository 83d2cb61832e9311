package com.example.bilitv.feature.detail;

public final class R {

  private R() {
  }
}
