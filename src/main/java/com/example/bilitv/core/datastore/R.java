package com.example.bilitv.core.datastore;

public final class R {
    private R() {
    }
}
