package com.example.bilitv.feature.search

import android.os.SystemClock

/**
 * Startup trace marks: the first time each event is seen on a route, and the search card that last
 * received focus.
 */
internal object StartupTraceState {
    private val marks = LinkedHashMap<String, Long>()

    var lastSearchCardFocus: String? = null
        private set

    /** Only the first mark of an event on a route is kept. */
    fun mark(route: String, event: String) {
        synchronized(marks) {
            marks.getOrPut("$route:$event") { SystemClock.elapsedRealtime() }
        }
    }

    fun markSearchCardFocus(stableId: String) {
        lastSearchCardFocus = stableId
    }
}
