package com.example.bilitv.feature.category;

public final class R {

  private R() {
  }
}
