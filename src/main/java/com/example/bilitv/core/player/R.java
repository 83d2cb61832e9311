package com.example.bilitv.core.player;

public final class R {

  private R() {
  }
}
