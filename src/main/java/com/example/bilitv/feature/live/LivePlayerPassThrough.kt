/*
 * A suspending invoke that returns its flag argument unchanged.
 */
package com.example.bilitv.feature.live

private class LivePlayerPassThrough {
    suspend operator fun invoke(flag: Boolean): Boolean = flag
}
