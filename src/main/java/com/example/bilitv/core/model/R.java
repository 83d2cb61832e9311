package com.example.bilitv.core.model;

public final class R {
    private R() {
    }
}
