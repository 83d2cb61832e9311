package com.example.bilitv.core.auth;

public final class R {
    private R() {
    }
}
