package com.example.bilitv.core.content.impl;

public final class R {
    private R() {
    }
}
