package com.example.bilitv.core.danmaku;

public final class R {
    private R() {}
}
