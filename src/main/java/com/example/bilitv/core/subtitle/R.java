package com.example.bilitv.core.subtitle;

public final class R {

  private R() {
  }
}
