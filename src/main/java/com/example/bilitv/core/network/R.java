package com.example.bilitv.core.network;

public final class R {
    private R() {
    }
}
