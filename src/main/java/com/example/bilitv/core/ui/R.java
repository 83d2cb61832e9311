package com.example.bilitv.core.ui;

public final class R {

  private R() {
  }
}
