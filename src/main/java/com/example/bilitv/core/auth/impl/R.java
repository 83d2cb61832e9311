package com.example.bilitv.core.auth.impl;

public final class R {
    private R() {
    }
}
