package com.example.bilitv.core.database;

public final class R {
    private R() {
    }
}
