package com.example.bilitv.feature.settings;

/**
 * Resources.
 */
public final class R {
	private R() {
	}
}
