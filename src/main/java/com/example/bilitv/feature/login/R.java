package com.example.bilitv.feature.login;

public final class R {
  private R() {
  }
}
