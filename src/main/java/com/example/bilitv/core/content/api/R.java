package com.example.bilitv.core.content.api;

public final class R {
    private R() {
    }
}
