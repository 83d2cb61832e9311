package com.example.bilitv.feature.search;

/**
 * Resources.
 */
public final class R {
	private R() {
	}
}
