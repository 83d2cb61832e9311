package com.example.bilitv.api.contract;

public final class R {
    private R() {
    }
}
